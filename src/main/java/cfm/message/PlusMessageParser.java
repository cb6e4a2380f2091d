package cfm.message;

import crc.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import util.Unsigned;

public final class PlusMessageParser implements MessageParser {
	public static final int MIN_PACKET_LENGTH = 5;
	public static final int MAX_INTERNAL_LENGTH = 5005;
	public static final int MAX_BUFFER_SIZE = 5010;

	private final Crc16 crc;
	
	public PlusMessageParser(){
		crc = new Crc16();
	}
	
	public void assemble(Message message) {
		message.data = build(message.rawData, 0, message.rawData.length);
	}
	
	/** @param src a byte array containing the data payload
	 * @param offset the start position of the payload
	 * @param payloadLength the length of the payload
	 * @return the packet: 2 length bytes, the payload and 2 CRC bytes */
	private byte[] build(byte[] src, int offset, int payloadLength){
		// Adds 2 length bytes and 2 CRC bytes; the stored length includes all of them.
		byte[] retValue = new byte[payloadLength + 4];
		ByteBuffer bb = ByteBuffer.wrap(retValue);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// length is 2 bytes of CRC + length itself
		
		bb.putShort((short)(payloadLength + 4));
		// payload is everything before the last 2 CRC bytes
		bb.put(src, offset, payloadLength);
		
		// The length is little-endian but the CRC is written big-endian, matching how parse reads
		// the checksum.
		bb.order(ByteOrder.BIG_ENDIAN);
		Crc16 myCrc = new Crc16();
		// The CRC covers the length bytes and the payload, ending just before the CRC field.
		bb.putShort(myCrc.computeCrc(retValue, 0, payloadLength + 2));
		return retValue;
	}
	
	/**@throws NullPointerException if message is null */
	public Boolean validate(Message message) {
		parse(message);
		return message.isValid;
	}
	
	public void parse(Message message){
		// check to see if adequate data is available
		message.isValid = false;
		int dataCount = (message.data == null) ? 0 : message.data.length;
		if (dataCount < 2) {
			message.error = Message.INSUFFICIENT_DATA;
			return;
		}
		// check that internal length is valid
		int internalLength = Unsigned.toInt(message.data[0]) + (256 * Unsigned.toInt(message.data[1]));
		if (internalLength < PlusMessageParser.MIN_PACKET_LENGTH || internalLength > PlusMessageParser.MAX_INTERNAL_LENGTH) {
			message.error = Message.INVALID_INTERNAL_LENGTH;
			message.length = internalLength;
			return;
		}
		// we know the length, check that we have enough data
		if (dataCount < internalLength) {
			message.error = Message.INSUFFICIENT_DATA;
			return;
		}
		// check that buffer does not exceed stated length
		if (dataCount > internalLength) {
			message.error = Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH;
			return;
		}
		// check that there shouldn't be an even longer packet
		if (dataCount > PlusMessageParser.MAX_BUFFER_SIZE) {
			message.error = Message.TOO_MUCH_DATA;
			return;
		}
		// check that the CRC is OK
		if (crc.computeCrc(message.data) != 0){
			message.error = Message.INVALID_CRC;
			return;
		}
		
		// excellent, we have a packet, fill out the message fields
		message.length = dataCount;
		message.type = message.data[2];
		message.checksum = Unsigned.toInt(message.data[dataCount - 1]) + (256 * Unsigned.toInt(message.data[dataCount - 2]));
		message.params = Arrays.copyOfRange(message.data, 3, dataCount - 2);
		// Rebuilds rawData from received bytes so that getCopy and reassembly produce the same
		// packet.
		message.rawData = Arrays.copyOfRange(message.data, 2, dataCount - 2);
		message.isValid = true;
		message.error = null;
	}
}
