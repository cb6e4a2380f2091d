/*
 * Builds a modal about box that shows the program's title and version from the application's
 * resources, one row each, above a Close button.
 */
package cfm;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The about box: the program's title and version.
 */
@SuppressWarnings("serial")
public class CFMAboutBox extends JDialog {

    public CFMAboutBox(JFrame parent) {
        // Modal, so showing the box blocks its caller until Close hides it.
        super(parent, true);
        // The title and version come from the resources of CelestronFirmwareManager, not from
        // those of this dialog class.
        ResourceMap map = Application.getInstance().getContext().getResourceMap(CelestronFirmwareManager.class);
        setTitle("About " + map.getString("Application.title"));
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the same box can be shown again.
                setVisible(false);
            }
        });
        JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(map.getString("Application.title")));
        panel.add(new JLabel("Version " + map.getString("Application.version")));
        panel.add(close);
        setContentPane(panel);
        pack();
    }
}
