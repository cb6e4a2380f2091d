package cfm.portal;

/**
 * Listener for raw data arriving at a Link.
 */
public interface DataListener extends LinkListener {

    /**
     * Called when data arrives at the Link.
     *
     * @param data - array of bytes recieved from Link.
     */
    public void recieveLinkData(byte[] data);
}
