package util;

import java.util.ArrayList;
import java.util.List;

/**
 * An error made of one or more messages. Not subclassed: DeviceTask.done() recognises an error
 * result by its exact class.
 */
public final class ErrorCode {

    /**
     * Messages keep the order they were added in, and toString joins them with "; ", so "a" then
     * "b" gives "a; b". An error with no messages gives "".
     */
    private final List<String> messages = new ArrayList<String>();

    public ErrorCode() {
    }

    public ErrorCode(String message) {
        add(message);
    }

    /**
     * @return null for a null string (Message.NO_ERROR), an ErrorCode holding it otherwise
     */
    public static ErrorCode getErrorFromString(String message) {
        return (message == null) ? null : new ErrorCode(message);
    }

    public void add(String message) {
        messages.add(message);
    }

    /** Adds the messages of another error; a null error adds nothing. */
    public void add(ErrorCode other) {
        if (other != null)
            messages.addAll(other.messages);
    }

    /**
     * The other error's messages come first, then the given message.
     */
    public void add(ErrorCode other, String message) {
        add(other);
        add(message);
    }

    @Override
    public String toString() {
        return String.join("; ", messages);
    }
}
