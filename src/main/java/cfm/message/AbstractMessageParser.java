/*
 * Adds no members, so concrete subclasses must implement every MessageParser method themselves.
 */
package cfm.message;

public abstract class AbstractMessageParser implements MessageParser {
}
