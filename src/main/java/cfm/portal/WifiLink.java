/*
 * Connects the program to the mount bus over a TCP socket to the host and port in config, and
 * passes AUX frames through unchanged. buildPortalList makes the single network portal.
 * acquireLink connects to that portal, starts the monitor on the socket's input and records the
 * active portal, and releaseLink undoes this unless acquireLock is set. seekDevice asks the motor
 * controller for its model and version to build a device. open connects, switches reply parsing to
 * Plus frames and sends boot start to the portal's AUX address.
 */
package cfm.portal;

import cfm.PersistentExecutor;
import cfm.constant.AuxConstants;
import cfm.device.AdvancedVX;
import cfm.device.AuxBusDevice;
import cfm.device.Device;
import cfm.device.Evolution;
import cfm.device.PlusVersion;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.message.PlusMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import util.ErrorCode;
import util.Unsigned;

/**
 * Link to the mount bus over WiFi (TCP): AUX frames go as they are, with no pass-through engine.
 */
public class WifiLink extends AbstractLink {

    /**
     * Assigned only after a successful connect in acquireLink and closed by releaseLink; the
     * connected flag guards every use.
     */
    private Socket socket;

    public WifiLink(PersistentExecutor executor) {
        super(executor);
    }

    /**
     * One portal: the address in linkConfig (WifiHost, WifiPort).
     */
    @Override
    public void buildPortalList() {
        // Clearing first means repeated calls leave exactly one portal; parseInt throws
        // NumberFormatException when WifiPort is missing or not a number.
        portalList.clear();
        SocketAddress address = new InetSocketAddress(config.getProperty("WifiHost"),
                Integer.parseInt(config.getProperty("WifiPort")));
        portalList.add(new NetworkPortal(address, "WiFi " + config.getProperty("WifiHost")));
    }

    /**
     * Connects to the given network portal; a device's own AuxBusPortal is reached through the
     * network portal of this link.
     */
    @Override
    public synchronized ErrorCode acquireLink(Portal<?> portal) {
        // An existing connection counts as success and is kept, even when a different portal is
        // passed.
        if (connected)
            return null;
        // Any other portal, such as a device's AuxBusPortal, is replaced by the first listed
        // network portal, and the list is built on demand if it is empty.
        if (!(portal instanceof NetworkPortal)) {
            if (portalList.isEmpty())
                buildPortalList();
            portal = portalList.get(0);
        }
        // Each attempt gets a fresh socket, and connect waits at most 2000 ms.
        Socket newSocket = new Socket();
        try {
            newSocket.connect((SocketAddress) portal.getPortal(), 2000);
            // If starting the monitor throws IOException, it takes the same path as a failed
            // connect: the new socket is closed and an error is returned.
            startMonitor(newSocket.getInputStream());
        } catch (IOException ex) {
            try {
                newSocket.close();
            } catch (IOException ignored) {
            }
            return new ErrorCode("Could not connect to " + portal + ": " + ex.getMessage());
        }
        // Link state changes only after connect and monitor have both succeeded, so a failed
        // attempt leaves connected false.
        socket = newSocket;
        setActivePortal(portal);
        connected = true;
        return null;
    }

    @Override
    public synchronized ErrorCode releaseLink() {
        // While acquireLock is set, the link stays open and the call still reports success.
        if (acquireLock || !connected)
            return null;
        // The link is marked released before close, so it counts as released even when close fails
        // and an error is returned.
        connected = false;
        setActivePortal(null);
        try {
            socket.close();
        } catch (IOException ex) {
            return new ErrorCode("Could not close " + socket + ": " + ex.getMessage());
        }
        return null;
    }

    @Override
    public int sendData(byte[] data) {
        // Return codes: 0 written, 1 not connected, 2 write failed.
        if (!connected)
            return 1;
        try {
            socket.getOutputStream().write(data);
            return 0;
        } catch (IOException ex) {
            return 2;
        }
    }

    @Override
    public Link.Type getType() {
        return Link.Type.NETWORK;
    }

    /**
     * Asks the motor controller for its model and version, as PassThroughLink does through the
     * pass-through.
     */
    @Override
    public Device seekDevice(Portal<?> portal) {
        seekError = null;
        // The replies come back in request order, model then version, and a null entry means that
        // request got no reply.
        Message[] replies = request(new AuxBusMessage(), 200,
                new AuxBusMessage(new byte[]{AuxConstants.COMMAND_MODEL}, AuxConstants.ADDRESS_MC),
                new AuxBusMessage(new byte[]{AuxConstants.COMMAND_VERSION},
                        AuxConstants.ADDRESS_MC));
        Message model = replies[0];
        Message version = replies[1];
        // Version needs at least 4 parameter bytes: two single bytes plus the two-byte big-endian
        // number read below.
        if (model == null || version == null || version.getParameters().length < 4) {
            seekError = new ErrorCode("No response to AUX model or version on " + portal);
            return null;
        }
        // the device's construction sets the link to parse Plus frames
        AuxBusDevice device;
        // 16 is the value open later casts to Integer and sends the boot start command to.
        AuxBusPortal motorController = new AuxBusPortal(16, "Motor Controller");
        // The first model byte, read as 0..255, picks the device class; any other value ends the
        // seek with an error.
        int modelNumber = Unsigned.toInt(model.getParameters()[0]);
        if (modelNumber == AuxConstants.MODEL_AVX)
            device = new AdvancedVX(this, motorController);
        else if (modelNumber == AuxConstants.MODEL_EVO)
            device = new Evolution(this, motorController);
        else {
            seekError = new ErrorCode("unknown model: " + modelNumber);
            return null;
        }
        byte[] params = version.getParameters();
        // Example: parameters 1, 0, 0x01, 0x02 give PlusVersion(1, 0, 258), because toIntBE reads
        // 0x0102.
        device.appVersion = new PlusVersion(params[0], params[1], Unsigned.toIntBE(params, 2, 2));
        return device;
    }

    /**
     * Starts the bootloader of the device at the portal's AUX address; its replies are Plus
     * frames from then on.
     */
    @Override
    public void open(Portal<?> portal) {
        // An AuxBusPortal is accepted here because acquireLink swaps it for the network portal;
        // the same portal's Integer value is then the AUX target.
        acquireLink(portal);
        // Set before boot start is sent, so the bootloader's replies are already parsed as Plus
        // frames.
        setMessage(new PlusMessage());
        sendMessage(new AuxBusMessage(new byte[]{AuxConstants.COMMAND_BOOT_START},
                (Integer) portal.getPortal()));
        try {
            // The caller resumes only after 250 ms. An interrupt cuts the pause short and restores
            // the thread's interrupt flag.
            Thread.sleep(250);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Same as releaseLink, so an open acquireLock also keeps the link open here.
        releaseLink();
    }
}
