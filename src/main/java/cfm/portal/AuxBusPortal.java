/*
 * Portal addressed by an Integer aux bus address, reported with the HC_PTE portal type.
 */
package cfm.portal;

public class AuxBusPortal extends AbstractPortal<Integer> {

    public AuxBusPortal(Integer port, String name) {
        super(port, name);
    }

    @Override
    public PortalType getType() {
        return PortalType.HC_PTE;
    }
}
