package cfm.portal;

import java.util.EventListener;

/**
 * LinkListener is a tagging interface for the various sorts of Link listeners.
 * Listeners are registered by their sub interface type in the link's
 * listenerList.
 */
public interface LinkListener extends EventListener {
}
