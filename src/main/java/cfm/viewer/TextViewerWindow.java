package cfm.viewer;

import cfm.MasterTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

import javax.swing.JTextArea;

public class TextViewerWindow extends TextViewer
{
    /**
     * SimpleDateFormat is not thread-safe, so each window has its own, used only under the
     * window's lock.
     */
    private final SimpleDateFormat displayTime = new SimpleDateFormat("HH:mm:ss.SSS");

    private JTextArea display = null;

    private int maxSize = 120000;

    private boolean startingFreshLine = true;

    public boolean showTime = true;

    private String threadDateString = null;
    
    public TextViewerWindow(JTextArea area)
    {
        display = area;
    }

    public TextViewerWindow(JTextArea area, int size)
    {
        this(area);
        maxSize = size;
    }

    public void setJTextArea(JTextArea area)
    {
        display = area;
    }

    public void setMaxSize(int size)
    {
        if (size >= 0)
            maxSize = size;
    }

    @Override
    public synchronized void println(String string, Date date)
    {
        // A "._" marker means the caller supplied the time, while the overloads without a date use
        // " _" with the current time.
        threadDateString = displayTime.format(date)+"._";
        printlnInner(string);
    }

    @Override
    public synchronized void print(String string, Date date)
    {
        threadDateString = displayTime.format(date)+"._";
        printInner(string);
    }

    @Override
    public synchronized void println(String string)
    {
        threadDateString = displayTime.format(new Date())+" _";
        printlnInner(string);
    }

    @Override
    public synchronized void print(String string)
    {
        threadDateString = displayTime.format(new Date())+" _";
        printInner(string);
    }

    private void printlnInner(final String string)
    {
        if (paused)
            return;
        if (string == null)
            printInner("\n");
        else
            printInner(string + "\n");
        // Set after the newline is written, so the next print starts with a time prefix.
        startingFreshLine = true;
    }

    private synchronized void printInner(final String string)
    {
        String dateString = "";

        if (display == null)
            return;

        if (string == null)
            return;

        if (paused)
            return;

        // Only the first fragment of a line gets the prefix, so several print calls build one
        // stamped line.
        if (startingFreshLine == true)
        {
            startingFreshLine = false;
            if (showTime == true)
                dateString = threadDateString + nanoTime()+" _ ";
        }

        display.append(dateString + string);

        // once the text reaches the limit, keep only its newer half
        int size = display.getText().length();
        // At the limit the text is cut to its newer half. For example, 120000 characters keep the
        // last 60000. A maxSize of 0 turns trimming off.
        if ((maxSize > 0) && (size >= maxSize))
        {
            int newSize = size / 2;
            int offset = size - newSize;
            try
            {
                // The cut falls at a character offset, not a line break, so the first kept line
                // may be partial.
                display.setText(display.getText(offset, newSize));
            }
            catch (Exception e)
            {}
        }

        // Moving the caret to the end keeps the area scrolled to the newest output.
        display.setCaretPosition(display.getDocument().getLength());
    }

    private String nanoTime()
    {
        // Time since MasterTask's start time, split into seconds, milliseconds and microseconds.
        // For example, 2003004005 ns gives "002.003.004".
        long currentTime = System.nanoTime() - MasterTask.getStartTime();

        long second = currentTime/1000000000;
        currentTime = currentTime - (second * 1000000000);

        long millisecond = currentTime/1000000;
        currentTime = currentTime - (millisecond * 1000000);

        long microsecond = currentTime/1000;
        
        Formatter f = new Formatter();
        f.format("%03d.%03d.%03d", second, millisecond, microsecond);

        return f.toString();
    }
    
    private String fixedDigit(int value, int places)
    {
        if (value < 0)
        {
            value *= -1;
        }
        
        if (places == 0)
            return "";
        
        return null;
    }
}
