package cfm.portal;

import cfm.message.Message;

/**
 * MessageListener is a Link listener that is notified of complete messages
 * comming in from the Link.
 */
public interface MessageListener extends LinkListener {

    /**
     * Receives a copy of each complete message, never the live buffer.
     */
    public void recieveLinkMessage(Message message);
}
