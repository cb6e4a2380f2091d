package cfm.message;

import cfm.constant.AuxConstants;

import java.util.Arrays;

import util.ErrorCode;
import util.Hex;

public abstract class Message {
	MessageParser parser;
	
	//Insufficient data error takes precedence over other types of errors.
	//That is, if we receive two packets that appear to be valid, and if
	//The combined byte stream results in insufficient data, the Message object
	//error should read insufficient data.
	public static final String INSUFFICIENT_DATA = "Packet has insufficient data";
	/**
	 * These error texts give the limits of PlusMessageParser, while AuxBus uses them for its own
	 * limits too.
	 */
	public static final String INVALID_INTERNAL_LENGTH = "Packet's internal length <5 or > 5005";
	public static final String PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH = "Packet size exceeds its internal length";
	public static final String TOO_MUCH_DATA = "Packet size exceeds 5010 bytes";
	public static final String INVALID_CRC = "Packet has invalid CRC";
	public static final String NO_ERROR = null; //no error

	/**
	 * Gaps longer than this many milliseconds between appends throw away the partial data in
	 * appendData.
	 */
	private int dataTimeout = 200;//if we receive new data after milliseconds since the last
				   //data we received, this is a new message. Handling is context-specific.
	
	byte[] rawData = null; //the raw data that this Packet embodies
	byte[] data = null; //assembled data from the raw data
	public byte[] oldData = null; //The last data that this Packet embodies
							 //Default value is null;
	public byte[] params; //parameters of this packet, assuming we've received a valid response.
	                      //Default value is null
	public int length; //length of the packet
	
	public int source = AuxConstants.ADDRESS_HC;
	public int destination = AuxConstants.ADDRESS_MC;
	public int type; //if command is parsable, it's here.
	public int checksum; //gets a value at parse time
	public long time = 0; //time this packet was started (creation or first data arrived)
	public String error;//contains one of the error messages above, or null
	public boolean isValid = false; //set to true at parse time.
	public abstract Message getNewMessage();
	
	public Message setDestination(int dest){
		destination = dest;
		return this;
	}
	
	public Message setSource(int src){
		source = src;
		return this;
	}
	
	/** Empty message */
	Message() {
		this.time = System.currentTimeMillis();
		this.data = new byte[0];
		this.rawData = new byte[0];
		this.isValid = false;
		this.error = Message.INSUFFICIENT_DATA;
		// Defaults to the RS-232 parser; subclasses replace it after super().
		this.parser = Rs232MessageParser.INSTANCE;
	}
	
	/** build a Message and get it ready for parsing */
	Message(byte[] src, int offset, int length) {
		this();
		// A null source leaves rawData empty. Otherwise offset and length must lie within src.
		if (src != null)
			rawData = Arrays.copyOfRange(src, offset, offset + length);
	}

	
	void build(){
		parser.assemble(this);
	}
	
	void parse(){
		parser.parse(this);
	}
	
	/** @return the assembled data that Packet object embodies. */
	public byte[] getData() {
		return data;
	}

	/** Appends received data and parses the result.
	 * @return the error code of the message after appending the data
	 * */
	public ErrorCode appendData(byte[] newData) {
		long currentTime = System.currentTimeMillis();
		if (isValid) {
			throw new IllegalStateException("adding data to a valid message");
		}

		if (newData == null) {
			throw new NullPointerException("do not append null");
		}
		if (newData.length == 0) {
			return ErrorCode.getErrorFromString(error);
		}

		// Starts a new packet when the time gap has passed or when the last error was something
		// other than incomplete data, keeping the previous bytes in oldData.
		if ((currentTime - time) > dataTimeout 
				|| (error != null && !error.equals(Message.INSUFFICIENT_DATA))) {
			oldData = data;
			error = null;
			data = null;
		}
		
		time = currentTime;
		if (data == null) {
			// Keeps the caller's array by reference instead of copying it.
			data = newData;
		} else if (data.length == 0) {
			data = newData;
		} else {
			int oldLength = data.length;
			data = Arrays.copyOf(data, oldLength + newData.length);
			System.arraycopy(newData, 0, data, oldLength, newData.length);
		}
		// Parsing always runs on the whole accumulated buffer, so a packet split across several
		// appends still assembles.
		parse();//received data is already assembled, no need to call build	
		return ErrorCode.getErrorFromString(error);
	}
	
	/** @return the parameters that this Packet embodies, or null if we're invalid.
	 * */
	public byte[] getParameters() {
		return isValid ? params : null;
	}

	public Message getCopy() {
		Message result = getNewMessage();
		// getNewMessage supplies the parser, which is why the parser is not copied here.
		result.data = Arrays.copyOf(data, data.length);
		result.rawData = Arrays.copyOf(rawData, rawData.length);
		
		if (oldData != null) {
			result.oldData = Arrays.copyOf(oldData, oldData.length);
		}
		if (params != null) {
			result.params = Arrays.copyOf(params, params.length);
		}
		
		result.length = length;
		result.source = source;
		result.destination = destination;

		result.type = type;
		result.checksum = checksum;
		result.time = time;
		result.error = error;
		result.isValid = isValid;
		result.dataTimeout = dataTimeout;
		return result;
	}

	/**
	 * This overloads equals rather than overriding equals(Object), so collections never call it.
	 */
	public boolean equals(Message message) {
		if (message == null) return false;
		byte[] data2 = message.getData();
		if (data2 == null) return false;

		return Arrays.equals(data, data2);
	}

	@Override
	public String toString() {
		if (data == null || data.length == 0) {
			return "<empty message>";
		}
		return Hex.toHexString(data);
	}

	public String toString(int maxLength) {
		String current = toString();
		if (current.length() < maxLength) {
			return current;
		}
		// Returns at most maxLength - 1 characters when truncating.
		return current.substring(0, maxLength - 1);
	}

	
}
