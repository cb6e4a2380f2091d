package cfm.device.task;

import cfm.BasicView;
import cfm.DeviceController;
import cfm.MasterTask;
import cfm.constant.AuxConstants;
import cfm.constant.PlusConstants;
import cfm.device.AbstractDevice;
import cfm.device.Device;
import cfm.device.PlusVersion;
import cfm.device.Version;
import cfm.message.AuxBusMessage;
import cfm.message.PlusMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import util.ErrorCode;
import util.Unsigned;

/**
 * This class is used for programming the StarSense Accessory Camera ( a.k.a. SSA, camera, etc.
 *
 *  Programming is done by copying a file onto a flash drive and then rebooting
 * the camera.
 *
 */
public class ProgramSsaTask extends DeviceTask{

	final Device device;
	final MessageQueue queue = new MessageQueue();
	final BasicView basicView = MasterTask.getBasicView();
	boolean usbDriveIsOn = false;



    /**
	 *
	 * @param device - SSA camera
	 */
	public ProgramSsaTask(Device device) {
			// The link is taken from the device once here; every send and poll in this task goes
			// through it.
			this.device = device;
			this.link = device.getLink();
	}



	@Override
	public ErrorCode doInBackground() {

		boolean passThroughEngineStarted = false;

        setProgress(0);

        basicView.enableUpdateAction(true);
        basicView.enableSeekDevicesAction(true);

		basicView.taskTextLabel.setText("updating StarSense Accessory Camera");
		basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("toolsIcon.icon")); // toolsIcon.icon

		// Relative path, so the firmware directory is resolved against the working directory of
		// the process.
		File ssaDirectory = new File("Packages/SSA");

		// Only the first matching file decides the version, but every matching file is later
		// copied to the same destination name.
		File[] listed = ssaDirectory.listFiles(MasterTask.cfmFileFilter);
		List<File> ssaFiles = Arrays.asList(listed == null ? new File[0] : listed);

		if (ssaFiles.size() == 0)  //check that a file was found in packages/SSA
			return failure("SSA firmware directory is empty");

		String fileName = ssaFiles.get(0).getName();

		if (!fileName.contains("SSA_APP_"))	// check that the filename contains "SSA_APP"
			return failure("Unable to locate firmware file.");

		PlusVersion fileVersion = PlusVersion.fromFileName(fileName);

		display.println("found camera firmware file with version: " + fileVersion.toString());

		// Equal versions end the task before the link is acquired, so nothing is sent to the
		// camera.
		if (fileVersion.asInt() == ((AbstractDevice)device).appVersion.asInt()){
			device.setStatus(Device.Status.UP_TO_DATE);
			return success();
		}

		try {
			device.acquire();
		} catch (IOException ex) {
			String message = "unable to acquire link for device: " + device;
			display.println(message);
			return failure(message);
		}

		// Listener and message type are set after acquire so the finally block always has
		// something to remove and release.
		link.setMessage(new AuxBusMessage());
		link.addMessageListener(queue);

		try {
			// Every camera command below depends on the pass through engine; the finally block
			// always sends baud 0 to leave it, even when it failed to start.
			passThroughEngineStarted = startPassThroughEngine();

			if (!passThroughEngineStarted){
				String message = "Pass through engine failed to start. Camera update aborted with change to camera.";
				return failure(message);
			}

			setProgress(5);

			Version v = getVersion();

			display.println("Camera reported version (before): " + v);

			// Short pause after the version read before asking the camera to expose its flash
			// drive.
			Thread.sleep(300);

			/**
			 * send the usb ON command, and send it a second time
			 * if the first attempt gets no response
			 */
			boolean retval = sendCameraUsbOn();

			// if the first usb on command is not successful, then try once more
			if (!retval){
				retval = sendCameraUsbOn();
			}

			if (!retval){  // if that also failed, then we will still proceed, but report that we are doing so
				display.println("WARNING: no confirmating of USB drive actiavtion.");
			}

			// Set even without a confirmed reply, so an interrupt later still tries to turn the
			// drive off.
			usbDriveIsOn =  true;

			setProgress(10);

			v = getVersion();

			display.println("Camera reported version (after): " + v);

			// Status is only logged; the search for the drive runs whatever it reports.
			String status = getDriveStatus();

            display.println("Drive status reports: " + status);

			//Look for SSAprogramming drive on the PC to copy Files to
			File ssaRoot = getSsaDrive(15000);

			if (ssaRoot == null)
				return failure("Couldn't find SSA flash drive");

			setProgress(20);

			String result =	copySsaFiles(ssaFiles, ssaRoot);

            if (result != null){
                // Turn the drive off before reporting a copy failure so the camera is not left
                // exposing it.
                sendCameraUsbOff();
                return failure(result);
            }

			setProgress(25);

			ejectUsbDrive(ssaRoot);

			if (!sendCameraUsbOff()){
                display.println("Warning: Camera did not respond to requst to turn of USB drive.");
				}

			// The boot swap result is not checked; the version read below decides success or
			// failure.
			sendCameraBootSwap();

			// getVersion returns version 0 after five unanswered attempts, which will not match
			// the file version.
			PlusVersion currentVersion = getVersion();

			display.println("Camera version after wait 5 seconds: " + currentVersion);

			if (currentVersion.asInt() == fileVersion.asInt()){
				basicView.taskTextLabel.setText("StarSense Accessory camera is updated");
				basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceSuccessIcon.icon"));

				((AbstractDevice)device).appVersion = currentVersion;
				DeviceController.INSTANCE.refreshDeviceDisplay();
				device.setStatus(Device.Status.UPDATE_COMPLETED);
				return success();
			}
			else {
				JOptionPane.showMessageDialog(basicView, "Unexpected SSA camera version\n"
						+ "expected:  " + fileVersion.toString() + "\n"
						+ "found: " + currentVersion.toString() + "\n"
						+ "Cycle power on HC and check for expected" + "\n"
						+ "camera version using hand controller.",
						"WARNING", JOptionPane.WARNING_MESSAGE);

				return failure("new camera version not equal to file name");
			}


		}  catch (InterruptedException ex) {
			String message = "System interrupted while attempting to program camera";
			display.println(message);
			System.out.println(message);
			// Only try to turn the drive off once the on command has been sent.
			if (usbDriveIsOn){
				try {
					sendCameraUsbOff();
				} catch (InterruptedException ex1) {
				}
			}
			return failure(message);
		} finally {
			// Runs on every return after acquire, including the early failure when the engine did
			// not start.
			stopPassThroughEngine();

			link.removeMessageListener(queue);
			link.releaseLink();
		}

	} // end of doInBackground()


	/**
	 * report that the camera is up to date
	 * @return null  - no error
	 */
    private  ErrorCode success() {
        basicView.taskTextLabel.setText("StarSense Accessory camera is up to date");
        basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceSuccessIcon.icon"));
        // Also reached when the file version already matches the camera, with no update performed.
        display.println("SUCCESS: Camera Update sucessful (or no file found)");
        setProgress(100);
        // Null means no error to the caller.
        return null;
    }

    /**
     * log the error and change the status to indicate that it failed
     * so that the boxes do not get checked in the GUI
     * @param displayString
     * @return an ErrorCode with the string as the message
     */
	private  ErrorCode failure(String displayString) {
		display.println(displayString);
		device.setStatus(Device.Status.ERROR);
		return new ErrorCode(displayString);
	}

    /**
     * look for the camera's flash drive, asking the user whether to keep waiting
     * when the time runs out
     * @param timeOut - time in ms to wait for the drive
     * @return the root of the flash drive, or null if not found
     * @throws InterruptedException if this task is interrupted during delay
     */
	private File getSsaDrive(long timeOut) throws InterruptedException {
		File result = null;

		// timeOut becomes an absolute deadline in ms from here on.
		timeOut += System.currentTimeMillis();
		display.println("display drive names.");

        String osName = System.getProperty("os.name", "Windows Default");
        display.println("Underlying OS: " +  osName);

		long sleepTime;

		do {
        if (osName.startsWith("Windows")) {
            FileSystemView fsv = FileSystemView.getFileSystemView();
            // Every root is scanned; if several start with CELESTRON the last one wins.
            List<File> files = Arrays.asList(File.listRoots());

            for (File f : files) {
                String systemName = fsv.getSystemDisplayName(f);
                String typeDescription = fsv.getSystemTypeDescription(f);
                display.println("getSystemDisplayName : " + systemName);
                display.println("getSystemTypeDescription : " + typeDescription);

                // The camera's drive is recognised only by a display name starting with CELESTRON.
                if (systemName.startsWith("CELESTRON")) {
                    result = f;
                    display.println("SSA found");
                }
            }
        }
        else if (osName.startsWith("Mac OS X")) {
                // On macOS mounted volumes appear as entries under /Volumes.
                File volumes = new File("/Volumes");
                List<File> files = Arrays.asList(volumes.listFiles());

                for (File f : files) {
                    String volumeName = f.getName();
                    display.println("filename: " + volumeName);
                    if (volumeName.startsWith("CELESTRON")) {
                        result = f;
                        display.println("SSA found");
                    }
                }
        }
        else {
            String message  = "OS Name: '" +  osName  + "' is unknown. Camera can not be updated.\n"
                            + "Please report this error to Technical Support.";

            JOptionPane.showMessageDialog(basicView, message, "Update Failure", JOptionPane.ERROR_MESSAGE);
            return null;
        }

			if (result != null) 
				return result;  //drive found
			long currentTime =  System.currentTimeMillis();
			sleepTime = timeOut - currentTime;

			// Poll at most every 250 ms so a newly mounted drive is seen soon.
			if (sleepTime > 250)
				sleepTime = 250;

			if (sleepTime <= 0){

				// give the user the option of waiting a bit longer
				// or stopping the update step.
				Object[] options = {"Abort Camera update", "Wait 15 seconds longer"};

				String message = "The Flash drive for the StarSense Accessory camera was not found.  This can take a long time  on some computers. \n" +
						"This condition can also be  caused by failing to plug the StarSense Accessory camera into the computer with the USB cable.\n" +
						"You can do this now if you forgot.\n\n" +
						"If you press abort, your camera will not be updated.";

				// Option index 1 is "Wait 15 seconds longer"; any other answer, including closing
				// the dialog, ends the loop with sleepTime still at or below zero.
				int n = JOptionPane.showOptionDialog(basicView, message, "Error", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, 	options, options[1]);

				if (n == 1){
					currentTime =  System.currentTimeMillis();
					// New deadline; sleepTime is forced positive so the loop runs again.
					timeOut = currentTime + 15000;
				    sleepTime = 250;
				}
			}
			else {
				Thread.sleep(sleepTime);
			}


		} while(sleepTime > 0);

		display.println("\n");
		return null;
	}


    /**
     * copy the firmware files to the camera's flash drive and verify their length.
     * @param ssaFiles - firmware files to copy
     * @param ssaRoot - root of the camera's flash drive
     * @return  {@code null} on success
     *          recommended string to display on failure
     * @throws InterruptedException
     *
     */
	private String copySsaFiles(List<File> ssaFiles, File ssaRoot) throws InterruptedException{

		String displayString = null;

		/**
		 * the 16 byte header of the firmware file is not copied to the camera
		 */
		final boolean skipPastHeader = true;

		//check for each file that it matches expected size
		basicView.taskTextLabel.setText("Sending " +ssaFiles.size()+ " File(s) to camera. Please wait...");
		for (File f: ssaFiles) {
			InputStream in = null;
			OutputStream out = null;
			String orig = f.getPath();
			String dest = "";
			try {
				basicView.taskTextLabel.setText("copying file: " + f.getName());

                // Every file is written to the same name "starsense" in the drive root.
                dest = ssaRoot.getAbsolutePath() + File.separator + "starsense";

                display.println("copying file: " + f.getName() + ": to " +  dest);

				in = new FileInputStream(orig);
				out = new FileOutputStream(dest);

				byte[] buf = new byte[1024];
				try {
					int len;
					// Drops the 16 byte header; the length check below relies on exactly this many
					// bytes being skipped.
					if (skipPastHeader)
						in.skip(16);

					// read returns -1 at end of stream, which ends the loop.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}


				} catch (IOException ex) {
					Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(basicView, "Problem copying files to camera.  No update performed", "Critical Error", JOptionPane.ERROR_MESSAGE);
					sendCameraUsbOff();
					displayString = "Failed to copy files to camera.  Update aborted.";
				}

			} catch (FileNotFoundException ex) {
				display.println("Could not open file ()\n" + ex);
				Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
				displayString = "Could not open file for reading or writing.";
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (IOException ex) {
					Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(basicView, "problem closing files.  No update preformed!", "Critical Error", JOptionPane.ERROR_MESSAGE);
					// A close failure stops the whole copy, since the written length can no longer
					// be relied on.
					return "Could not verify files on Camera's Flash drive.";
				}
			}

			// A copy or open failure is reported only after both streams have been closed.
			if (displayString != null)
				return displayString;
			/*
			 * Get the actual file sizes and verify that the file was copied correctly.
			 *
			 * The header is not copied, so the copied file is expected
			 * to be 16 bytes shorter than the original.
			 */

			long endTime = System.currentTimeMillis() + 5000;

			File orignalFile = new File(orig);
			File copiedFile;
			do{
				copiedFile	= new File(dest);

				// Example: a 1040 byte file must appear as 1024 bytes on the drive.
				if (copiedFile.length() == orignalFile.length() - 16)
					break;

				Thread.sleep(300);

			} while( System.currentTimeMillis() < endTime);

			if (copiedFile.length() != orignalFile.length() - 16){
				String errorString = "File copied to SSA camera failed to verify.  No update performed.";
				JOptionPane.showMessageDialog(basicView, errorString, "Critical Error", JOptionPane.ERROR_MESSAGE);
				display.println(errorString);
				return "Could not verify proper file length.";
			}
			display.println("copied file: " + dest + " length: " + copiedFile.length());
			// short pause before the next file
			Thread.sleep(500);
		}  // end of for loop for each file
        return null;

	} // end of copySsaFiles()


	/**
	 * send the data to the camera, waiting up to 250ms for a response
	 * @param data
	 * @return the reply, or null if none arrived
	 */
	private AuxBusMessage sendCameraMessage(byte[] data) throws InterruptedException{
		// Every camera command in this class goes to aux address 0xb4.
		AuxBusMessage result = sendAuxCommand(data, AuxConstants.ADDRESS_SSA_CAMERA);

		if (result == null)
		   return null;
	// else we got an ACK back from the camera

		Thread.sleep(50);

		return result;
	}



	private void ejectUsbDrive(File drive){
		

	}



	/**
	 * Sends the same 0xfe command as getVersion, only testing whether any reply arrives.
	 */
	private boolean sendCameraVersion() throws InterruptedException {
		byte[] data = new byte[1];

		data[0] = AuxConstants.COMMAND_VERSION;

		reply = sendCameraMessage(data);

		if (reply == null)
			return false;
		else
			return true;

	}


	/**
	 * send turn on message, waiting up to 500ms for a response
	 * @return true if a response is received from camera
	 * @throws InterruptedException
	 */
	private boolean sendCameraUsbOn() throws InterruptedException {

		display.println("Attempting to activate SSA flash drive...");

		byte[] data = new byte[2];

		data[0] = AuxConstants.COMMAND_CAMERA_USB;
		// Second byte selects the state: 0x01 on, 0x00 off.
		data[1] = (byte) 0x01;	// turn ON

		// Waits 500 ms instead of the default 250 ms used by other commands.
		reply = sendTimedAuxCommand(data, AuxConstants.ADDRESS_SSA_CAMERA, 500);

		if (reply == null)
			return false;
		else
			return true;
	}


	/**
	 * send turn off message
	 * @return true if a response is received from camera
	 * @throws InterruptedException
	 */
	private boolean sendCameraUsbOff() throws InterruptedException {
		byte[] data = new byte[2];

		data[0] = AuxConstants.COMMAND_CAMERA_USB;
		data[1] = (byte) 0x00;	// turn off

		reply = sendCameraMessage(data);

		if (reply == null){
			// One retry only; a second miss returns false.
			reply = sendCameraMessage(data);	// try a second time to be sure
		}
		
		if (reply == null)
			return false;
		else
			return true;
	}


	/**
	 * Send the boot swap command. No response to it is expected; if the
	 * camera still answers the version command afterwards, the boot swap
	 * is sent again, up to 3 times.
	 *
	 * @return true if the camera stopped responding and the reboot wait completed
	 * @throws InterruptedException
	 */
	private boolean sendCameraBootSwap() throws InterruptedException {
		int rebootTime = 3000;
		int retry = 0;
		byte[] data = new byte[1];

		data[0] = AuxConstants.COMMAND_CAMERA_REBOOT;

		reply = null;

		// A camera still answering the version command has not taken the boot swap, so send it
		// again.
		while (retry < 3)   {
		    reply = sendCameraMessage(data);

		    if (reply != null){
		    	display.println("Camera sent a response to BootSwap.  None expected.");
		    	return false;
		    }

		    // No answer to the version query is taken as the camera rebooting.
		    if (false == sendCameraVersion()){
		    	break;
		    }
		    retry++;
		    display.println("Camera did not accept BootSwap command atempt " + retry +  " of 3.");
		}


		if (retry == 3)
			return false;

		// The wait below lasts rebootTime, 3000 ms; getVersion then adds its own retries.
		display.println("Sleeping 4.5 seconds waiting for camera reboot.");


		long startTime, endTime, currentTime;

		// wait for the camera to reboot
		//  don't just use Thread.sleep() so that the progress
		//  bar can continue to update during this time.

		startTime = System.currentTimeMillis();
		endTime = startTime + rebootTime;
		do {
			Thread.sleep(50);   //sleep in small intervals

			// ramp the progress bar from 25 to 95 during the reboot wait
			currentTime = System.currentTimeMillis();
			// Example: 1500 ms into the 3000 ms wait gives 1500*70/3000+25 = 60.
			long progress =  ((currentTime - startTime)*70)/rebootTime   +25;
			setProgress((int) progress );
			System.out.println((int) progress );
		} while( currentTime < endTime);

		return true;
	}

    /**
     * start the aux bus pass through engine of camera
     *
     * uses baud rate 19200
     * @return false on error
     * @throws InterruptedException
     */
	private boolean startPassThroughEngine() throws InterruptedException {
		link.setMessage(new PlusMessage());
		queue.clear();

		// Written little endian into the 6 byte message after the two leading bytes.
		final int BAUD_RATE = 19200; 
		display.println("starting PasssThroughEngine buadrate: " + BAUD_RATE);

		byte[] messageData = new byte[6];
		ByteBuffer mb = ByteBuffer.wrap(messageData);
		mb.order(ByteOrder.LITTLE_ENDIAN);

		mb.put(PlusConstants.MESS_TYPE_REQUEST);
		mb.put(PlusConstants.MESS_REQUEST_PASSTHROUGH);
		mb.putInt(BAUD_RATE);

		link.sendMessage(new PlusMessage(messageData));

		reply = queue.poll(250);

		// Reply types 6 and 8 both count as the engine starting.
		if (reply == null || (reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE && reply.type != 8 )) {
			display.println("Pass thorugh fails to start");
			return false;
		}

		display.println("Pass through starts.");
		return true;
	}


	

	private void stopPassThroughEngine(){

	display.println("Exit the pass through engine");
		try{
			// Baud rate 0 leaves the pass through engine.
			sendBaud(0);  // take us out of PTE
		}
		catch(InterruptedException ex){
			// eat it
			Thread.currentThread().interrupt();
			display.println("THREAD Interrupt during stopPassThroughEngine");
			Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
		}
	}


	private void sendBaud(int baudRate) throws InterruptedException {
		byte[] message;
		ByteBuffer mb;

		display.println("updating the Pass Through buad rate to " + baudRate);

		message = new byte[7];
		mb = ByteBuffer.wrap(message);
		mb.order(ByteOrder.LITTLE_ENDIAN);

		// 2 bytes, 1 byte and 4 bytes little endian fill the 7 byte message exactly.
		mb.putShort((short) 0x20);
		mb.put((byte) 0x00);
		mb.putInt(baudRate);

		// The listener is switched back to PLUS messages, so the reply is read as one of those.
		link.setMessage(new PlusMessage());
		queue.clear();

		link.sendMessage(new PlusMessage(message));

		reply = queue.poll(250);

		if (reply == null || reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
			display.println("PTE does not acknowledge -----------------------");
		} else {
			display.println("PTE acknowledges change of baud rate");
		}

	}


	private AuxBusMessage sendTimedAuxCommand(byte[] command, byte destination, int delay) throws InterruptedException {
		reply = null;
		AuxBusMessage message = new AuxBusMessage(command, destination);

		link.setMessage(new AuxBusMessage());
		// Cleared so an earlier stale reply cannot be taken as the answer to this command.
		queue.clear();

		link.sendMessage(message);

		// Null when nothing arrives within delay ms.
		reply = queue.poll(delay);
		return (AuxBusMessage) reply;
	}


	private AuxBusMessage sendAuxCommand(byte[] command, byte destination) throws InterruptedException {
		final int DEFAULT_TIMEOUT_PERIOD = 250;

		reply = sendTimedAuxCommand(command, destination, DEFAULT_TIMEOUT_PERIOD);
		return (AuxBusMessage) reply;
	}




    	private PlusVersion getVersion() throws InterruptedException {

		// try 5 times and give up if it fails,
		int retryCount = 0;
		while (retryCount < 5) {

			retryCount++;

			byte[] data = new byte[1];

			data[0] = AuxConstants.COMMAND_VERSION;

			reply = sendCameraMessage(data);

			if (reply  ==  null)	{
				display.println( "no valid message from version command. retry:" + retryCount + " of 5.");
				continue;
			}

			data = reply.getData();

			// The version is the 4 byte big endian value at offset 5, so at least 10 bytes are
			// needed.
			if (data.length >= 10) {
				return new PlusVersion(Unsigned.toIntBE(data, 5, 4));
			}
			else {
				display.println( "Reply to version command was not version. retry:" + retryCount + " of 5.");
			}
		}

		// Version 0 means the camera never answered with a version.
		return new PlusVersion(0);
	}


    private String getDriveStatus() throws InterruptedException {
        byte[] data = new byte[1];

        data[0] = AuxConstants.COMMAND_CAMERA_USB;

        // The one byte 0xf6 without an on or off argument asks for the drive state.
        reply = sendTimedAuxCommand(data, AuxConstants.ADDRESS_SSA_CAMERA, 500);

        if (reply == null)
            return "No Response";

        // Parameter 0 is the state: 0 off, 1 active, anything else is shown as is.
        byte status = reply.getParameters()[0];

        if (status == 0)
           return("Turned Off");

        if (status == 1)
            return("Active");

        return  "unrecognized response: " + status;
    }


}  // end of class
