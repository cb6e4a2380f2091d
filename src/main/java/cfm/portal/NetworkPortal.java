/*
 * SocketAddress portal of type NETWORK_PORT whose getName returns toString, the type followed by
 * the stored name.
 */
package cfm.portal;

import java.net.SocketAddress;

public class NetworkPortal extends AbstractPortal<SocketAddress> {

    NetworkPortal(SocketAddress port, String name) {
        super(port, name);
    }

    @Override
    public String getName() {
        return toString();
    }

    @Override
    public PortalType getType() {
        return PortalType.NETWORK_PORT;
    }
}
