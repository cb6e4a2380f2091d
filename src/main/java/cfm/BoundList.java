/*
 * Keeps a list that calls the display's receiveEvent after each add, remove of an element and
 * clear, so the display learns of the change; the call comes even when remove finds nothing or
 * clear empties an empty list.
 */
package cfm;

import java.util.ArrayList;

/**
 * A list that tells the device display each time its content changes.
 */
@SuppressWarnings("serial")
public class BoundList<E> extends ArrayList<E> {

    private final DeviceDisplay display;

    public BoundList(DeviceDisplay display) {
        this.display = display;
    }

    @Override
    public boolean add(E element) {
        boolean result = super.add(element);
        display.receiveEvent();
        return result;
    }

    @Override
    public boolean remove(Object element) {
        boolean result = super.remove(element);
        display.receiveEvent();
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        display.receiveEvent();
    }
}
