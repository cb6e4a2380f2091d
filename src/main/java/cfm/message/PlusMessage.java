/*
 * Message framed by its own PlusMessageParser: the payload constructors wrap rawData in a length
 * and CRC, then re-parse it.
 */
package cfm.message;

public final class PlusMessage extends Message {
	public PlusMessage(){
		super();
		this.parser = new PlusMessageParser();
	}
	
	public PlusMessage(byte[] src) {
		this(src, 0, src.length);
	}
	
	/** build a PlusMessage and get it ready for transmission */
	public PlusMessage(byte[] src, int offset, int length) {
		super(src, offset, length);
		this.parser = new PlusMessageParser();
		// build must run before parse, because parse reads data, which assemble fills from
		// rawData.
		build();
		parse();
		if (!isValid)
			throw new IllegalArgumentException(
				"Overridden function, Message.build(), didn't make a valid message. "
				+ this.error);
	}
	
	@Override
	public PlusMessage getNewMessage(){
		return new PlusMessage();
	}
}
