package cfm.viewer;

/**
 * Base of the text views: holds the paused flag the views test before printing.
 */
public abstract class TextViewer implements TextViewerInterface
{
    /**
     * It is volatile, so a pause set from one thread is seen by the thread that prints.
     */
    protected volatile boolean paused = false;

    public boolean isPaused()
    {
        return paused;
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }
}
