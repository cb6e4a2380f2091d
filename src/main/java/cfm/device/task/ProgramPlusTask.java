package cfm.device.task;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.device.PlusVersion;
import cfm.message.PlusMessage;

import crc.Crc16;

import java.beans.PropertyChangeEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.SwingUtilities;

import util.ErrorCode;
import util.Hex;
import util.Unsigned;

/**
 * This class reprograms the Plus device from a package file.
 * doInBackground() sends data packets and polls for response messages. It
 * uses the methods in PlusTask for the actual sending and retrieving of
 * messages and for CRC retransmission.
 *
 */
public class ProgramPlusTask extends PlusTask<ErrorCode, Integer> {

    private final File file;
    short minWriteSize;
    int eraseBlockSize;
    int maxDataSize;
    BufferedInputStream inBuffer;

    public ProgramPlusTask(PlusDevice device, File file) {
        if (device == null || file == null) {
            throw new IllegalArgumentException();
        }

        this.device = device;
        this.file = file;
        this.display = device.getDisplay();
        this.link = device.getLink();
    }

    /**
     * the main workforce method. This method does the actual work of sending
     * and recieving messages.
     *
     * @return the terminal ErrorCode originating in this method
     */
    @Override
    protected ErrorCode doInBackground() throws Exception {
        byte[] message = new byte[2];
        ErrorCode retValue = new ErrorCode();
        Crc16 crc = new Crc16();

        // Reset the progress display
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                MasterTask.getBasicView().propertyChange(new PropertyChangeEvent(this, "progress", 100, 0));
            }
        });
        device.startBoot();

        link.addMessageListener(this);

        // Acquire bootVersion if needed
        if (device.bootVersion.asInt() == 0) {
            display.println("requesting boot information");
            if (!updateBootVersion(retValue)) {
                display.println("aborting update - uknown version");
                return retValue;
            }
        }

        // Request minWriteSize, eraseBlockSize, and maxDataSize
        if (!requestBlockInfo()) {
            if (!requestBlockInfo()) {
                return new ErrorCode("Could not acquire BlockInfo");
            }
        }

        // extract block info
        ByteBuffer replyBB = ByteBuffer.wrap(reply.params);
        replyBB.order(ByteOrder.LITTLE_ENDIAN);
        // Block info reply layout, little-endian: minWriteSize (2 bytes), eraseBlockSize (4
        // bytes), maxDataSize (2 bytes).
        minWriteSize = replyBB.getShort();
        eraseBlockSize = replyBB.getInt();
        maxDataSize = replyBB.getShort();

        // Devices requiring small packets use 128 byte data packets
        if (device.requiresSmallPackets()) {
            maxDataSize = 128;
        }
        
        // make maxDataSize a multiple of both minWriteSize and 8
        while ((maxDataSize % minWriteSize + maxDataSize % 8) != 0) {
            maxDataSize -= maxDataSize % 8;
            maxDataSize -= maxDataSize % minWriteSize;
        }

        // Open file(s) 
        try {
            inBuffer = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException ex) {
            display.println("File not found" + file.getPath());
            throw new IllegalArgumentException(ex);
        }
        // Get the package file size; it must at least hold the package header.
        int fileLengthOS = (int) (file.length());
        // 34 bytes is the shortest file this method accepts as a package.
        if (fileLengthOS < 34) {
            display.println("file is not a valid .cfm file");
            closeFiles();
            throw new IllegalArgumentException("file is not a valid .cfm file");
        }
        // size of data included in package and CRC-protected
        int pkgLength = fileLengthOS - 0x10;
        // if packageLength is not an even multiple of minWriteSize, pad it up to one
        int overage = pkgLength % minWriteSize;
        if (overage != 0) {
            pkgLength += minWriteSize - overage;
        }

        // read package file data into byte[] pkgData
        byte[] pkgData = new byte[pkgLength + 0x10];
        int numBytes = -1;
        try {
            int bytesRead = inBuffer.read(pkgData);
            // A single read() may return fewer bytes than asked; any short read is treated as
            // failure.
            if (fileLengthOS != bytesRead) {
                display.println("error reading file: " + file.getPath());	// shouldn't happen
                closeFiles();
                throw new IllegalArgumentException("error reading file: " + file.getPath()); 
            }
        } catch (IOException ex) {
            display.println("can't read file contents: " + file.getPath());
            retValue.add("can't read from file called " + file.getPath());
            closeFiles();
            throw new IllegalArgumentException(ex);
        }
        closeFiles();

        // read header information from pkgData
        ByteBuffer fb = ByteBuffer.wrap(pkgData);
        fb.order(ByteOrder.LITTLE_ENDIAN);
        fb.rewind();
        byte data1 = fb.get();
        byte data2 = fb.get();
        // Scans byte by byte until two 0xFF bytes in a row. The header fields that follow start
        // right after this marker.
        while (data1 != -1 || data2 != -1) {	// skip to the FFFF marker
            data1 = data2;
            data2 = fb.get();
        }
        short fileCRC = fb.getShort();
        PlusVersion minCFMVersion = new PlusVersion(fb.getInt());			// PlusVersion min version of CFM Program needed to do this install
        int fileStartAddress = fb.getInt();			// dest addr for raw fw data
        int imageType = fb.getShort();						// image type: 1=boot, 2=app
        short reserveBits = fb.getShort();

        if (minCFMVersion.greaterThan(MasterTask.getCfmVersion())) {
            display.println("CFM Version Violation.  This file requires " + minCFMVersion);
            throw new IllegalStateException("CFM Version Violation");
        }
        if (minCFMVersion.version == 0) {	// CFM created before April 30
            display.println("WARNING: .CFM file created before April 30.  Converting file.");
            if (imageType == 1) {
                imageType = 255;
            }
        }
        int entryPoint = 0;
        if (imageType == 1) {	// this is boot loader file
            // Bit 0 of reserveBits marks that the entry point is stored at offset 532; otherwise
            // it is the start address plus 0x10.
            if ((reserveBits & 0x0001) == 1) {	// entry point is stored in the file
                fb.position(532);	// read entry point from 0x0214 of bootloader file
                entryPoint = fb.getInt();
                fb.position(16);
            } else {
                entryPoint = fileStartAddress + 0x10;
            }
        }

        // verify order and validity of header data and prepare for first data packets
        int computedCrc = crc.computeCrc(pkgData, 0x0004, fileLengthOS - 0x0004);
        if (computedCrc != fileCRC) {
            display.println("ERROR: file's CRC does not match file Image info");
            throw new IllegalStateException("ERROR: file's CRC does not match file Image info");
        }

        // send program packet.  
        display.println("Loading Pacakge type: " + imageType);
        message = new byte[maxDataSize + 3];
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put(PlusConstants.MESS_TYPE_PROGRAM);
        mb.putInt(fileStartAddress);
        mb.putInt(pkgLength);
        request = new PlusMessage(message, 0, 9);
        link.sendMessage(request);

        // check for reply to confirm Program parameters 
        waitForReply(250);

        if (reply == null) {
            display.println("did not get reply to Program Start");
            throw new IllegalStateException("did not get reply to program start");
        }
        // The device is expected to echo the PROGRAM_MEMORY request unchanged as confirmation.
        if (!request.equals(reply)) {
            display.println("Returned parameters on Program Op request did not match");
            throw new IllegalStateException("Returned parameters on Program Op request did not match");
        }

        // erase memory: send ERASE_MEM request
        display.println("Erasing Memory...");
        // Reuses the packet buffer. Bytes beyond index 2 still hold the program request, but only
        // three bytes are sent.
        message[0] = 6;
        message[1] = 0;
        message[2] = 0;
        request = new PlusMessage(message, 0, 3);
        link.sendMessage(request);



        // Send package data packets and poll for ACK

        int eraseDelay = 1000;	// milliseconds
        // Starts at -1 so that the first loop pass handles packet 0.
        int packetCount = -1;

        // upload firwmare in packets one packet at a time
        fb.position(16);	// start of raw fw data
        // fb stays at 16 here only because both paths after the entry-point read end at offset 16
        // or earlier, before the CRC check.
        Boolean allDataSent = false;
        while (!allDataSent) {
            // allow termination of this loop using this task's cancel() method from gui thread
            packetCount++;

            // update progress bar

            int prog = 100 * fb.position() / pkgLength;
            setProgress(prog);

            // Wait for proper reply (REQUEST) to DATA
            int retries = 4;	// four  tries
            // The first wait includes eraseDelay to give the erase time to finish; later waits use
            // 600 ms.
            while (retries > 0) {
                error = waitForReply((600 + eraseDelay), 3);
                eraseDelay = 0;

                // is this bootloader task done
                if (isCancelled() || isTerminated) {
                    String exitString = isTerminated ? "terminated." : "cancelled.";
                    exitString = "Programming " + exitString + " ...Memory is corruptted!";
                    display.println(exitString);
                    System.out.println(exitString);
                    retValue.add(error);
                    retValue.add(exitString);
                    return retValue;
                }

                if (reply == null) { // no reply
                    if (--retries == 0) {
                        String s = "Correct response not received within 5 attempts for packet #" + packetCount;
                        display.println(s);
                        throw new IllegalStateException(s);
                    }
                    display.println("No message recieved within timeout for packet #" + packetCount + ".  Sending attmept #" + (5 - retries) + ".");
                    if (link.sendMessage(request) != 0) {
                        System.out.println("Unable to write to the link");
                        display.println("write failure during attempted resend original message");
                        return new ErrorCode(link.getType() + " Link can not send");
                    }
                } else if (reply.type != PlusConstants.MESS_TYPE_DATA || reply.params == null
                        || reply.params[0] != PlusConstants.MESS_REQUEST_DATA) {
                    String s = "Message recieved for packet #" + packetCount + " was not REQUEST Data";
                    display.println(s + ":  " + Hex.toHexString(reply.getData()));
                    if (--retries == 0) {
                        display.println("Ran out of retries on packet not Data");
                        throw new IllegalStateException(s);
                    }
                } else {	// we are receiving request for data
                    if (!device.supportsSerialization) {
                        break;
                    }
                    int packetNumber = Unsigned.toIntLE(reply.params, 1, 2);
                    // Duplicate requests for an earlier packet are ignored without spending a
                    // retry. A request for a future packet means lost sync and ends the task.
                    if (packetNumber < packetCount) {
                        display.println("Recieved Request for packet #" + packetNumber + " more than once.  Silently ignored.  Wating again...");
                    } else if (packetNumber > packetCount) {
                        String s = "Recieved reuqest for packet #" + packetNumber + " but I have only sent " + packetCount + "packets.";
                        display.println(s);
                        throw new IllegalStateException(s);
                    } else {
                        break;
                    }
                }
            }
            // send next data packet
            if (packetCount == 0) {
                display.println("Programming...");
            }
            numBytes = fb.remaining();
            // The last packet is the first one whose remaining bytes fit in maxDataSize, so an
            // exact multiple still ends on a full packet.
            if (numBytes <= maxDataSize) {
                allDataSent = true;
            }
            if (numBytes > maxDataSize) {
                numBytes = maxDataSize;	// this limits last packet to its true size
            }

            message[0] = PlusConstants.MESS_TYPE_DATA;	// now sending DATA
            if (device.supportsSerialization) {
                // The packet number goes out little-endian in 16 bits, so it wraps after 65535
                // packets.
                message[1] = (byte) (packetCount & 0xFF);
                message[2] = (byte) ((packetCount >> 8) & 0xFF);
                fb.get(message, 3, numBytes);
            } else {
                fb.get(message, 1, numBytes);
            }
            request = new PlusMessage(message, 0, (numBytes + (device.supportsSerialization ? 3 : 1)));
            link.sendMessage(request);
        }

        display.println("Package sent.  Waiting for CRC validation.");
        // The CRC wait grows with the package size. For example, 50000 bytes gives 1500 ms. No
        // retries are made.
        waitForReply(1000 + (pkgLength / 100), 0);

        if (reply == null) {
            display.println("Didn't recieve CRC confirmation message");
            throw new IllegalStateException("Didn't receive CRC confirmation message");
        }
        if (reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
            display.println("Reply to final DATA message was not ACKNOWLEDGE... Device memory is probably corrupted!");
            display.println("Reply:  " + reply);
            throw new IllegalStateException("Reply to FINAL DATA message was not ACKNOWLEDGE");
        }

        setProgress(100);		// set the progress to 100 % after programming is complete.
        display.println("Bootloader reports package is verified.");


        // is this an app image
        if (imageType == 2) {	// APP
            device.appVersion = PlusVersion.fromFileName(file.getName());
            DeviceController.INSTANCE.refreshDeviceDisplay();
        }

        // if BOOT just downloaded, send entry point
        if (imageType == 1) {

            display.println("Attempting connection to new bootloader...");

            // Reuses the packet buffer. The message is REQUEST, EXECUTE, a 4-byte entry point and
            // the link's reset code, 7 bytes in total.
            mb = ByteBuffer.wrap(message);
            mb.order(ByteOrder.LITTLE_ENDIAN);
            mb.put(PlusConstants.MESS_TYPE_REQUEST);
            mb.put(PlusConstants.MESS_REQUEST_EXECUTE);
            mb.putInt(entryPoint);
            mb.put(link.getResetCode());
            request = new PlusMessage(message, 0, 7);
            link.sendMessage(request);

            waitForReply(3000, 0);

            if (reply == null) {
                display.println("Bootloader did not restart... POWER CYCLE HAND CONTROL");
                throw new IllegalStateException("Bootloader did not restart...");
            }
            display.println("Receiving sync signal from new bootlaoder");
            // After the new bootloader restarts, the version is read again so that the
            // serialization setting matches it.
            if (!updateBootVersion(retValue)) {
                display.println("Could not read version information.");
                link.close();
                return retValue;
            }
        }
        link.close();
        display.println("Package Installed");
        return null;
    }

    /**
     * A utility method to close files on unsuccesful execution paths
     */
    private void closeFiles() {
        try {
            if (inBuffer != null) {
                inBuffer.close();
            }
            display.println("Closed: " + file.getName());
        } catch (IOException ex) {
            display.println("Can't close the input package file" + file.getPath());
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Cleanup method; removes all listeners
     */
    @Override
    protected void finish() {
        link.removeMessageListener(this);
    }

    /**
     * Sends a message requesting write block info and waits for a reply
     * containing it.
     *
     * @return false on unrecoverable error, true otherwise
     */
    private boolean requestBlockInfo() {
        // Clears both the link's partial message and the queue so that a stale reply is not taken
        // as the block info.
        byte[] message = {PlusConstants.MESS_TYPE_REQUEST, PlusConstants.MESS_REQUEST_BLOCKINFO};
        request = new PlusMessage(message);

        link.setMessage(new PlusMessage());
        messageQueue.clear();

        link.sendMessage(request);

        waitForReply(250, 2);

        if (reply == null) {
            display.println("Could not acquire write block info");
            return false;
        }
        if (reply.type != PlusConstants.MESS_TYPE_DATA) {
            display.println("Repsonse to REQUEST BlockInfo was not DATA");
            return false;
        }
        // The block info reply is recognized only by its total length of 13.
        if (reply.length != 13) {
            display.println("Response to REQUEST BlockInfo was not BlockInfo");
            return false;
        }
        return true;
    }

    /**
     * Reads the boot version of the bootloader into the device and turns
     * serialization on if supported.
     *
     * @return true if the boot version was read, false otherwise
     * @throws InterruptedException if interrupted while pausing or sleeping
     *
     */
    private boolean updateBootVersion(ErrorCode retValue) throws InterruptedException {
        byte[] versionRequest = new byte[2];
        versionRequest[0] = PlusConstants.MESS_TYPE_REQUEST;
        versionRequest[1] = PlusConstants.MESS_REQUEST_VERSION;
        request = new PlusMessage(versionRequest);

        int retry = 2;
        while (retry != 0) {
            link.sendMessage(request);
            display.pause();
            // The error check comes first, so reply is read below only when waitForReply
            // succeeded.
            error = waitForReply(150, 0);
            display.resume();
            if (error != null) {
                retValue.add(error, "Error seeking Hand Control");
                retry--;
            } else if (reply.type != PlusConstants.MESS_TYPE_DATA) {
                retValue.add(": Response to REQUEST_VERSION was not DATA\nReply: " + reply);
                retry--;
            } else {
                break;
            }
        }	// end of while loop
        // Reaching zero means both attempts failed; a break always leaves retry above zero.
        if (retry == 0) {
            retValue.add("All retries exhausted on this portal.");
            if (error != null) {
                display.println(error.toString());
            }
            return false;
        }
        device.bootVersion = new PlusVersion(Unsigned.toIntLE(reply.params, 0, 4));

        display.println("Device found. Boot Version: " + device.bootVersion);
        DeviceController.INSTANCE.refreshDeviceDisplay();

        // Short pauses around setSerialization before and after it talks to the device.
        Thread.sleep(50L);
        setSerialization();
        Thread.sleep(50L);
        return true;
    }
}
