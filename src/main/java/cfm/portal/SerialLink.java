/*
 * Reaches hand controls through the serial ports that jSerialComm lists, one portal per port.
 * buildPortalList releases any open port and relists; acquireLink reads a portal's value as an
 * index into that list, opens the port at 115200 baud 8N1 and starts the monitor on its input, and
 * releaseLink closes it unless the acquire lock is set. seekDevice, run on an acquired portal,
 * asks the bootloader for its version and boot info and picks the hand-control class from the
 * model in the boot info. The time of each received chunk is kept in a ring of 32 entries.
 */
package cfm.portal;

import cfm.PersistentExecutor;
import cfm.constant.PlusConstants;
import cfm.device.Device;
import cfm.device.NexStarPlusHC;
import cfm.device.PlusHC;
import cfm.device.PlusVersion;
import cfm.device.SkyProdigyHC;
import cfm.device.StarSenseHc;
import cfm.device.SystemInfo;
import cfm.message.Message;
import cfm.message.PlusMessage;

import com.fazecast.jSerialComm.SerialPort;

import util.ErrorCode;
import util.Unsigned;

/**
 * Link to hand controls on the serial (USB) ports; one portal a port.
 */
public class SerialLink extends AbstractLink {

    /**
     * Starts empty, so acquireLink before any buildPortalList returns the "No serial port" error,
     * since every index is at least the length 0.
     */
    private SerialPort[] ports = new SerialPort[0];
    /**
     * The open port; it means something only while connected is true.
     */
    private SerialPort port;
    // receive times (ms) of the last 32 chunks of data, for DeviceTask's diagnostics
    private final long[] receiveTimes = new long[32];
    /**
     * Index of the newest entry in receiveTimes; it starts at 0, so the first chunk is written at
     * 1.
     */
    private int receiveIndex = 0;

    public SerialLink(PersistentExecutor executor) {
        super(executor);
    }

    @Override
    public void buildPortalList() {
        // a port this program holds open is listed twice, and the new list replaces its index
        releaseLink();
        portalList.clear();
        // ports and portalList are rebuilt together, so index i of each names the same port.
        ports = SerialPort.getCommPorts();
        for (int i = 0; i < ports.length; i++)
            portalList.add(new HcPortal(i, ports[i].getSystemPortPath()));
    }

    @Override
    public synchronized ErrorCode acquireLink(Portal<?> portal) {
        // Already open on this portal: nothing to do. Open on another one: refuse while the
        // acquire lock holds it, otherwise close it first.
        if (connected) {
            if (portal == activePortal)
                return null;
            if (acquireLock)
                return new ErrorCode("Serial link is locked on " + activePortal);
            releaseLink();
        }
        // The portal's value is the index into ports from the last buildPortalList.
        int index = (Integer) portal.getPortal();
        if (index >= ports.length)
            return new ErrorCode("No serial port for " + portal);
        SerialPort newPort = ports[index];
        // 115200 baud, 8 data bits, one stop bit, no parity.
        newPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Semi-blocking reads with timeout 0: a read waits until at least one byte is available.
        newPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        // On failure the link stays unconnected, since any earlier port was already released
        // above.
        if (!newPort.openPort())
            return new ErrorCode("Could not open " + portal);
        port = newPort;
        startMonitor(port.getInputStream());
        setActivePortal(portal);
        // connected is set last, after the port and monitor are in place.
        connected = true;
        return null;
    }

    /**
     * Keeps the port open while the acquire lock is set.
     */
    @Override
    public synchronized ErrorCode releaseLink() {
        // With the lock set, or nothing open, it returns no error and changes nothing;
        // buildPortalList's release is skipped the same way.
        if (acquireLock || !connected)
            return null;
        // connected and the active portal are cleared before closing, so the link counts as
        // released even when closePort fails and the error is returned.
        connected = false;
        setActivePortal(null);
        if (!port.closePort())
            return new ErrorCode("Could not close serial port " + port.getSystemPortPath());
        return null;
    }

    @Override
    public void open(Portal<?> portal) {
        // When already connected, even on another portal, the link is left as it is.
        if (!connected)
            acquireLink(portal);
    }

    @Override
    public void close() {
        releaseLink();
    }

    @Override
    public int sendData(byte[] data) {
        // Returns 0 when every byte was written, 1 when no port is open, and 2 when writeBytes
        // reports a count other than the length given.
        if (!connected)
            return 1;
        return (port.writeBytes(data, data.length) == data.length) ? 0 : 2;
    }

    @Override
    protected void postSerialData(byte[] data) {
        // Locked on the array, so getReceiveTimes never copies it halfway through an update.
        synchronized (receiveTimes) {
            // Advance, then write: after 33 chunks the index is 33 % 32 = 1, entry 1 holds the
            // newest time and entry 2 the oldest of the 32.
            receiveIndex = (receiveIndex + 1) % receiveTimes.length;
            receiveTimes[receiveIndex] = System.currentTimeMillis();
        }
        super.postSerialData(data);
    }

    public long[] getReceiveTimes() {
        synchronized (receiveTimes) {
            // A copy, so callers read it outside the lock.
            return receiveTimes.clone();
        }
    }

    public int getReceiveIndex() {
        // In a copy from getReceiveTimes, the entry after this index, (index + 1) % 32, is the
        // oldest.
        return receiveIndex;
    }

    @Override
    public Link.Type getType() {
        return Link.Type.SERIAL;
    }

    /**
     * Asks the bootloader on the acquired portal for its version and boot info and builds the hand
     * control its model names. The link is left open: the seek task releases it.
     */
    @Override
    public Device seekDevice(Portal<?> portal) {
        seekError = null;
        // replies[0] and replies[1] are checked as the answers to the version and boot info
        // requests; a null entry counts as no reply.
        Message[] replies = request(new PlusMessage(), 250,
                new PlusMessage(new byte[]{PlusConstants.MESS_TYPE_REQUEST,
                    PlusConstants.MESS_REQUEST_VERSION}),
                new PlusMessage(new byte[]{PlusConstants.MESS_TYPE_REQUEST,
                    PlusConstants.MESS_REQUEST_BOOTINFO}));
        Message version = replies[0];
        Message bootInfo = replies[1];
        // A valid version reply is a data message with at least 4 parameter bytes; the boot info
        // needs 16, since its word is read from bytes 12 to 15.
        if (version == null || version.type != PlusConstants.MESS_TYPE_DATA
                || version.getParameters().length < 4) {
            seekError = new ErrorCode("No reply to the version request on " + portal);
            return null;
        }
        if (bootInfo == null || bootInfo.type != PlusConstants.MESS_TYPE_DATA
                || bootInfo.getParameters().length < 16) {
            seekError = new ErrorCode("No reply or a short reply to the boot info request on " + portal);
            return null;
        }
        // Little-endian word from bytes 12 to 15 of the boot info: bytes 01 00 00 00 give 1.
        SystemInfo systemInfo = new SystemInfo(Unsigned.toIntLE(bootInfo.getParameters(), 12, 4));
        PlusHC device;
        // Model 1, 2 or 3 picks the hand-control class; any other model sets seekError and returns
        // null.
        if (systemInfo.model == 1)
            device = new NexStarPlusHC(this, portal);
        else if (systemInfo.model == 2)
            device = new StarSenseHc(this, portal);
        else if (systemInfo.model == 3)
            device = new SkyProdigyHC(this, portal);
        else {
            seekError = new ErrorCode("Unknown hand control model " + systemInfo.model + " on " + portal);
            return null;
        }
        // Boot version from the first four parameter bytes of the version reply, little-endian.
        device.bootVersion = new PlusVersion(Unsigned.toIntLE(version.getParameters(), 0, 4));
        device.systemInfo = systemInfo;
        device.setBootLoaderOptions();
        return device;
    }
}
