/*
 * Contract for a view exposing a progress bar and two text viewers while listening for property
 * changes.
 */
package cfm;

import cfm.viewer.TextViewer;

import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

public interface GuiElements extends PropertyChangeListener {
    public JProgressBar getProgressBar();
    public TextViewer getLinkDisplay();
    public TextViewer getDisplay();
}
