/*
 * Reads up to 4096 bytes from a device's memory in two exchanges over its link: a READ request
 * with address and length, which the device must echo back, then a REQUEST DATA message answered
 * by a DATA reply carrying the bytes. The task listens on the link for replies meanwhile, and each
 * failure after acquiring the device closes and releases the link and returns null.
 */
package cfm.device.task;

import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.message.PlusMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadPlusTask extends PlusTask<byte[], Integer> {
	private final int startAddress;

	private final int length;

	public ReadPlusTask(PlusDevice device, int startAddress, int length) {
		this.device = device;
		this.startAddress = startAddress;
		// The length must also fit the 2-byte field of the READ request; 0 is accepted.
		if (length < 0 || length > 4096) {
			throw new IllegalArgumentException("length = " + length);
		}
		this.length = length;
		this.display = device.getDisplay();
		this.link = device.getLink();
	}

	@Override
	protected byte[] doInBackground() {
		byte[] message = new byte[7];
		ByteBuffer mb = ByteBuffer.wrap(message);
		link.addMessageListener(this);

		try {
			device.acquire();
		} catch (IOException ex) {
			display.println("Error on opening a device ... trying to continue");
			Logger.getLogger(ReadPlusTask.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}

		// Send READ ADDRESS request.
		mb.order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian layout fills all 7 bytes: 1 type byte, 4-byte address, 2-byte length.
		mb.put(PlusConstants.MESS_TYPE_READ);
		mb.putInt(startAddress);
		mb.putShort((short) length);
		request = new PlusMessage(message);
		link.sendMessage(request);

		waitForReply(250, 3);

		if (reply == null) {
			return error("ReadPlusTask: No response to READ request.");
		}

		// The device must answer READ with a copy of the request itself.
		if (!reply.equals(request)) {
			return error("Invalid reply to READ request.");
		}

		// Send REQUEST DATA message.
		mb.clear();
		mb.put(PlusConstants.MESS_TYPE_REQUEST);
		mb.put(PlusConstants.MESS_REQUEST_DATA);

		// clear() only resets the position, so bytes 2 to 6 keep old values and only the first 2
		// bytes are sent.
		request = new PlusMessage(message, 0, 2);
		link.sendMessage(request);
		// The wait grows with size: for 4096 bytes it is 409 + 500 = 909.
		waitForReply((length / 10) + 500, 0);
		link.removeMessageListener(this);
		if (reply == null) {
			return error("ReadPlusTask:  No reply to REQUEST Data.");
		}

		if (reply.type != PlusConstants.MESS_TYPE_DATA) {
			return error("ReadPlusTask: Response to REQUEST Data not DATA.");
		}

		if (reply.length != (length + 5)) {
			return error("ReadPlusTask: Repsonse has invalid length.");
		}
		link.close();
		link.releaseLink();
		return reply.params;
	}

	private final byte[] error(String s) {
		link.close();
		link.releaseLink();
		display.println(s + "  StartAddress: " + startAddress);
		return null;
	}

	@Override
	public void finish() {
		link.removeMessageListener(this);
	}

}
