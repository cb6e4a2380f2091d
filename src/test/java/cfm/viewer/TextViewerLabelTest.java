/*
 * Checks that two prints made in one Swing event both reach the label, not just the last one.
 */
package cfm.viewer;

import static org.junit.Assert.assertEquals;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The label viewer that shows the newest printed line. */
public class TextViewerLabelTest {

    @Test
    public void printsMadeBeforeTheLabelIsUpdatedAllShow() throws Exception {
        final JLabel label = new JLabel("");
        final TextViewerLabel viewer = new TextViewerLabel(label);
        SwingUtilities.invokeAndWait(() -> {
            viewer.print("one ");
            viewer.print("two");
        });
        // An empty invokeAndWait runs after anything the viewer queued on the event thread, so the
        // label is read only once those updates are done.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("one two", label.getText());
    }
}
