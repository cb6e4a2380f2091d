/*
 * Reaches aux bus devices through another link, sLink, by switching the device on sLink into a
 * pass-through mode and then sending aux bus commands over it. Every exchange follows the same
 * order: set sLink's message kind so incoming bytes are framed correctly, clear the shared queue,
 * send, then poll the queue with a timeout. The queue is registered on sLink in the constructor
 * and removed in terminate. seekDevice starts pass-through, dispatches on the port address to a
 * camera, hand control or motor control probe, and stops pass-through afterwards on every path
 * past the start. Outcomes are reported through display and seekError.
 */
package cfm.portal;

import cfm.MasterTask;
import cfm.constant.AuxConstants;
import cfm.constant.PlusConstants;
import cfm.device.AbstractDevice;
import cfm.device.AdvancedVX;
import cfm.device.AuxBusDevice;
import cfm.device.Device;
import cfm.device.Evolution;
import cfm.device.NexStarPlusHC;
import cfm.device.PlusHC;
import cfm.device.PlusVersion;
import cfm.device.SsaCamera;
import cfm.device.task.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.message.PlusMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.ErrorCode;
import util.Hex;
import util.Unsigned;

public class PassThroughLink extends AbstractLink {

    /**
     * The carrier link: sendData and sendMessage forward to it, and every reply is read from the
     * messages it assembles.
     */
    Link sLink;
    Portal<?> sPortal;
    /**
     * Link handed to each Device built by the seek methods, so the devices are bound to owner
     * rather than to this pass-through link.
     */
    Link owner;
    /**
     * Receives each complete message sLink assembles; it is cleared before every request so a late
     * reply from an earlier exchange is not taken as the answer.
     */
    final MessageQueue queue = new MessageQueue(5);

    public PassThroughLink(Link sLink, Portal<?> portal, Link owner) {
        super(null);
        this.sLink = sLink;
        sPortal = portal;
        this.owner = owner;
        // Registering here means replies are collected from construction on; terminate removes
        // this listener again.
        sLink.addMessageListener(queue);
    }

    @Override
    public void buildPortalList() {
        // Clearing first keeps repeated calls from duplicating entries; 16, 32 and 180 are the
        // only addresses seekDevice probes.
        portalList.clear();
        portalList.add(new AuxBusPortal(16, "Motor Controller"));
        portalList.add(new AuxBusPortal(32, "Hand Controller"));
        portalList.add(new AuxBusPortal(180, "SSA camera"));
    }

    @Override
    public Link.Type getType() {
        return Link.Type.PTE_SERIAL;
    }

    @Override
    public ErrorCode acquireLink(Portal<?> newPortal) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ErrorCode releaseLink() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int sendData(byte[] data) {
        return sLink.sendData(data);
    }

    @Override
    public int sendMessage(Message message) {
        // The base sendMessage is bypassed, so no expected echo is recorded here; framing and echo
        // handling are left to sLink.
        return sLink.sendMessage(message);
    }

    /**
     * try and find a device on this port.
     *
     * @param portal pass through address
     * @return
     */
    @Override
    public Device seekDevice(Portal<?> portal) {
        Device result = null;

        // Cleared so a failure from an earlier seek does not remain; if pass-through fails to
        // start, null is returned with seekError still null.
        seekError = null;

        if (!safeStartPassThrough())
            return null;

        sLink.setMessage(new AuxBusMessage());
        queue.clear();

        // Throws ClassCastException for a portal whose value is not an Integer, such as a
        // NetworkPortal.
        int auxAddress = (Integer) portal.getPortal();
        try {
            display.println("seeking Aux Device on port: " + auxAddress);
            // Any address other than 180, 16 or 32 leaves result null, which ends in the "No
            // device found" error below.
            if (auxAddress == 180) {
                result = seekSsaCamera(portal);
            } else if (auxAddress == 16) {
                result = seekMotorControl(portal);
            } else if (auxAddress == 32) {
                result = seekHandControl(portal);
            }

        } catch (InterruptedException ex) {
            setError("interrupted while Seeking Aux Device. Interupt thread.");
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Runs on every path through the try, including the interrupted return, so sLink's
            // device is taken out of pass-through mode.
            stopPassThroughEngine();
        }

        // leaves a seek error by default.
        if (result == null && seekError == null)
            setError("No device found on port: " + auxAddress);

        // Each successful probe ends with setError, so seekError is not null here even when a
        // device is found.
        if (result != null)
            display.println("Found Device: "
                    + result
                    + " version: " + ((AbstractDevice) result).appVersion);

        return result;
    }

    private Device seekSsaCamera(Portal<?> portal) throws InterruptedException {
        int auxAddress = (Integer) portal.getPortal();

        PlusVersion version = getVersion(auxAddress);
        // getVersion sets seekError itself; the setError here replaces it with a port-specific
        // message.
        if (version == null) {
            setError("No response to AuxBus Version on port address: " + auxAddress);
            return null;
        }
        // compare to MinVersion
        if (!version.greaterThan(AuxConstants.CAMERA_MINIMUM_VERSION)) {
            setError("Camera version too low.  " + version);
            return null;
        }
        // we found it
        SsaCamera result = new SsaCamera(owner, portal);
        // The device is bound to owner and this portal and carries the version just read.
        result.appVersion = version;
        setError("");
        return result;
    }

    /**
     * Same probe as the camera: read the version, check it with greaterThan against the hand
     * controller minimum, and build a NexStarPlusHC.
     */
    private Device seekHandControl(Portal<?> portal) throws InterruptedException {
        int auxAddress = (Integer) portal.getPortal();

        PlusVersion version = getVersion(auxAddress);
        if (version == null) {
            setError("No response to AuxBus Version on port address: " + auxAddress);
            return null;
        }
        // compare to MinVersion
        if (!version.greaterThan(AuxConstants.NSPLUS_MINIMUM_VERSION)) {
            setError("Camera version too low.  " + version);
            return null;
        }
        // we found it
        PlusHC result = new NexStarPlusHC(owner, portal);
        result.appVersion = version;
        setError("");
        return result;
    }

    /**
     * Identifies the motor controller by its Model reply, then reads its version; with no Model
     * reply it falls back to querying a boot loader at a higher baud rate.
     */
    private Device seekMotorControl(Portal<?> portal) throws InterruptedException {
        AuxBusDevice result = null;
        int auxAddress = (Integer) portal.getPortal();

        Integer model = getModel(auxAddress);
        // no app response: try the boot loader
        if (model == null) {
            display.println("No response from MC app (Model command) on port address: " + auxAddress);
            // A controller whose application does not answer is queried in Plus framing by
            // seekMcBootLoader.
            result = seekMcBootLoader(portal);
            if (result == null) {
                setError("No response or bad response to Version or BootInfo. ");
                return null;
            } else {
                display.println("found MC boot loader.  setting app version to 0.0.0000.");
                // Boot-loader-only controllers are recorded with an app version of zero.
                result.appVersion = new PlusVersion(0);
                setError("");
                return result;
            }
        }

        if (model == AuxConstants.MODEL_AVX)
            result = new AdvancedVX(owner, portal);
        if (model == AuxConstants.MODEL_EVO)
            result = new Evolution(owner, portal);

        // Only the AVX and EVO model codes produce a device; any other code is reported as
        // unknown.
        if (result == null) {
            setError("unknown model: " + model);
            return null;
        }

        PlusVersion version = getVersion(auxAddress);

        // A missing version does not reject a known model; the warning is displayed and the device
        // is kept with version zero.
        if (version == null) {
            setError("Recieved model, but no version, setting app version to zero");
            version = new PlusVersion(0);
        }

        result.appVersion = version;
        setError("");
        return result;
    }

    /**
     * Switches the pass-through to 115200 baud and Plus framing, asks the boot loader for its
     * version and, from 2.0.0 up, its boot info; the finally block restores aux bus framing and
     * 19200 baud on every exit, including early returns and interrupts.
     */
    private AuxBusDevice seekMcBootLoader(Portal<?> portal) throws InterruptedException {
        display.println("prepare to query boot loader at 115k");
        sendBaud(115200);
        try {
            sLink.setMessage(new PlusMessage());
            byte[] data;
            PlusMessage request;
            // request boot loader version
            data = new byte[]{PlusConstants.MESS_TYPE_REQUEST, PlusConstants.MESS_REQUEST_VERSION};
            request = new PlusMessage(data);
            queue.clear();
            sLink.sendMessage(request);
            reply = queue.poll(250);
            // One retry is made when the first reply is missing or not a data message; a second
            // reply that is not a data message is rejected just below.
            if (reply == null || reply.type != PlusConstants.MESS_TYPE_DATA) {
                display.println("No repsonse to request version.  trying again.");
                sLink.sendMessage(request);
                reply = queue.poll(250);
                if (reply == null)
                    return null;
            }
            if (reply.type != PlusConstants.MESS_TYPE_DATA)
                return null;
            // version reply carries 4 bytes
            if (reply.getParameters().length != 4)
                return null;
            // The version reply must carry exactly four parameter bytes, read as one int by
            // Unsigned.toIntLE.
            PlusVersion v = new PlusVersion(Unsigned.toIntLE(reply.getParameters(), 0, 4));

            // if this is below version 2.0.0 than we are dealing with an old VX
            if (v.asInt() < new PlusVersion(2, 0, 0).asInt()) {
                // Loaders older than 2.0.0 are taken as an AdvancedVX without asking for boot
                // info.
                AdvancedVX result = new AdvancedVX(owner, portal);
                result.bootVersion = v;
                return result;
            }
            display.println("sending request for BootInfo");

            // REQUEST BOOT LOADER MODEL
            // is this an advanced VX or an Evolution?
            data = new byte[]{PlusConstants.MESS_TYPE_REQUEST, PlusConstants.MESS_REQUEST_BOOTINFO};
            request = new PlusMessage(data);
            queue.clear();
            sLink.sendMessage(request);
            reply = queue.poll(250);
            if (reply == null)
                return null;
            if (reply.type != PlusConstants.MESS_TYPE_DATA)
                return null;
            // boot info reply carries 32 bytes
            if (reply.getParameters().length != 32)
                return null;
            // Byte 13 of the 32-byte boot info holds the model code; the AVX error code is
            // accepted as an AdvancedVX as well.
            byte model = reply.getParameters()[13];
            // we found it.
            if (model == AuxConstants.MODEL_AVX_ERROR || model == AuxConstants.MODEL_AVX) {
                AdvancedVX result = new AdvancedVX(owner, portal);
                result.bootVersion = v;
                return result;
            }
            // we found it.
            if (model == AuxConstants.MODEL_EVO) {
                Evolution result = new Evolution(owner, portal);
                result.bootVersion = v;
                return result;
            } else
                return null;
        } finally {
            // Restores the framing and baud rate the aux bus probes expect, whatever the boot
            // loader query returned.
            sLink.setMessage(new AuxBusMessage());
            sendBaud(19200);
        }
    }

    /**
     * Each message goes both to the display and into seekError, replacing any earlier error.
     */
    private void setError(String message) {
        display.println(message);
        seekError = new ErrorCode(message);
    }

    //////////////////////////////
    // LIFE CYCLE
    /////////////////////////////
    @Override
    public void terminate() {
        // Only closes and detaches the queue from sLink, so sLink stops delivering messages to
        // this link.
        close();
        sLink.removeMessageListener(queue);
    }

    /**
     * Starts the pass through engine and the boot loader on the given portal.
     *
     * @param portal the portal to open.
     */
    @Override
    public void open(Portal<?> portal) {
        // Pass-through must be up before the boot start command can reach the aux device; either
        // failure throws IllegalStateException and leaves connected unchanged.
        if (!safeStartPassThrough())
            throw new IllegalStateException("Couldn't open pass through engine.");

        if (!safeStartBootLoader(portal))
            throw new IllegalStateException("Couldn't start boot loader");

        connected = true;
    }

    @Override
    public void close() {
        // Runs whether or not pass-through was started.
        stopPassThroughEngine();
        connected = false;
    }

    /**
     * Wraps startBootLoader so an interrupt stops pass-through, restores the thread's interrupt
     * flag and yields false.
     */
    boolean safeStartBootLoader(Portal<?> portal) {
        boolean result = false;
        try {
            result = startBootLoader(portal);
        } catch (InterruptedException ex) {
            Logger.getLogger(PassThroughLink.class.getName()).log(Level.SEVERE, null, ex);
            display.println("effort to start boot loader was interrupted on portal: " + portal);
            stopPassThroughEngine();
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * start the boot loader on the device at the portal address
     *
     * @throws InterruptedException Boot up threw interruption
     */
    boolean startBootLoader(Portal<?> portal) throws InterruptedException {

        // Throws ClassCastException for a portal whose value is not an Integer.
        int auxAddress = (Integer) portal.getPortal();

        byte[] data = {AuxConstants.COMMAND_BOOT_START};
        AuxBusMessage message = new AuxBusMessage(data, auxAddress);

        // Plus framing is set before sending because the reply polled below is judged by a Plus
        // message type.
        sLink.setMessage(new PlusMessage());
        sLink.sendMessage(message);
        // allow time to process
        Thread.sleep(250);
        // change the baud rate
        sendBaud(115200);
        // sendBaud has already cleared the queue and taken one reply, so this poll waits up to 550
        // ms for the next message.
        reply = queue.poll(550);
        if (reply != null && reply.type == PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
            display.println("Boot loader starts.");
            return true;
        } else {
            display.println("Boot failed to send synching signal");
            return true;
        }
    }

    // stops the pass through if interrupted.
    // return true on seccessfull start.  Return false otherwise
    boolean safeStartPassThrough() {
        boolean result = false;
        try {
            result = startPassThroughEngine();
        } catch (InterruptedException ex) {
            Logger.getLogger(PlusHC.class
                    .getName()).log(Level.SEVERE, null, ex);
            display.println("open pass through was interrupted");
            stopPassThroughEngine();
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * open pass through mode and echo to display
     *
     * @throws InterruptedException Boot up threw interruption
     */
    private boolean startPassThroughEngine() throws InterruptedException {
        // Plus framing and an empty queue come first so the acknowledgement polled below is read
        // in Plus format.
        sLink.setMessage(new PlusMessage());
        queue.clear();
        display.println("sending passThrough Command 19200");
        // send a pass through command
        byte[] messageData = new byte[6];
        // Six bytes: request type, pass-through request, then 19200 as a little-endian int, so the
        // last four bytes are 00 4B 00 00.
        ByteBuffer mb = ByteBuffer.wrap(messageData);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put(PlusConstants.MESS_TYPE_REQUEST);
        mb.put(PlusConstants.MESS_REQUEST_PASSTHROUGH);
        mb.putInt(19200);
        sLink.sendMessage(new PlusMessage(messageData));
        reply = queue.poll(250);
        // An acknowledgement or a reply of type 0x8 counts as started; no reply within 250 ms, or
        // any other type, returns false.
        if (reply != null
                && (reply.type == PlusConstants.MESS_TYPE_ACKNOWLEDGE || reply.type == 0x8)) {
            display.println(
                    "Pass through starts.");
            return true;
        } else {
            display.println(
                    "Pass thorugh fails to start");
            return false;
        }
    }

    /**
     * The result of sendBaud is ignored; the 250 ms pause follows the zero baud request, and an
     * interrupt is logged with the flag restored rather than thrown.
     */
    private void stopPassThroughEngine() {
        display.println(
                "Exit the pass through engine");
        // change the baud rate
        try {
            sendBaud(0);
            Thread.sleep(250);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            display.println("THREAD Interrupt during stopPassThroughEngine");
            Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    ////////////////////////////
    // low level comunication
    ////////////////////////////
    // return true if the pass thru acknowledges the baud rate change.
    // return false if it does not.
    private boolean sendBaud(int baudRate) throws InterruptedException {
        display.println("updating the Pass Through buad rate to " + baudRate);

        // Seven bytes: 0x20 as a little-endian short, a zero byte, then the rate as a
        // little-endian int; for 115200 (0x1C200) the message is 20 00 00 00 C2 01 00.
        byte[] message = new byte[7];
        // send a baud rate command
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.putShort((short) 0x20);
        mb.put((byte) 0x00);
        mb.putInt(baudRate);

        // The acknowledgement is checked as a Plus message type, so Plus framing is set before the
        // queue is cleared and the command is sent.
        sLink.setMessage(new PlusMessage());
        queue.clear();
        sLink.sendMessage(new PlusMessage(message));
        reply = queue.poll(250);
        if (reply != null && reply.type == PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
            display.println("PTE acknowledges change of baud rate");
            return true;
        }
        display.println("PTE does not acknowledge -----------------------");
        return false;
    }

    /**
     * request the version of the device at the aux address
     *
     * @param auxAddress
     * @return the version or null on no or short response
     * @throws InterruptedException
     */
    private PlusVersion getVersion(int auxAddress) throws InterruptedException {
        byte[] data = new byte[]{AuxConstants.COMMAND_VERSION};
        sLink.setMessage(new AuxBusMessage());
        queue.clear();
        sLink.sendMessage(new AuxBusMessage(data, auxAddress));
        // Waits 200 ms; no reply, or fewer than four parameter bytes, gives null with seekError
        // set.
        reply = queue.poll(200);
        if (reply == null) {
            seekError = new ErrorCode("No response to AUX model on port address: " + auxAddress);
            return null;
        }
        // show error
        if (reply.getParameters().length < 4) {
            String message = "Recieved response to Version, that was too short."
                    + Hex.toHexString(reply.getData());

            seekError = new ErrorCode(message);
            display.println(message);
            return null;
        } else {
            // Built from the first two parameter bytes and parameter bytes 2 and 3 read by
            // Unsigned.toIntBE; any bytes after the fourth are ignored.
            return new PlusVersion(reply.getParameters()[0],
                    reply.getParameters()[1],
                    Unsigned.toIntBE(reply.getParameters(), 2, 2));
        }
    }

    /**
     * Returns the first reply parameter converted by Unsigned.toInt, or null with seekError set
     * when there is no reply within 200 ms or the parameter list is empty.
     */
    private Integer getModel(int auxAddress) throws InterruptedException {
        byte[] data = new byte[]{AuxConstants.COMMAND_MODEL};
        sLink.setMessage(new AuxBusMessage());
        queue.clear();
        sLink.sendMessage(new AuxBusMessage(data, auxAddress));
        reply = queue.poll(200);
        if (reply == null) {
            seekError = new ErrorCode("No response to AUX model on port address: " + auxAddress);
            return null;
        }
        // show error
        if (reply.getParameters().length < 1) {
            String message = "Recieved response to Model, that was too short."
                    + Hex.toHexString(reply.getData());

            seekError = new ErrorCode(message);
            display.println(message);
            return null;
        } else {
            return Unsigned.toInt(reply.getParameters()[0]);
        }
    }
}
