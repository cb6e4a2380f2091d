/*
 * Contract for an addressable endpoint: a port value of type P, a name and a PortalType.
 */
package cfm.portal;

public interface Portal<P> {

    @Override
    String toString();

    public String getName();

    public PortalType getType();

    public P getPortal();

    public static enum PortalType {

        SERIAL_PORT,
        NETWORK_PORT,
        USB_PORT,
        HC_PTE
    };
}
