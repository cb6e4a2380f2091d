package cfm.message;

import cfm.constant.AuxConstants;

public class AuxBusMessage extends Message {

	public AuxBusMessage(){
		// Leaves the message empty and invalid so that received data can be appended and parsed.
		parser = AuxBusMessageParser.INSTANCE;
	}
	
	public AuxBusMessage(byte[] src) {
		this(src, 0, src.length);
	}

	/** build a Message and get it ready for transmission */
	public AuxBusMessage(byte[] src, int offset, int length) {
		// The motor controller is the default destination, the same as Message's default.
		this(src, offset, length, AuxConstants.ADDRESS_MC);
	}
	
	public AuxBusMessage(byte[] src, int destination){
		this(src, 0, src.length, destination);
	}
	
	public AuxBusMessage(byte[] src, int offset, int length, int destination){
		super(src, offset, length);
		parser = AuxBusMessageParser.INSTANCE;
		this.destination = destination;
		// build must run before parse, since parse reads data, which build fills from rawData.
		build(); // creates this.data from this.rawData
		parse(); // create all of parameters parsed from this.data.
		if (!isValid)
			throw new IllegalArgumentException(
				"Message construction failed." + error);
	}

	@Override
	public Message getNewMessage() {
		return new AuxBusMessage();
	}

}
