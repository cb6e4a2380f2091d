package cfm.viewer;

import java.util.Date;

/**
 * Discards all output, so it can stand in wherever a viewer is required but nothing should be
 * shown.
 */
public class NullViewer extends TextViewer
{
    public void println(String s) { }

    public void print(String s) { }

    public void println(String string, Date date) { }

    public void print(String string, Date date) { }

}
