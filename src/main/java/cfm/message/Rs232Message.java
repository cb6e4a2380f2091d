/*
 * Message that sends its bytes unchanged; a one-byte message parses valid because its length is
 * nonzero.
 */
package cfm.message;

public class Rs232Message extends Message {
	public Rs232Message(byte data){
		parser = Rs232MessageParser.INSTANCE;
		this.rawData = new byte[]{data};
		build();
		parse();
	}
	
	public Rs232Message(){
		super();
		this.parser = Rs232MessageParser.INSTANCE;
	}
	
	@Override
	public Message getNewMessage() {
		return new Rs232Message();
	}
}
