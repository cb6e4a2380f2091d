package cfm.message;

import java.util.Arrays;

public enum Rs232MessageParser implements MessageParser {
	INSTANCE;
	//by default, we simply send what ever packet we are built with
	
	public Boolean validate(Message message) {
		parse(message);
		return message.isValid;
	}

	public void parse(Message message) {
		// Any non-empty data counts as valid, and error is never updated.
		message.length = message.data.length;
		if (message.length == 0)
			message.isValid = false; 
		else
			message.isValid = true;
	}

	public void assemble(Message message) {
		// No framing is added: the assembled data is a copy of the raw bytes.
		message.data = Arrays.copyOf(message.rawData, message.rawData.length);
	}
}
