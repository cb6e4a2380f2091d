package cfm.viewer;

import java.util.Date;

public interface TextViewerInterface
{
    /**
     * Levels run from 1 to 5, and a higher number means more detail.
     */
    public final static int DEBUG_NONE = 1;

    public final static int DEBUG_LOW = 2;

    public final static int DEBUG_MEDIUM = 3;

    public final static int DEBUG_HIGH = 4;

    public final static int DEBUG_EVERYTHING = 5;

    /**
     * A bare line feed is used regardless of the platform's line separator.
     */
    public final static String newLine = "\n";

    public boolean isPaused();

    public void pause();

    public void resume();

    public void print(String string);

    public void print(String string, Date date);

    public void println(String string);

    public void println(String string, Date date);

}
