package cfm.device;

import cfm.constant.PlusConstants;
import cfm.device.task.CollectionTask;
import cfm.device.task.CorePlusTask;
import cfm.device.task.DeviceTask;
import cfm.device.task.MessageQueue;
import cfm.device.task.ProgramPlusTask;
import cfm.device.task.ReadPlusTask;
import cfm.memory.MemoryLayout;
import cfm.memory.PlusEepromLayout;
import cfm.memory.PlusExternalLayout;
import cfm.memory.PlusInternalLayout;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.portal.Link;
import cfm.portal.Portal;
import cfm.viewer.NullViewer;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Device reached over a Link using PlusMessage framing. It allows one DeviceTask at a time and
 * uses three memory layouts: internal, external and EEPROM.
 */
public class PlusDevice extends AbstractDevice{

	static final int INPUT_BUFFER_SIZE = 4096;
	final TextViewer linkDisplay;
	DeviceTask task;
	long lastLinkDataTime = 0;
	Boolean messageWaiting = false;
	public volatile boolean supportsSerialization = false;


	public PlusDevice(Link link, Portal<?> portal) {
		super(link, portal);
		linkDisplay = new NullViewer();
		this.link.setMessage(new PlusMessage());
		request = new PlusMessage();
		reply = new PlusMessage();
		layout = new MemoryLayout[3];
		layout[0] = new PlusInternalLayout();
		layout[1] = new PlusExternalLayout();
		layout[2] = new PlusEepromLayout();
		this.bootVersion = new PlusVersion(0);
	}

	@Override
	public void release() {
		// Requests cancellation without interrupting; get() then ends with the cancellation at
		// once, and the link is released under the task.
		if(task != null && task.isDone() == false) {
			task.cancel(false);
			try {
				task.get();
			} catch (InterruptedException ex) {
				Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
			} catch (ExecutionException ex) {
				Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
			} catch (CancellationException ex) {
				// the task was cancelled just above
			}
		}
		if ((error = link.releaseLink()) != null)
			display.println("Error Closing Link Portal" + error);
	}



	@Override
	public DeviceTask loadPackage(File file) {
		// Only one task at a time; a second request is dropped and the caller gets null.
		if (task != null && task.isDone() == false) {
			display.println("task already in progress. load package ignored");
			return null;
		}
		task = new ProgramPlusTask(this, file);
		task.execute();
		return task;
	}

	/**
	 * Starts the given collectionTask if the device can accept it.
	 *
	 * @param collectionTask
	 * @return false if the collectionTask could not be initiated due
	 * to an empty collection or a task already in progress.
	 */
	@Override
	public Boolean startCollectionTask(CollectionTask collectionTask) {
		// Returns false for an empty collection or while another task is still running; the task
		// is not started in either case.
		if(canAcceptCollectionTask(collectionTask.getLength())) {
			collectionTask.execute();
			return true;
		} else
			return false;
	}

	private boolean canAcceptCollectionTask(int collectionFileSize) {
		if (collectionFileSize == 0) {
			display.println("collection is empty.  Collection Task aborted");
			return false;
		}

		if (task != null && task.isDone() == false) {
			display.println("task already in progress. load collection ignored");
			return false;
		}
		return true;
	}
	/**
	 * Runs a ReadPlusTask and waits for its result.
	 * 
	 * @return the bytes read, or null on error, timeout or when a task is already in progress
	 */
	@Override
	public byte[] read(int startAddress, int bytesToRead) {
		byte[] retValue = null;
		if (task != null && task.isDone() == false) {
			display.println("task already in progress. read operation returns null");
			return null;
		}
		
		task = new ReadPlusTask(this, startAddress, bytesToRead);
		task.execute();
		try {
			// The timeout grows with the length. Example: 32 bytes gives 32/10 + 3000 = 3003 ms.
			retValue = (byte[]) task.get(bytesToRead/10 + 3000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ExecutionException ex) {
			display.println("PlusDevice.read() terminated by exception. StartAddress: " + 
				startAddress + " length: " + bytesToRead);
			Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
		} catch (TimeoutException ex) {
			display.println("A read Operation timed out.  Device: " + this + 
				" StartAddress: " + startAddress + " length: " + bytesToRead);
			Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		// After a failure or timeout, waits until the task has fully finished. This stops the next
		// call from reusing the link while the old task still holds it.
		if(retValue == null) //no result: wait until the task has finished
			while(!task.isFinished())
				try {
					Thread.sleep(30);
				} catch (InterruptedException ex) {
					Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
				}

		return retValue;
	}

	@Override
	public byte[] readAppInfo() {
		return read(0x8000, 32);
	}

	/**
	 * Creates, runs and waits for a CorePlusTask.
	 * The link is locked while the task runs and released afterwards.
	 *
	 * @param startAddress
	 * @param length
	 * @return the core block, or null if an error / exception occured
	 */
	@Override
	public byte[] readCore(int startAddress, int length) {
		byte[] retValue = null;

		CorePlusTask coreTask = new CorePlusTask(this, startAddress, length);
		// Locks the link for the whole core read; the finally block always unlocks it and releases
		// the link, whether the read succeeded or failed.
		link.setAcquireLock(true);
		coreTask.execute();
		try {
			// Allows one millisecond per byte plus 10 seconds.
			retValue = (byte[]) coreTask.get(
					length + 10000,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ExecutionException ex) {
			display.println("PlusDevice.readCore() terminated by exception. StartAddress: " + 
				startAddress + " length: " + length);
			Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
		} catch (TimeoutException ex) {
			display.println("A CorePlusTask  timed out.  Device: " + this +
				" StartAddress: " + startAddress + " length: " + length + "\n" +
				"Cancelling background CoreTask");
			coreTask.cancel(false);
			Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
		} finally {//don't forget to re-allow disconnection
			link.setAcquireLock(false);
			link.releaseLink();
		}

		return retValue;
	}

	@Override
	public boolean executeCode(int address, byte bootStatus) {
		//send the execute remote code command, remote address and boot status
		byte[] message;
		ByteBuffer mb;
		try {
			acquire();
		} catch (IOException ex) { return false; }
		display.println("telling bootloader to execute remote code.");
		// Frame bytes: 2, 7, a little-endian address and the boot status, 7 bytes in all; the
		// buffer's last 3 bytes are never sent.
		message = new byte[10];
		mb = ByteBuffer.wrap(message);
		mb.order(ByteOrder.LITTLE_ENDIAN);
		mb.put(PlusConstants.MESS_TYPE_REQUEST);
		mb.put(PlusConstants.MESS_REQUEST_EXECUTE);
		mb.putInt(address);
		mb.put(bootStatus);
		request = new PlusMessage(message,0,7);
		link.sendMessage(request);

		//wait 1/5 second for bootloader to catch state
		try {
			// The bootloader gets this pause before release() closes the link; the finally block
			// releases it even when interrupted.
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		} finally {
			release();
		}

		return true;
	}


	@Override
	public void setProgrammer(Programmer programmer) {
		this.programmer = programmer;
	}

	/**
	 * Resets the device.  Older boot loaders are told to execute code
	 * at address 0; newer ones get a reset command, connecting the link
	 * first if needed and disconnecting it again afterwards.
	 */
	@Override
	public void reset(byte value) {
		// Boot versions below 2.0 have no reset command. Only NexStarPlusHC is then told to run
		// code at address 0; other devices get nothing.
		if(this.bootVersion.asInt() < 0x02000000) {
			if(this instanceof NexStarPlusHC)
				executeCode(0, (byte)0x00);
		} else {
			boolean requiresDisconnection;
			// Connects only when the link is not already open, so a link the caller opened stays
			// open.
			if (link.isConnected())
				requiresDisconnection = false;
			else { //if we are not connected to PLUS
				requiresDisconnection = true;
				try {
					acquire();//  We need to be connected to send a reset to device
				} catch (IOException ex) {
					Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
					display.println("could not open Link to device to send reset");
					return;
				}
			}
			byte[] resetMessage = new byte[2];
			resetMessage[0] = PlusConstants.MESS_TYPE_RESET;
			resetMessage[1] = value;
			request = new PlusMessage(resetMessage);
			link.sendMessage(request);
			//TODO: look for "reset successful" message

			if (requiresDisconnection)
				release();
		}
	} //end of reset

	@Override
	public void setBootLoaderOptions() {
		PlusVersion serialMinumVersion = new PlusVersion(3,0,0);
		// Serialization needs a boot version strictly greater than 3.0.0; exactly 3.0.0 counts as
		// unsupported.
		if(!bootVersion.greaterThan(serialMinumVersion)) {
			display.println("Device does not support serialization");
			supportsSerialization = false;
		} else {
		
			Message response = new PlusMessage();
			MessageQueue queue = new MessageQueue();
			// The queue listens only for this exchange and is always removed in the finally block.
			// A reply of type 6 within 500 ms means serialization is enabled.
			link.addMessageListener(queue);

			try {
				display.print("Turning Serialization... ");
				byte[] message = new byte[8];
				message[0] = PlusConstants.MESS_TYPE_REQUEST;
				message[1] = PlusConstants.MESS_REQUEST_SERIALIZATION;
				message[2] = 1;
				// Only the first 3 bytes are sent: 2, 10, 1.
				request = new PlusMessage(message, 0, 3);
				this.link.sendMessage(request);
				response = queue.poll(500);

				//check response
				if(response == null || response.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
					supportsSerialization = false;
					display.println("OFF.");
				} else {
					supportsSerialization = true;
					display.println("ON.");
				}
			} catch (InterruptedException ex) {
				display.println("We were interrupted during waiting for Serialization response.");
				//to keep static checkers happy, interrupt our thread
				Thread.currentThread().interrupt();
			} finally {
				link.removeMessageListener(queue);
			}
		}
		return;
	} //end of setBootLoaderOptions()
	
}
