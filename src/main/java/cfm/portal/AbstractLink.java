package cfm.portal;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.NamedThreadFactory;
import cfm.PersistentExecutor;
import cfm.device.task.DeviceTask;
import cfm.device.task.MessageQueue;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.swing.event.EventListenerList;

import util.ErrorCode;
import util.Hex;

/**
 * Base link holding the portal list, listener registry, echo filter and the two message
 * assemblers; subclasses supply open/close, acquire/release, sendData(byte[]) and getType().
 */
public abstract class AbstractLink implements Link, DataListener {

    // List of portals reachable through this link
    final ArrayList<Portal<?>> portalList = new ArrayList<>();

    protected Portal<?> activePortal;

    final EventListenerList listenerList = new EventListenerList();
    ErrorCode seekError;
    protected boolean connected = false;
    // If this link accepts incoming data it will assemble a message in here.
    Message reply;
    TextViewer linkDisplay;
    TextViewer display;
    boolean acquireLock = false;
    // a control variable to disable message parsing
    protected boolean messageParsingEnabled = true;
    // This object mirrors the function of the above.  It is used to look at data
    // arriving directly from the link for the debug display.
    protected Message displayReply = new PlusMessage();
    // daemon thread factory for monitors.
    protected final ThreadFactory monitorThreads = new LinkThreadFactory("Monitor", true);
    // each link runs a command queue.
    PersistentExecutor executor;
    // to delete expected ECHO Data, we save the last sent message here
    protected byte[] expectedEchoData = new byte[0];
    /**
     * Guards expectedEchoData, which sendMessage writes on the caller's thread and postSerialData
     * trims on the receive thread.
     */
    private final Object echoDataLock = new Object();
    protected boolean linkHasEcho;
    // a Map (local cache) of link configuration variables.
    protected static final FileProperties config = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");

    public AbstractLink(PersistentExecutor executor) {
        this.executor = executor;
        configureDisplays();
    }

    private void configureDisplays() {
        MasterTask mt = MasterTask.getInstance();
        display = mt.getDisplay();
        linkDisplay = mt.getLinkDisplay();
    }

    @Override
    public List<Portal<?>> getPortals() {
        // Read-only view so callers can't bypass buildPortalList; later changes to portalList are
        // still visible through it.
        return Collections.unmodifiableList(portalList);
    }

    @Override
    public Portal getActivePortal() {
        return activePortal;
    }

    protected void setActivePortal(Portal<?> portal) {
        activePortal = portal;
    }

    @Override
    public ErrorCode getSeekError() {
        return seekError;
    }

    @Override
    public List<Runnable> cancelAll() {
        // Cancel queued work first so nothing new is sent while the link is being closed and
        // released.
        List<Runnable> result = executor.cancelAll();
        close();
        releaseLink();
        return result;
    }

    @Override
    public void terminate() {
        executor.terminate();

        // Listeners are removed one by one by type because EventListenerList has no clear
        // operation.
        DataListener[] listeners = listenerList.getListeners(DataListener.class);
        for (DataListener l : listeners)
            listenerList.remove(DataListener.class, l);

        MessageListener[] mListeners = listenerList.getListeners(MessageListener.class);
        for (MessageListener l : mListeners)
            listenerList.remove(MessageListener.class, l);

        close();
        releaseLink();
    }


    @Override
    public void addDataListener(DataListener listener) {
        listenerList.add(DataListener.class, listener);
    }


    @Override
    public void addMessageListener(MessageListener listener) {
        listenerList.add(MessageListener.class, listener);
    }

    @Override
    public void removeDataListener(DataListener listener) {
        listenerList.remove(DataListener.class, listener);
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        listenerList.remove(MessageListener.class, listener);
    }

    @Override
    public Message getMessage() {
        // A copy is returned so callers can't alter the message still being assembled.
        return reply.getCopy();
    }

    @Override
    public void setMessage(Message message) {
        reply = message;
        // displayReply must be the same message kind as reply, or the debug display would parse
        // frames with the wrong format.
        displayReply = message.getNewMessage();
    }

    @Override
    public void setAcquireLock(boolean newSetting) {
        acquireLock = newSetting;
    }

    /**
     * this class controlls it's own viewer, therefore throws
     * UnsupportedOperationException if a viewer is set.
     *
     * @param view the view to display link responses.
     */
    @Override
    public void setViewer(TextViewer view) {
        throw new UnsupportedOperationException("Link viewer can not be set.");
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void execute(DeviceTask task) {
        executor.execute(task);
    }

    /**
     * Not supported by this link.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public DeviceTask buildDeviceList() {
        throw new UnsupportedOperationException("AbstractLink.buildDeviceList().");
    }

    /**
     * Not supported by this link.
     *
     * @param packageFile pathname for a device upgrade package.
     * @throws UnsupportedOperationException always
     */
    @Override
    public DeviceTask loadPackage(File packageFile) {
        throw new UnsupportedOperationException("AbstractLink.loadPackage().");
    }

    /**
     * called when serial data is recieved.  array length is an arbitrary number
     * potentially part messages.
     *
     * @param data the data recieved from the port.
     */
    protected void postSerialData(byte[] data) {
        // Throws NullPointerException if the MasterTask link display was not set when this link
        // was built.
        linkDisplay.println("Recieved " + data.length + " bytes of data at the " + getType() + " Link.");

        DataListener[] dataList;

        // filter the expected echo Data
        synchronized (echoDataLock) {
            // Echo is stripped only when linkHasEcho is set and a sent message is still pending;
            // only a matching prefix of this chunk is removed.
            if (linkHasEcho && expectedEchoData.length != 0) {

                int echoLength = expectedEchoData.length;
                int dataLength = data.length;
                int minLength = echoLength;
                if (minLength > dataLength)
                    minLength = dataLength;
                // count matching bytes
                int i;
                // Compares only the leading bytes. With a 6-byte echo and a 3-byte chunk that
                // matches, 3 bytes are dropped and 3 echo bytes stay expected for the next chunk;
                // with a 4-byte chunk whose first 3 bytes match, 3 are dropped and the echo ends.
                for (i = 0; i < minLength; i++) {
                    if (expectedEchoData[i] != data[i])
                        break;
                }
                if (i != 0) {
                    // Logs at most the first 30 bytes once the match is 60 bytes or more.
                    linkDisplay.println("deleting expected echo: " + Hex.toHexString(data, 0, (i < 60) ? i : 30));
                    data = Arrays.copyOfRange(data, i, dataLength);

                    // also remove bytes from the expected Data; a chunk that leaves the echo
                    // ends it, since the rest of it will not come
                    expectedEchoData = (i < minLength) ? new byte[0] : Arrays.copyOfRange(expectedEchoData, i, echoLength);

                    linkDisplay.println("remaingin Data: " + Hex.toHexString(data));
                    // If only echo arrived, neither data nor message listeners are told; nothing
                    // reaches the assembler.
                    if (data.length == 0) {
                        linkDisplay.println("echo deletion has left data[] empty.  Skipping Listerner notification.");
                        return;
                    }
                } else if (minLength != 0) // no echo came back: none is expected any longer
                    expectedEchoData = new byte[0];
            }
        }

        // notify Anyone who wants to know about data recieved at the Link
        if (listenerList.getListenerCount(DataListener.class) != 0) {
            dataList = listenerList.getListeners(DataListener.class);

            for (DataListener l : dataList)
                l.recieveLinkData(data.clone());
        }

        // if no assembling of data and making message objects required stop here.
        if (!messageParsingEnabled)
            return;

        // assemble the message from Data; a null result means the message is complete.
        if (reply.appendData(data) != null)
            return;

        // this message is complete
        linkDisplay.println(getType() + " Packet Rec'd. Length = " + reply.length + " : " + reply);


        // notfiy anyone who wants to know about a Message recieved at the Link
        // before setting up for the next Message.
        if (listenerList.getListenerCount(MessageListener.class) != 0) {
            MessageListener[] messageList = listenerList.getListeners(MessageListener.class);

            for (MessageListener l : messageList)
                l.recieveLinkMessage(reply.getCopy());
        }

        // initialize a new buffer to recieve incoming Data.
        reply = reply.getNewMessage();

    }


    /**
     * send a range of an array of bytes to the link.
     * @param data the data to send.
     * @param offset start of the range.
     * @param length number of bytes to send.
     * @return the result of sendData(byte[]).
     */
    @Override
    public int sendData(byte[] data, int offset, int length) {
        // Rejects an empty range and a range past the end. A negative offset is not checked here
        // and will throw from copyOfRange.
        if (data == null || length < 1 || offset + length > data.length)
            throw new IllegalArgumentException("Bad argument sendData");

        return sendData(Arrays.copyOfRange(data, offset, offset + length));
    }

    /**
     * The default implemetation of sendMessage saves the expected Echo Data
     * and sends the message data through sendData(byte[]).
     * @param message a Message to send to the device.
     * @return the result of sendData(byte[]).
     */
    @Override
    public int sendMessage(Message message) {
        if (message == null)
            throw new IllegalArgumentException("can't transmit a null message");

        synchronized (echoDataLock) {
            // The echo is recorded before sending so an echo that comes back fast is still
            // recognised and stripped.
            expectedEchoData = message.getData();
        }
        return sendData(message.getData());
    }

    /** Recevied data is an arbritrarly lengthned array, which may contain
     * partial messages.  The data is assembled into displayReply and the result
     * is reported to the link display.
     */
    @Override
    public void recieveLinkData(byte[] newData) {
        // Assembles a second, display-only copy of the incoming data; it never affects reply or
        // what listeners receive.
        int length = newData.length;

        displayReply.appendData(newData);
        // discard data that could not be assembled into a packet
        if (displayReply.oldData != null) {
            linkDisplay.println(":AL: " + getType() + " Link discarding partial packet:  " + Hex.toHexString(displayReply.oldData));
            displayReply.oldData = null;
        }

        String outString = ":AL: rec'd Link data  length = " + length + " " + Hex.toHexString(newData, 0, ((length > 60) ? 60 : length)) + "  __ Reply = " + displayReply.toString(120);
        linkDisplay.println(outString);

        // if a valid complete packet exists.  than report it.
        // leave an incomplete packet in displayReply.
        if (displayReply.isValid) {
            // this message is complete

            if (!linkDisplay.isPaused()) {
                outString = ":AL:  Valid Packet: length = " + displayReply.length + " " + displayReply.toString(60);
                linkDisplay.println(outString);
            }

            // start a new message for the next packet
            displayReply = reply.getNewMessage();
            return;
        }

        // partial packets do not advance the debug monitor.
        if (displayReply.error.equals(Message.INSUFFICIENT_DATA))
            return;

        linkDisplay.println(displayReply.error);

        if (displayReply.error.equals(Message.INVALID_INTERNAL_LENGTH))
            linkDisplay.println(":AL:  INVALID internal packet Length: " + Integer.toHexString(displayReply.length));

        // report and clear a partial packet
        outString = ":AL:  INVALID packet.   length = " + displayReply.getData().length + " " + displayReply.toString(120);
        linkDisplay.println(outString);

        // Any other error drops the buffered bytes so the next chunk starts a fresh packet.
        displayReply = reply.getNewMessage();
        return;

    }


    /**
     * Starts a monitor thread that hands each chunk read from the stream to postSerialData, until
     * the stream ends or is closed.
     */
    protected void startMonitor(final InputStream in) {
        monitorThreads.newThread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        if (count > 0)
                            postSerialData(Arrays.copyOf(buffer, count));
                    }
                } catch (IOException ex) {
                    // the port or socket was closed
                }
            }
        }).start();
    }

    /**
     * Sends the requests in turn, with the replies parsed as replyKind is.
     *
     * @return the reply to each request, null where none came within millis (or the thread was
     * interrupted)
     */
    protected Message[] request(Message replyKind, int millis, Message... requests) {
        setMessage(replyKind);
        MessageQueue queue = new MessageQueue();
        addMessageListener(queue);
        Message[] replies = new Message[requests.length];
        try {
            for (int i = 0; i < requests.length; i++) {
                queue.clear();
                sendMessage(requests[i]);
                replies[i] = queue.poll(millis);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            removeMessageListener(queue);
        }
        return replies;
    }

    protected class LinkThreadFactory extends NamedThreadFactory {

        LinkThreadFactory() {
            this("link-", false);
        }

        LinkThreadFactory(String prefix, boolean isDaemon) {
            // Thread names start with the link type, so getType() must already work when an
            // inner-class instance is built.
            super(AbstractLink.this.getType() + "_" + prefix, isDaemon);
        }
    }

    @Override
    public byte getResetCode() {
        return 3;
    }

    @Override
    public String toString() {
        return getType().toString();
    }
}
