/*
 * Integer-addressed HC_PTE portal whose getName returns toString, that is, the type joined to the
 * stored name.
 */
package cfm.portal;

public class HcPortal extends AbstractPortal<Integer> {

    HcPortal(Integer port, String name) {
        super(port, name);
    }

    @Override
    public String getName() {
        return toString();
    }

    @Override
    public PortalType getType() {
        return PortalType.HC_PTE;
    }
}
