package cfm.device.task;

import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.device.PlusVersion;
import cfm.message.Message;
import cfm.message.PlusMessage;

import util.ErrorCode;
import util.Hex;

/**
 * This extends the Task class and implements communications with any Plus
 * device. It handles all messages coming from a device and
 * determines whether the incomming message is expeced or corrupted. If the
 * message is corrupt, it handles the negotiation of requesting the packet be
 * retransmitted.
 *
 */
public abstract class PlusTask<T, V> extends DeviceTask<T, V> {

    PlusDevice device;

    public PlusTask() {
        request = new PlusMessage();
        reply = new PlusMessage();
    }

    /**
     * Default of four retries, so up to five attempts per reply.
     */
    ErrorCode waitForReply(int timeOut) {
        return waitForReply(timeOut, 4);
    }

    /**
     * This method attempts to read the value of link for a max of timeOut ms
     * The brains of task communication, this method handles message errors from
     * the HC.
     *
     * @return an ErrorCode to let the calling object know that something
     *         happened. This is null if there is no error.
     */
    ErrorCode waitForReply(int timeOut, int maxRetries) {

        // Counts every resend and retransmit request; the loop gives up once it reaches
        // maxRetries, so up to maxRetries + 1 attempts are made in total.
        int retryCount = 0;
        // Running count of NAKs this side has sent. It is a byte, so it wraps after 127 and
        // requestRetransmit adds one more before sending.
        byte crcErrorCount = 0;
        ErrorCode loopError = new ErrorCode();
        while (true) {
            try {
                getNextReply(timeOut);
            } catch (InterruptedException ex) {
                reply = null;
                display.println("PlusTask interrupted while waiting for reply");
                System.out.println("PlusTask interrupted while waiting for reply");
                return new ErrorCode("InterruptedException while waiting for reply");
            }
            // BREAK CONDITION
            if (isTerminated) {
                display.println("Termination detected in WaitForReply");
                return new ErrorCode("terminated while waiting for reply");
            }

            // Never recieved a message from the HC
            if (reply == null) {
                display.print(": Timed out waiting for reply from Link.  TimeOut =  " + timeOut + " : ");

                // On timeout, whatever bytes the link has buffered decide the recovery: a partial
                // packet gets a NAK, an empty buffer gets the original request resent.
                Message badMessage = link.getMessage();
                byte[] replyBytes = badMessage.getData();
                int replyLength = replyBytes.length;

                // There was a partial message recieved.
                if (replyLength > 0) {
                    display.println("Found partial reply in buffer of length: " + replyLength + " " + Hex.toHexString(replyBytes));
                    // BREAK CONDITION
                    if (retryCount == maxRetries) {
                        break;
                    }
                    retryCount++;
                    display.println("Sending request for retransmission. retry: " + retryCount + "\n");
                    crcErrorCount++;
                    requestRetransmit(crcErrorCount);
                    continue;
                } else {
                    display.println("The packet buffer was empty.");

                    // BREAK CONDITION
                    if (retryCount == maxRetries) {
                        break;
                    }
                    retryCount++;
                    display.println("Resending my original request. retry: " + retryCount + "\n");
                    if (link.sendMessage(request) != 0) {
                        System.out.println("Unable to write to the link");
                        display.println("write failure during attempted resend original message");
                        return new ErrorCode(link.getType() + " Link can not send");
                    }
                    continue;
                }
            }
            // reply was not null; anything other than a NAK (8) for a bad packet is accepted
            if (reply.type != PlusConstants.MESS_TYPE_ERROR
                    || reply.params[0] != PlusConstants.MESS_ERROR_CRC) {
                return null;
            }
            // Hand Controller received a bad packet
            display.println("The HC recieved a bad packet.");

            // BREAK CONDITION
            if (retryCount == maxRetries) {
                break;
            }

            // The device's NAK count minus ours would show whether both sides agree. It is
            // overwritten below, so only the resend branch ever runs.
            int crcCountDiff = reply.params[1] - crcErrorCount;
            crcCountDiff = 1;

            // With crcCountDiff fixed at 1, the lost-sync and retransmit branches never run. The
            // send result here is also not checked.
            if (crcCountDiff == 1) {
                // Keep trying
                display.println("Resending my original request. retry: " + (++retryCount));
                link.sendMessage(request);
            } else if (crcCountDiff > 1) {
                display.println("We have lost Sync with HC");
                return new ErrorCode("Bootloader is out of Sync");
            } else {
                display.println("Resending request for retransmission. retry: " + (++retryCount));
                crcErrorCount++;
                requestRetransmit(crcErrorCount);
            }
        }

        // We have timed out reaching the HC. Our message may not have gotten to
        //  the HC or the response is not working.
        display.println("Original message and " + maxRetries + " copies were sent but no reply");
        // Reached only through a break, after retryCount has reached maxRetries.
        loopError = new ErrorCode("Original message and " + maxRetries + " copies were sent but no reply");

        return loopError;
    }

    /**
     * This method creates and sends the message requesting the packet be
     * retransmitted.
     *
     * @param errorCount the number of errors that have occurred thus far. This
     * is used to verify we are all on the same page.
     *
     * @return the code generated; 1 is failed, 0 is success.
     */
    private int requestRetransmit(byte errorCount) {
        byte[] message = new byte[3];
        message[0] = PlusConstants.MESS_TYPE_ERROR;	// NAK
        message[1] = PlusConstants.MESS_ERROR_CRC;
        // Sends the count plus one. For example, the first call gets 1 from waitForReply and puts
        // 2 on the wire.
        errorCount++;
        message[2] = errorCount;

        Message retransmit = new PlusMessage(message);
        if (link.sendMessage(retransmit) != 0) {
            System.out.println("Unable to write to the serial port");
            display.println("Unable to write to the serial port during retransmission request\n");
            return 1;
        }
        return 0;
    }

    /**
     * Only boot versions above 3.0.0 are asked. Any error, missing reply or non-ACK leaves
     * serialization off, which makes DATA packets skip their 2-byte packet number.
     */
    void setSerialization() {
        if (device.bootVersion.greaterThan(new PlusVersion(3, 0, 0))) {
            display.print("Turning Serialization... ");
            byte[] message = new byte[20];
            message[0] = PlusConstants.MESS_TYPE_REQUEST;
            message[1] = PlusConstants.MESS_REQUEST_SERIALIZATION;
            message[2] = 1;
            // Only the first three bytes of the 20-byte buffer are sent.
            request = new PlusMessage(message, 0, 3);
            link.sendMessage(request);
            error = waitForReply(500);
            if (error != null || reply == null || reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
                device.supportsSerialization = false;
                display.println("OFF.");
            } else {
                device.supportsSerialization = true;
                display.println("ON.");
            }
        } else {
            display.println("Device does not support serialization");
            device.supportsSerialization = false;
        }
    }
}
