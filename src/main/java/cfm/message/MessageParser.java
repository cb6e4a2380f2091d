package cfm.message;

public interface MessageParser {
	/**@throws NullPointerException if message is null */
	public Boolean validate(Message message);
	
	public void parse(Message message);
	
	public void assemble(Message message);
}
