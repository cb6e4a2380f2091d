/*
 * Shows the device list in a window: receiveEvent empties a styled text pane and refills it from
 * DeviceController's current device list, each name in bold blue followed by its description and
 * any nonzero app and boot versions in the default style. Every document edit is posted with
 * SwingUtilities.invokeLater, so the clear and the appends run in posting order on the event
 * thread even when receiveEvent is called from another thread. Each appended string is also echoed
 * to standard output.
 */
package cfm;

import cfm.device.AbstractDevice;
import cfm.device.Device;
import cfm.device.Version;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

public class DeviceDisplay extends JFrame {

    public static final String newLine = System.getProperty("line.separator");
    final StyledDocument doc;
    private final Style black;
    private final Style green;
    private final Style red;
    private final Style blue;
    private final RTFEditorKit editor = new RTFEditorKit();
    DeviceController dc;
    private JScrollPane jScrollPane1;
    private JTextPane outputTP;
    public JLabel titleLabel;

    public DeviceDisplay() {
        super();
        
        initComponents();

        // sets JFrame center of screen, with the size pack() gave it.
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // E.g. a 1920 by 1080 screen and a 600 by 300 frame put the top-left corner at (660, 390).
        setLocation((screenDim.width / 2) - getSize().width / 2,
                (screenDim.height / 2) - getSize().height / 2);

        // The kit is installed before doc is read because setEditorKit gives the pane a new
        // document from that kit.
        outputTP.setEditorKit(editor);
        doc = outputTP.getStyledDocument();

        // The default style of the shared context; the colored styles below are added to doc with
        // it as parent, so they keep its font and change only color and weight.
        black = StyleContext.getDefaultStyleContext().getStyle(
                StyleContext.DEFAULT_STYLE);

        red = doc.addStyle("red", black);
        StyleConstants.setForeground(red, Color.RED);

        green = doc.addStyle("green", black);
        StyleConstants.setForeground(green, Color.GREEN);
        StyleConstants.setBold(green, true);

        blue = doc.addStyle("blue", black);
        StyleConstants.setForeground(blue, Color.BLUE);
        StyleConstants.setBold(blue, true);
    }

    /**
     * Each entry must be an AbstractDevice for the cast. A version whose asInt is zero is treated
     * as absent: with a nonzero app version and a zero boot version, only the App version part is
     * written.
     */
    public void receiveEvent() {

        clearDocument();
        
        List<Device> list = DeviceController.INSTANCE.getDeviceList();
        
        for (Device d : list) {
            
            AbstractDevice ad = (AbstractDevice)d;
            StringBuilder sb = new StringBuilder();
            
            // Device name in blue, details and versions in black.
            appendString(d.getName() + "  ", blue);

            sb.append(d.toString()).append(newLine);
            
            Version version = ad.appVersion;
            if(version.asInt() != 0) { 
               sb.append("App version = ").append(version).append("  "); 
            }
            
            version = ad.bootVersion;
            if (version.asInt() != 0) {
                sb.append("Boot Version = ").append(version);
            }
            // Two line breaks after each device leave a blank line between entries.
            appendString(sb.toString() + newLine + newLine, black);
        }
    }

    /**
     * Posted rather than run directly, so it queues ahead of the appends that receiveEvent posts
     * next and cannot remove them.
     */
    private void clearDocument() {
        System.out.println("clearing document display");

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    doc.remove(0, doc.getLength());
                } catch (BadLocationException ex) {
                    Logger.getLogger(cfm.DeviceDisplay.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * The insert offset is the document length when the job runs, so text appears in posting
     * order.
     */
    private void appendString(final String s, final Style style) {
        System.out.print(s);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    doc.insertString(doc.getLength(), s, style);
                } catch (BadLocationException ex) {
                    Logger.getLogger(cfm.DeviceDisplay.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Lays out the label and scrolling text pane with a GroupLayout; the scroll pane has a fixed
     * preferred height of 190, closing disposes the window, and pack() gives the size the
     * constructor centers.
     */
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        outputTP = new javax.swing.JTextPane();
        titleLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane1.setName("jScrollPane1"); // NOI18N
        
   
        outputTP.setName("outputTP"); // NOI18N
        jScrollPane1.setViewportView(outputTP);

        titleLabel.setText("List of Devices");
        titleLabel.setName("titleLabel"); // NOI18N

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(290, Short.MAX_VALUE)
                .add(titleLabel)
                .add(174, 174, 174))
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(37, 37, 37)
                .add(titleLabel)
                .add(18, 18, 18)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 190, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(39, Short.MAX_VALUE))
        );

        pack();
    }
}
