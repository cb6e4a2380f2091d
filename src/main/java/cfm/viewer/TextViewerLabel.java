package cfm.viewer;

import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class TextViewerLabel extends TextViewer
{
    private JLabel display = null;

    private int maxSize = 80;

    /**
     * When true, the next print replaces the label text instead of appending to it, so the label
     * shows one line at a time.
     */
    private Boolean startNewLine = false; // set true to indicate to the first printed portion of the next line

    public TextViewerLabel(JLabel label)
    {
        display = label;
    }

    public TextViewerLabel(JLabel label, int size)
    {
        this(label);
        maxSize = size;
    }

    public void setJLabel(JLabel label)
    {
        display = label;
    }

    /**
     * Negative sizes are ignored. Zero makes every update show an empty label.
     */
    public void setMaxSize(int size)
    {
        if (size >= 0) maxSize = size;
    }


    public void println(String string)
    {
        if (paused)
            return;
        print(string);
        startNewLine = true;
    }

    public void print(final String string)
    {
        if (paused)
            return;
        final boolean newLine = startNewLine;
        startNewLine = false;

        if (display == null)
            return;

        // The label is only read and changed on the Swing event thread, in the order of the
        // prints, so each update appends to the text the one before it set.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // A label left empty or unset counts as an empty string, so the first print never
                // appends to null.
                String s = display.getText();
                if (newLine || (s == null))
                    s = "";
                if (string != null)
                    s += string;

                int length = s.length();
                // Keeps the newest maxSize characters. For example, 100 characters with maxSize 80
                // keeps characters 20 to 99.
                if (length > maxSize)
                {
                    s = s.substring(length - maxSize, length);
                }
                display.setText(s);
            }
        });
    }

    /**
     * The date is ignored; labels never show timestamps.
     */
    public void println(String string, Date date)
    {
        println(string);
    }

    public void print(String string, Date date)
    {
        print(string);
    }

}
