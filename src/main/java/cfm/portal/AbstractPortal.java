/*
 * Base portal holding a fixed port value and a display name; subclasses supply getType, which
 * toString joins with the name.
 */
package cfm.portal;

public abstract class AbstractPortal<P> implements Portal<P> {

    protected final P port;
    private final String name;
    public boolean connected;
    public Link.Type type;

    public AbstractPortal(P portValue, String nameValue) {
        port = portValue;
        // A null name becomes "no name", so getName here never returns null.
        if (nameValue == null)
            name = "no name";
        else
            name = nameValue;
    }

    @Override
    public P getPortal() {
        return port;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getType() + " called " + name;
    }
}
