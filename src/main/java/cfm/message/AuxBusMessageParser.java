package cfm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import util.Unsigned;

public enum AuxBusMessageParser implements MessageParser{
	INSTANCE;
	
	public static final int MIN_INTERNAL_LENGTH = 3;
	public static final int MAX_INTERNAL_LENGTH = 13;
	public static final int MAX_BUFFER_SIZE 	= 16;
	
	/** @param message a message including the message byte, the internal length byte,
	 * the source device byte, the destination device byte, and the checksum byte.
	 * 
	 * Packet layout is 0x3b xx rr ss ... dd where dd is the checksum and 
	 * xx is the internal length.
	 */
	public Boolean validate(Message message) {
		parse(message);
		return message.isValid;
	}
	
	public void parse(Message message) {
		// check to see if adequate data is available
		message.isValid = false;
		int dataCount = (message.data == null) ? 0 : message.data.length;
		if (dataCount < 2) {
			message.error = Message.INSUFFICIENT_DATA;
			return;
		}
		// check that internal length is valid
		int internalLength = message.data[1];
		// The internal length counts source, destination and payload bytes; message byte, length
		// byte and checksum add 3 more.
		if (internalLength < MIN_INTERNAL_LENGTH || internalLength > MAX_INTERNAL_LENGTH) {
			message.error = Message.INVALID_INTERNAL_LENGTH;
			message.length = internalLength;
			return;
		}
		// we know the length, check that we have enough data
		if (dataCount < internalLength + 3) {
			message.error = Message.INSUFFICIENT_DATA;
			return;
		}
		// check that buffer does not exceed stated length
		if (dataCount > internalLength + 3) {
			message.error = Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH;
			return;
		}
		// check that there shouldn't be an even longer packet
		if (dataCount > AuxBusMessageParser.MAX_BUFFER_SIZE) {
			message.error = Message.TOO_MUCH_DATA;
			return;
		}
		// The checksum covers the length byte through the checksum byte itself, so a correct
		// packet sums to zero modulo 256.
		if (computeCheckSum(message.data, 1, dataCount) != 0){
			message.error = Message.INVALID_CRC;
			return;
		}
		
		// excellent, we have a packet, fill out the message fields
		message.length = dataCount;
		// The type is the first byte after the destination, at index 4, and params run from there
		// up to the checksum.
		message.type = message.data[4];
		message.checksum = message.data[dataCount - 1];
		message.params = Arrays.copyOfRange(message.data, 5, dataCount - 1);
		message.isValid = true;
		message.error = Message.NO_ERROR;
	}

	@Override
	public void assemble(Message message) {
		// Example: a 2-byte payload gives 7 bytes, with internal length 4.
		int length = message.rawData.length + 5;
		message.data = new byte[length];
		ByteBuffer bb = ByteBuffer.wrap(message.data);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put((byte)AuxBusMessageParser.MESSAGE_BYTE);
		// internal length excludes the message byte, the length byte itself and the checksum
		bb.put((byte)(length - 3));
		bb.put((byte)message.source);
		bb.put((byte)message.destination);
		bb.put(message.rawData);
		// The checksum slot still holds 0 at this point, so it does not count in the sum.
		bb.put(computeCheckSum(message.data, 1, length));
	}
	
	private byte computeCheckSum(byte[] data, int offset, int last){
		if (last <= offset)
			throw new IllegalStateException("last is less than offset");
		
		
		int result = 0;
		for (int i = offset; i < last; i++){
			result += Unsigned.toInt(data[i]);
		}
		// Negates the sum modulo 256; for example, a sum of 0x105 yields 0xFB.
		result = (-result) & 0x0ff;
		return (byte)result;
	}
	
	static final int MESSAGE_BYTE = 0x3b;
}
