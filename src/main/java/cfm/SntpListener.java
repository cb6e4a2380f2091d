/*
 * Callback interface receiving a time value as a boxed Double.
 */
package cfm;

public interface SntpListener {
    public void SntpEvent(Double time);
}
