package cfm.portal;

import cfm.device.Device;
import cfm.device.task.DeviceTask;
import cfm.message.Message;
import cfm.viewer.TextViewer;

import java.io.File;
import java.util.List;

import util.ErrorCode;

/**
 * A connection to devices, reached through one or more portals; it sends raw data and messages and
 * passes what comes back to registered listeners.
 */
public interface Link {

    /**
     * Adds a listener to the Link that is notified each time data arrives.
     *
     * @param listener the DataListener
     */
    void addDataListener(DataListener listener);

    /**
     * Adds a listener to the Link that is notified each time a complete
     * message arrives.
     *
     * @param listener the MessageListener
     */
    void addMessageListener(MessageListener listener);

    /**
     * initializes the class message object.  used to capture link Replies.
     *
     * @param message
     */
    void setMessage(Message message);

    Message getMessage();

    /**
     * Removes a listener from the Link's list of listeners.
     *
     * @param listener the DataListener
     */
    void removeDataListener(DataListener listener);

    /**
     * Removes a listener from the Link's list of listeners.
     *
     * @param listener the MessageListener
     */
    void removeMessageListener(MessageListener listener);

    DeviceTask buildDeviceList();

    /**
     * contructs a new Portal list.
     */
    void buildPortalList();

    /** return a list of ports for this link that can be addressed by seek()
     * @return a List of addresses
     */
    List<Portal<?>> getPortals();

    Portal getActivePortal();

    /**
     * Executes a DeviceTask on this link.
     *
     * @param cmds DeviceTask.
     */
    void execute(DeviceTask cmds);

    /**
     * Returns the tasks that were queued but never run.
     */
    List<Runnable> cancelAll();

    void terminate();

    byte getResetCode();

    Type getType();

    /**
     * loads a package into the memory flash of the selected devices.
     *
     * @param packageFile into the file path of a standard named upgrade
     * package.
     * @return a command list to load the package.
     */
    DeviceTask loadPackage(File packageFile);

    /**
     * acquire the link for the given portal.
     * @param portal
     * @return
     */
    ErrorCode acquireLink(Portal<?> portal);

    ErrorCode releaseLink();

    void open(Portal<?> portal);

    void close();

    boolean isConnected();

    /**
     * after seekdevice, seek error is reset to null.  then if no device is
     * found the error is set here.  both responses can distinguish between no
     * device and some error condition.
     *
     * @param port the address to seek.
     * @return a device object or null if an error occured.
     */
    Device seekDevice(Portal<?> port);

    /**
     * We do not know the device until we do more. So, this value is null, until
     * we try and fail.
     */
    ErrorCode getSeekError();

    /**
     * a low level method to send a range of raw data
     *
     * @param data
     * @param offset
     * @param length
     * @return
     */
    int sendData(byte[] data, int offset, int length);

    /**
     * a low level method to send raw data
     *
     * @param data
     *
     * @return
     */
    int sendData(byte[] data);

    /**
     * Sends a message to this link.
     *
     * @param message AbstractMessage to send
     * @return
     */
    int sendMessage(Message message);

    /**
     * user can have access to the commands displayed for this link.
     *
     * @param view UI object to display the commands and responses.
     */
    void setViewer(TextViewer view);

    /**
     * Sets whether the link lock is acquired.
     *
     * @param newSetting
     */
    void setAcquireLock(boolean newSetting);

    public static enum Type {

        SERIAL,
        USB,
        NETWORK,
        ABSTRACT,
        PTE_SERIAL,
        PTE_USB,
    }
}
