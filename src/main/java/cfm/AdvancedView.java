/*
 * A Swing window for working with a device over a serial link. Most buttons and menu items only
 * queue a GuiCommand through MasterTask.add. The camera pass-through, baud-rate and
 * real-time-clock controls build byte packets here and write them straight to serBufferedOut.
 * Messages go to outputTextArea, wrapped by display, and link traffic goes to inputTextArea,
 * wrapped by linkDisplay, which starts paused. Setting the clock needs a fixed order of calls:
 * getTimeB starts an SntpOp, whose SntpEvent callback stores timeOffset and enables setTimeB;
 * setTimeBMouseClicked then opens pass-through if needed, sends year, date and time packets with
 * pauses between them, and closes pass-through. passThroughEnabled is the shared state that
 * openPassThrough and closePassThrough set and that the camera button and clock code read.
 */
package cfm;

import cfm.viewer.TextViewer;
import cfm.viewer.TextViewerWindow;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import util.Hex;

/**
 * As an ActionListener, actionPerformed expects its events to come from a JComboBox. As an
 * SntpListener, it takes the clock offset through SntpEvent.
 */
public class AdvancedView extends javax.swing.JFrame
        implements GuiElements, SntpListener,ActionListener {

    /**
     * Capacity in bytes of currentSerBytes, and so also of serInputBuffer.
     */
    public static final short MAX_PACKET_LENGTH = 4096;
    /**
     * Appended after each message written to the text areas here; it is a bare newline whatever
     * the platform.
     */
    public static final String newLine = "\n";

    public String defaultSerialPort = null;
    /**
     * Every packet this class sends is written here and flushed at once. An IOException is logged
     * and reported in outputTextArea, and the sequence that was writing carries on with its next
     * step.
     */
    BufferedOutputStream serBufferedOut;

    /**
     * Set to true at the end of openPassThrough and to false in closePassThrough. The camera
     * button uses it to choose between opening and closing; setTimeBMouseClicked uses it to decide
     * whether to open first.
     */
    Boolean passThroughEnabled = false;
    byte[] currentSerBytes = new byte[MAX_PACKET_LENGTH]; 
    /**
     * ByteBuffer.wrap shares currentSerBytes instead of copying it, so writes through this buffer
     * land in that array and both keep the 4096-byte limit.
     */
    ByteBuffer serInputBuffer = ByteBuffer.wrap(currentSerBytes);
    long lastSerialDataTime = 2;
    public byte[] lastValidPacket = null;
    Boolean connected = false;
    public Boolean serOutBufEmpty = false;
    private SntpOp sntpOp = null;
    /**
     * Clock offset in seconds from the last SNTP result; it stays null until SntpEvent delivers
     * one. setTimeBMouseClicked refuses to run while it is null, and it multiplies the value by
     * 1000 to get milliseconds.
     */
    Double timeOffset;
    /**
     * Wrappers around outputTextArea and inputTextArea, created in the constructor once the text
     * areas exist.
     */
    TextViewerWindow display;
    TextViewerWindow linkDisplay;
    /**
     * Created on first use by showAboutBox and reused after that.
     */
    private JDialog aboutBox;
    /** Creates new form AdvancedView */
    public AdvancedView() {
        super();
        // This must run before the two wrappers below, because they take the text areas that
        // initComponents creates.
        initComponents();
         display = new TextViewerWindow(outputTextArea);
         linkDisplay = new TextViewerWindow(inputTextArea);
         // Packet tracing starts off; togglePacketTrace flips it and relabels packetsButton to
         // match.
         linkDisplay.pause();
         inputPanel.setVisible(true);
        // The title and version strings come from the application's resource map and are joined
        // with one space.
        ResourceMap rMap = Application.getInstance().getContext()
                .getResourceMap(CelestronFirmwareManager.class);
        String title = rMap.getString("Application.title");
        String versionString = rMap.getString("Application.version");
        this.setTitle(title+" "+versionString);
    }

    public AdvancedView(String backgroundImage){
        this();
        // The cast holds because initComponents assigns an ImagePanel to mainPanel. The field is
        // declared as a JPanel, so the cast is needed to reach setImage.
        ImagePanel ip = (ImagePanel)mainPanel;
        ip.setImage(backgroundImage);
        // Replaces the title that the no-argument constructor set.
        this.setTitle("Debug Window");
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds every widget and takes its text, fonts and colours from the AdvancedView resource
        // map by key. It hooks mouse listeners to the handler methods below and binds some buttons
        // to @Action methods by name. It then lays out the title, input, status and output panels
        // with GroupLayout inside mainPanel.
        GroupLayout inputPanelLayout;
        javax.swing.JMenu optionsMenuOld = new javax.swing.JMenu();
        ConnectCameraButton = new javax.swing.JButton();
        packageInfoButton = new javax.swing.JButton();
        // mainPanel is built as an ImagePanel with the two given numbers; the second constructor
        // relies on this type.
        mainPanel = new ImagePanel(1160,550);
        jPanel2 = new javax.swing.JPanel();
        loadPackageButton = new javax.swing.JButton();
        coreDumpButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        outputTextArea = new javax.swing.JTextArea();
        serialPortLabel = new javax.swing.JLabel();
        serialPortCombo = new javax.swing.JComboBox();
        scanPortsButton = new javax.swing.JButton();
        loadCollectionB = new javax.swing.JButton();
        setTimeB = new javax.swing.JButton();
        getTimeB = new javax.swing.JButton();
        auxBusConnectB = new javax.swing.JButton();
        resetDeviceB = new javax.swing.JButton();
        inputPanel = new javax.swing.JPanel();
        packetsButton = new javax.swing.JButton();
        getVersionButton = new javax.swing.JButton();
        showHexButton = new javax.swing.JButton();
        jTextField2 = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        inputTextArea = new javax.swing.JTextArea();
        clearButton = new javax.swing.JButton();
        debug3B = new javax.swing.JButton();
        debug4B = new javax.swing.JButton();
        titlePanel = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        statusMessageLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        statusAnimationLabel = new javax.swing.JLabel();
        menuBar = new javax.swing.JMenuBar();
        optionsMenu = new javax.swing.JMenu();
        showBasicMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(AdvancedView.class);
        optionsMenuOld.setText(resourceMap.getString("optionsMenuOld.text")); // NOI18N
        optionsMenuOld.setName("optionsMenuOld"); // NOI18N

        ConnectCameraButton.setText(resourceMap.getString("ConnectCameraButton.text")); // NOI18N
        ConnectCameraButton.setAutoscrolls(true);
        ConnectCameraButton.setName("ConnectCameraButton"); // NOI18N
        ConnectCameraButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ConnectCameraButtonMouseClicked(evt);
            }
        });

        packageInfoButton.setFont(resourceMap.getFont("packageInfoButton.font")); // NOI18N
        packageInfoButton.setText(resourceMap.getString("packageInfoButton.text")); // NOI18N
        // Starts disabled; nothing in this class enables it again.
        packageInfoButton.setEnabled(false);
        packageInfoButton.setName("packageInfoButton"); // NOI18N
        packageInfoButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                packageInfoButtonMouseClicked(evt);
            }
        });

        // The frame will not shrink below 1900 by 500 pixels, which is wider than mainPanel's own
        // 1000-pixel minimum.
        setMinimumSize(new java.awt.Dimension(1900, 500));

        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setForeground(resourceMap.getColor("mainPanel.foreground")); // NOI18N
        mainPanel.setMinimumSize(new java.awt.Dimension(1000, 500));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(1400, 620));

        jPanel2.setBackground(resourceMap.getColor("outputPanel.background")); // NOI18N
        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("outputPanel.border.title"), javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("outputPanel.border.titleFont"), resourceMap.getColor("outputPanel.border.titleColor"))); // NOI18N
        jPanel2.setMinimumSize(new java.awt.Dimension(800, 0));
        jPanel2.setName("outputPanel"); // NOI18N
        jPanel2.setOpaque(false);
        jPanel2.setPreferredSize(new java.awt.Dimension(800, 360));

        loadPackageButton.setText(resourceMap.getString("loadPackageButton.text")); // NOI18N
        loadPackageButton.setName("loadPackageButton"); // NOI18N
        loadPackageButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                loadPackageButtonMouseClicked(evt);
            }
        });

        coreDumpButton.setText(resourceMap.getString("coreDumpButton.text")); // NOI18N
        coreDumpButton.setName("coreDumpButton"); // NOI18N
        coreDumpButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                coreDumpButtonMouseClicked(evt);
            }
        });

        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                cancelButtonMouseClicked(evt);
            }
        });

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        outputTextArea.setColumns(20);
        outputTextArea.setRows(5);
        outputTextArea.setText(resourceMap.getString("outputTextArea.text")); // NOI18N
        outputTextArea.setName("outputTextArea"); // NOI18N
        jScrollPane2.setViewportView(outputTextArea);

        serialPortLabel.setText(resourceMap.getString("serialPortLabel.text")); // NOI18N
        serialPortLabel.setName("serialPortLabel"); // NOI18N

        serialPortCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        serialPortCombo.setName("serialPortCombo"); // NOI18N

        scanPortsButton.setText(resourceMap.getString("scanPortsButton.text")); // NOI18N
        scanPortsButton.setName("scanPortsButton"); // NOI18N
        scanPortsButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                scanPortsButtonMouseClicked(evt);
            }
        });

        loadCollectionB.setText(resourceMap.getString("loadCollectionB.text")); // NOI18N
        loadCollectionB.setName("loadCollectionB"); // NOI18N
        loadCollectionB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                loadCollectionBMouseClicked(evt);
            }
        });

        setTimeB.setText(resourceMap.getString("setTimeB.text")); // NOI18N
        // Stays disabled until SntpEvent receives an offset, so the clock cannot be set before a
        // time has been fetched.
        setTimeB.setEnabled(false);
        setTimeB.setName("setTimeB"); // NOI18N
        setTimeB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                setTimeBMouseClicked(evt);
            }
        });

        getTimeB.setText(resourceMap.getString("getTimeB.text")); // NOI18N
        getTimeB.setName("getTimeB"); // NOI18N
        getTimeB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                getTimeBMouseClicked(evt);
            }
        });

        // The names passed to actionMap.get must match this class's @Action method names exactly,
        // including case. A button bound this way runs that method when pressed.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance().getContext().getActionMap(AdvancedView.class, this);
        auxBusConnectB.setAction(actionMap.get("auxBusConnectClicked")); // NOI18N
        auxBusConnectB.setFont(resourceMap.getFont("auxBusConnectB.font")); // NOI18N
        // Calling setText after setAction replaces the label that the action supplied, so this
        // resource key decides what the button shows.
        auxBusConnectB.setText(resourceMap.getString("auxBusConnectB.text")); // NOI18N
        auxBusConnectB.setName("auxBusConnectB"); // NOI18N

        resetDeviceB.setAction(actionMap.get("resetDeviceClicked")); // NOI18N
        resetDeviceB.setText(resourceMap.getString("resetDeviceB.text")); // NOI18N
        resetDeviceB.setName("resetDeviceB"); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 855, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(serialPortLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(serialPortCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(scanPortsButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(setTimeB)
                            .addComponent(getTimeB)
                            .addComponent(ConnectCameraButton))
                        .addGap(100, 100, 100)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(auxBusConnectB)
                            .addComponent(resetDeviceB))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(loadCollectionB, GroupLayout.PREFERRED_SIZE, 99, Short.MAX_VALUE)
                            .addComponent(loadPackageButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(coreDumpButton)
                            .addComponent(cancelButton))))
                .addGap(0, 0, 0))
        );
        // Gives these seven buttons one shared width, that of the widest.
        jPanel2Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {auxBusConnectB, cancelButton, coreDumpButton, loadCollectionB, loadPackageButton, resetDeviceB, scanPortsButton});

        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 251, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(serialPortLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .addComponent(serialPortCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(getTimeB)
                    .addComponent(coreDumpButton)
                    .addComponent(loadPackageButton)
                    .addComponent(auxBusConnectB))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
                    .addComponent(cancelButton)
                    .addComponent(scanPortsButton)
                    .addComponent(setTimeB)
                    .addComponent(loadCollectionB)
                    .addComponent(resetDeviceB))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ConnectCameraButton)
                .addGap(119, 119, 119))
        );
        // Gives these five buttons one shared height.
        jPanel2Layout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {cancelButton, coreDumpButton, loadCollectionB, loadPackageButton, scanPortsButton});

        inputPanel.setBackground(resourceMap.getColor("inputPanel.background")); // NOI18N
        inputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("inputPanel.border.title"), javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("inputPanel.border.titleFont"), resourceMap.getColor("inputPanel.border.titleColor"))); // NOI18N
        inputPanel.setName("inputPanel"); // NOI18N
        inputPanel.setOpaque(false);
        inputPanel.setPreferredSize(new java.awt.Dimension(385, 360));
        inputPanel.setRequestFocusEnabled(false);

        packetsButton.setText(resourceMap.getString("packetsButton.text")); // NOI18N
        packetsButton.setName("packetsButton"); // NOI18N
        packetsButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                packetsButtonMouseClicked(evt);
            }
        });

        getVersionButton.setText(resourceMap.getString("getVersionButton.text")); // NOI18N
        getVersionButton.setName("getVersionButton"); // NOI18N
        getVersionButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                getVersionButtonMouseClicked(evt);
            }
        });

        showHexButton.setBackground(resourceMap.getColor("showHexButton.background")); // NOI18N
        showHexButton.setForeground(resourceMap.getColor("showHexButton.foreground")); // NOI18N
        showHexButton.setText(resourceMap.getString("showHexButton.text")); // NOI18N
        showHexButton.setName("showHexButton"); // NOI18N
        showHexButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                showHexButtonMouseClicked(evt);
            }
        });

        jTextField2.setText(resourceMap.getString("jTextField2.text")); // NOI18N
        jTextField2.setName("jTextField2"); // NOI18N
        // The field's action fires when Enter is pressed in it, and this routes that to
        // jTextField2ActionPerformed.
        jTextField2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField2ActionPerformed(evt);
            }
        });

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        inputTextArea.setColumns(20);
        inputTextArea.setRows(5);
        inputTextArea.setText(resourceMap.getString("inputTextArea.text")); // NOI18N
        inputTextArea.setName("inputTextArea"); // NOI18N
        jScrollPane1.setViewportView(inputTextArea);

        clearButton.setText(resourceMap.getString("ClearButton.text")); // NOI18N
        clearButton.setName("ClearButton"); // NOI18N
        clearButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                clearButtonMouseClicked(evt);
            }
        });

        debug3B.setAction(actionMap.get("debug3ButtonClicked")); // NOI18N
        debug3B.setText(resourceMap.getString("debug3B.text")); // NOI18N
        debug3B.setName("debug3B"); // NOI18N

        debug4B.setAction(actionMap.get("Debug4ButtonClicked")); // NOI18N
        debug4B.setText(resourceMap.getString("debug4B.text")); // NOI18N
        debug4B.setName("debug4B"); // NOI18N

        inputPanelLayout = new GroupLayout(inputPanel);
        inputPanel.setLayout(inputPanelLayout);
        inputPanelLayout.setHorizontalGroup(
            inputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(inputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(inputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(GroupLayout.Alignment.TRAILING, inputPanelLayout.createSequentialGroup()
                        .addComponent(packetsButton, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(clearButton, GroupLayout.PREFERRED_SIZE, 256, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 24, Short.MAX_VALUE)
                        .addComponent(debug4B)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(debug3B)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(getVersionButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, inputPanelLayout.createSequentialGroup()
                        .addComponent(jTextField2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(showHexButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Keeps these two buttons at the same width.
        inputPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {getVersionButton, showHexButton});

        inputPanelLayout.setVerticalGroup(
            inputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(inputPanelLayout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 254, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(inputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(clearButton, GroupLayout.PREFERRED_SIZE, 25, Short.MAX_VALUE)
                    .addGroup(inputPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(getVersionButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(debug3B)
                        .addComponent(debug4B))
                    .addComponent(packetsButton, GroupLayout.PREFERRED_SIZE, 25, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(inputPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(showHexButton)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(19, 19, 19))
        );
        // Keeps these four buttons at the same height.
        inputPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {clearButton, getVersionButton, packetsButton, showHexButton});

        titlePanel.setBackground(resourceMap.getColor("titlePanel.background")); // NOI18N
        titlePanel.setName("titlePanel"); // NOI18N
        titlePanel.setOpaque(false);
        titlePanel.setPreferredSize(new java.awt.Dimension(780, 40));

        jLabel3.setBackground(resourceMap.getColor("jLabel3.background")); // NOI18N
        jLabel3.setFont(resourceMap.getFont("jLabel3.font")); // NOI18N
        jLabel3.setForeground(resourceMap.getColor("jLabel3.foreground")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        GroupLayout titlePanelLayout = new GroupLayout(titlePanel);
        titlePanel.setLayout(titlePanelLayout);
        titlePanelLayout.setHorizontalGroup(
            titlePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(titlePanelLayout.createSequentialGroup()
                .addGap(36, 36, 36)
                .addComponent(jLabel3)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        titlePanelLayout.setVerticalGroup(
            titlePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(titlePanelLayout.createSequentialGroup()
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(8, Short.MAX_VALUE))
        );

        jPanel4.setBackground(resourceMap.getColor("statusPanel.background")); // NOI18N
        jPanel4.setName("statusPanel"); // NOI18N
        jPanel4.setOpaque(false);
        jPanel4.setPreferredSize(new java.awt.Dimension(780, 60));

        statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text")); // NOI18N
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        progressBar.setBackground(resourceMap.getColor("progressBar.background")); // NOI18N
        progressBar.setFont(resourceMap.getFont("progressBar.font")); // NOI18N
        progressBar.setForeground(resourceMap.getColor("progressBar.foreground")); // NOI18N
        progressBar.setName("progressBar"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE)
                .addGap(49, 49, 49)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(statusAnimationLabel, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(13, 13, 13)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(statusAnimationLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                    .addComponent(statusMessageLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(23, Short.MAX_VALUE))
        );

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, 743, Short.MAX_VALUE)
                    .addComponent(titlePanel, GroupLayout.DEFAULT_SIZE, 743, Short.MAX_VALUE)
                    .addComponent(inputPanel, GroupLayout.DEFAULT_SIZE, 743, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, 873, Short.MAX_VALUE)
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titlePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 471, GroupLayout.PREFERRED_SIZE)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(inputPanel, GroupLayout.PREFERRED_SIZE, 365, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(7, 7, 7))
        );

        // mainPanel fills the centre of the frame's content pane and holds every other panel.
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        menuBar.setName("menuBar"); // NOI18N
        menuBar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                menuBarMouseClicked(evt);
            }
        });

        optionsMenu.setText(resourceMap.getString("optionsMenu.text")); // NOI18N
        optionsMenu.setName("optionsMenu"); // NOI18N

        // The Options menu gets two bound items, for the basic view and exit; the Help menu gets
        // the about box.
        showBasicMenuItem.setAction(actionMap.get("showBasicView")); // NOI18N
        showBasicMenuItem.setText(resourceMap.getString("showBasicMenuItem.text")); // NOI18N
        showBasicMenuItem.setName("showBasicMenuItem"); // NOI18N
        optionsMenu.add(showBasicMenuItem);

        exitMenuItem.setAction(actionMap.get("exitApplication")); // NOI18N
        exitMenuItem.setBackground(resourceMap.getColor("exitMenuItem.background")); // NOI18N
        exitMenuItem.setText(resourceMap.getString("exitMenuItem.text")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        optionsMenu.add(exitMenuItem);

        menuBar.add(optionsMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Echoes the typed text into inputTextArea next to what Hex.fromHexString returns for it, then
     * clears the field. An empty field does nothing, so pressing Enter on nothing adds no line.
     */
    private void jTextField2ActionPerformed(java.awt.event.ActionEvent evt) {
      String text = jTextField2.getText();
      if(text.length()>0){
      inputTextArea.append(text +" = "+Hex.fromHexString(text)+newLine);
      // Moving the caret to the end of the document keeps the newest line in view.
      inputTextArea.setCaretPosition(inputTextArea.getDocument().getLength());
      jTextField2.setText("");
      }
    }

    private void showHexButtonMouseClicked(java.awt.event.MouseEvent evt) {
      // Queues DEBUG2 for MasterTask; the view itself only logs the click.
      MasterTask.add(GuiCommand.Types.DEBUG2);
      display.println("debug 2 clicked.");
    }

    private void loadPackageButtonMouseClicked(java.awt.event.MouseEvent evt) {
      // Queues PROGRAM tagged "load"; this handler chooses no file or port itself.
      MasterTask.add(GuiCommand.Types.PROGRAM, "load");
    }

    private void coreDumpButtonMouseClicked(java.awt.event.MouseEvent evt) {
      // Queues READ_CORE tagged "core"; the view only forwards the request.
      MasterTask.add(GuiCommand.Types.READ_CORE, "core");
    }

    private void packetsButtonMouseClicked(java.awt.event.MouseEvent evt) {
            togglePacketTrace();
    }

    private void packageInfoButtonMouseClicked(java.awt.event.MouseEvent evt) {
     // Queues GET_PACKAGE_INFO tagged "PackageInfo".
     MasterTask.add(GuiCommand.Types.GET_PACKAGE_INFO, "PackageInfo");
    }

    private void getVersionButtonMouseClicked(java.awt.event.MouseEvent evt) {
     // This button queues DEBUG1 after logging the click.
     display.println("debug 1 cli\u00e7ked");
     MasterTask.add(GuiCommand.Types.DEBUG1);
    }

    private void cancelButtonMouseClicked(java.awt.event.MouseEvent evt) {
     // Queues CANCEL and does not wait for anything to stop.
     MasterTask.add(GuiCommand.Types.CANCEL);
    }

    private void scanPortsButtonMouseClicked(java.awt.event.MouseEvent evt) {
     scanPorts();
    }

    private void clearButtonMouseClicked(java.awt.event.MouseEvent evt) {
        // Leaves a single newline in each area rather than empty text.
        inputTextArea.setText(newLine);
        outputTextArea.setText(newLine);
    }

    private void menuBarMouseClicked(java.awt.event.MouseEvent evt) {
    }

    private void ConnectCameraButtonMouseClicked(java.awt.event.MouseEvent evt) {
        // Toggles camera pass-through depending on passThroughEnabled. Opening takes three writes,
        // each followed by a pause: the pass-through command, a raw six-byte packet, and a
        // Protocol-built baud-rate message. Closing hands off to closePassThrough. The pauses
        // block the thread that delivered the click, so the whole open sequence takes at least 350
        // ms.
        if(!passThroughEnabled){
            openPassThrough();
        // The label switches before any write happens, so it reads "Close Camera" even if the
        // writes below fail.
        ConnectCameraButton.setText("Close Camera");
        outputTextArea.append("sending starting Camera Bootloader"+newLine);
        // Laid out like the RTC packets in setTimeBMouseClicked: byte 1 counts the three bytes
        // after it, and the last byte makes bytes 1 through 5 sum to zero modulo 256 (3 + 0x20 +
        // 0xb4 + 0x8a + 0x9f = 512). It is written as it is, without Protocol.build.
        byte[] packet = new byte[6];
        ByteBuffer mb = ByteBuffer.wrap(packet);
        mb.put((byte) 0x3b);
        mb.put((byte) 0x03);
        mb.put((byte) 0x20);
        mb.put((byte) 0xb4);
        mb.put((byte) 0x8a);
        mb.put((byte) 0x9f);
        try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
      outputTextArea.append("Unable to reach camera \n");
    }
        // A 50 ms gap before the next packet; an interrupt only logs and the sequence goes on.
        try {
          // wait for the data to arrive
          Thread.sleep(50);

        } catch (InterruptedException ex) {
        Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
        outputTextArea.append("interupted waiting to start camera bootloader"+newLine);
        }

        outputTextArea.append("updating BaudRate"+newLine);
        // Seven bytes in little-endian order: putShort(0x20) gives 20 00, then a 00, then 115200
        // (0x0001C200) gives 00 C2 01 00. Offset 0 and length 7 match the bytes filled into the
        // 10-byte array.
        byte[] message = new byte[10];
        mb = ByteBuffer.wrap(message);
     mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.putShort((short) 0x20);
        mb.put((byte) 0x00);
        mb.putInt(115200);
        packet = Protocol.build(message, 0, 7);
                try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
      outputTextArea.append("Unable to send new baud rate "+newLine);
    }
        // A longer 250 ms pause after the baud-rate message, the last step of opening.
        try {
          // wait for the data to arrive
          Thread.sleep(250);

        } catch (InterruptedException ex) {
        Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
        outputTextArea.append("interupted sending new Baud Rate "+newLine);
        }
        }
         else {
          // Closing goes through closePassThrough, which also resets the button label and rescans
          // ports.
          outputTextArea.append("disconnecting from Camera"+newLine);
          closePassThrough();
        }
                                                                                   
    }

    /**
     * Sends the pass-through command and marks pass-through as open. The message is 02 08 followed
     * by 19200 (0x4B00) in little-endian order, 00 4B 00 00, so six bytes are filled and 0 and 6
     * are passed to Protocol.build.
     */
    private void openPassThrough(){
        outputTextArea.append("sending passThrough Command"+newLine);
        byte[] message = new byte[10];
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put((byte) 0x02);
        mb.put((byte) 0x08);
        mb.putInt(19200);
        byte[] packet = Protocol.build(message, 0, 6);
               try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
      outputTextArea.append("Unable to send passThrough Command "+newLine);
    }
        try {
          // wait for the data to arrive
          Thread.sleep(50);

        } catch (InterruptedException ex) {
        Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
        outputTextArea.append("interupted waiting for passThrough mode "+newLine);
        }
        // The flag is set even when the write failed, so later clicks treat pass-through as open.
        passThroughEnabled = true;
    }

    private void closePassThrough(){
        byte[] message = new byte[10];
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        // Same seven-byte layout as the baud-rate message in ConnectCameraButtonMouseClicked, but
        // with 0 in place of the rate: 20 00 00 00 00 00 00.
        mb.putShort((short) 0x20);
        mb.put((byte) 0x00);
        mb.putInt(0);
        byte [] packet = Protocol.build(message, 0, 7);
            try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
      outputTextArea.append("Unable to send passthrough terminate "+newLine);
    }
        try {
          // wait for the data to arrive
          Thread.sleep(50);

        } catch (InterruptedException ex) {
        Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
        outputTextArea.append("interupted sending passthrough terminate "+newLine);
        }
        // The flag is cleared and the label reset whether or not the write succeeded.
        passThroughEnabled = false;
        ConnectCameraButton.setText("Open Camera");
        // Queues a device-list rebuild through MasterTask after each close.
        scanPorts();
    }

    private void loadCollectionBMouseClicked(java.awt.event.MouseEvent evt) {
        MasterTask.add(GuiCommand.Types.PROGRAM_ALL, "collection");
    }


    /**
     * Sets the device clock to UTC corrected by the SNTP offset, sending three packets in turn
     * (year, month and day, then hour, minute and second) with 150 ms between them. It always ends
     * with closePassThrough, even when pass-through was already open before the click.
     */
    private void setTimeBMouseClicked(java.awt.event.MouseEvent evt) {
        // Add the time offset to the local clock
        if(timeOffset ==null){
        // This appended message carries no newline, so the next message continues on the same
        // line.
        outputTextArea.append("retrieve time from internet first");
        return;
        }
        // Pass-through is opened only if it is not already open.
        if(!passThroughEnabled) openPassThrough();
        // A zero-offset zone makes the calendar fields UTC. For example, an offset of 1.5 s
        // becomes 1500 ms added to the local clock. The long cast drops fractions of a
        // millisecond.
        TimeZone tz = new SimpleTimeZone(0, "GMT");
        GregorianCalendar cal = new GregorianCalendar(tz);
        long offsetInMillis = (long)(timeOffset * 1000);
        long time = System.currentTimeMillis();
        cal.setTimeInMillis(time+offsetInMillis); // milliseconds

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute= cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1; // the get function returns January as 0 not 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Printed day first, with no zero padding; for example, 9:05:03 shows as 9:5:3.
        outputTextArea.append("Current UT date: "+day+"/"+month+"/"+year+"   time: "+hour+":"+minute+":"+second+newLine);
        outputTextArea.append("Sending year to RTC"+newLine);
        // Header shared by all three packets: 3b, then a count of the bytes between it and the
        // checksum, then 20 and b2, then a command byte. The year packet uses 84 and carries 5
        // bytes (20, b2, 84, MSB, LSB).
        byte[] packet = new byte[10];
        ByteBuffer mb = ByteBuffer.wrap(packet);
        mb.put((byte) 0x3b);
        mb.put((byte) 0x05);
        mb.put((byte) 0x20);
        mb.put((byte) 0xb2);
        mb.put((byte) 0x84);
        // send the year as two bytes, most significant first
        byte yearLsb = (byte) (year & 0xFF);
        // The mask and shift keep bits 8 to 15 of the year; the cast to byte keeps the low 8 bits
        // of the other part.
        byte yearMsb = (byte) ((year & 0xFF00)>>8);
        mb.put(yearMsb);
        mb.put(yearLsb);
        // The checksum is the negated sum of every byte after the first (178 is 0xb2). After the
        // cast to byte, bytes 1 through 7 sum to zero modulo 256. The subtraction uses signed
        // bytes, but that gives the same low 8 bits as using unsigned values.
        int checkSum = 0 - yearMsb - yearLsb - 0x84 - 178 - 0x20 - 5;
        mb.put((byte) checkSum);
 try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
      outputTextArea.append("Unable to reach rtc "+newLine);
    }

        try {
          // wait for the data to arrive
          Thread.sleep(150);

        } catch (InterruptedException ex) {
        Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
        outputTextArea.append("interupted waiting to send Year to camera"+newLine);
        }
 // send month and day
 outputTextArea.append("Sending Date to RTC"+newLine);
        // The date packet uses command 83, with month then day as single bytes; the month is
        // already shifted to run from 1 to 12.
        packet = new byte[10];
        mb = ByteBuffer.wrap(packet);
        mb.put((byte) 0x3b);
        mb.put((byte) 0x05);
        mb.put((byte) 0x20);
        mb.put((byte) 0xb2);
        mb.put((byte) 0x83);
        mb.put((byte) month);
        mb.put((byte) day);
        // For example, month 3 and day 15 give 0 - 15 - 3 - 131 - 178 - 32 - 5 = -364, which as a
        // byte is 148 (0x94).
        checkSum = 0 - day - month - 0x83 - 178 - 0x20 - 5;
        mb.put((byte) checkSum);
 try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
      outputTextArea.append("Unable to reach camera "+newLine);
    }
        try {
          // wait for the data to arrive
          Thread.sleep(150);

        } catch (InterruptedException ex) {
        Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
        outputTextArea.append("interupted waiting to start camera bootloader"+newLine);
        }

// send current time
    outputTextArea.append("Sending time to RTC"+newLine);
                // The time packet carries one more data byte, so its count is 06; command b3 is
                // followed by hour, minute and second.
                packet = new byte[10];
        mb = ByteBuffer.wrap(packet);
        mb.put((byte) 0x3b);
        mb.put((byte) 0x06);
        mb.put((byte) 0x20);
        mb.put((byte) 0xb2);
        mb.put((byte) 0xb3);
        mb.put((byte) hour);
        mb.put((byte) minute);
        mb.put((byte) second);
        // For example, 12:30:45 gives 0 - 12 - 30 - 45 - 179 - 178 - 32 - 6 = -482, which as a
        // byte is 30 (0x1E).
        checkSum = 0 - hour - minute - second - 0xb3 - 178 - 0x20 - 6;
        mb.put((byte) checkSum);

  try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
      outputTextArea.append("Unable to send time to RTC "+newLine);
    }
        try {
          // wait for the data to arrive
          Thread.sleep(150);

        } catch (InterruptedException ex) {
        Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
        outputTextArea.append("interupted while sending time to RTC"+newLine);
        }
        // Closing pass-through here also relabels the camera button and queues a port rescan.
        closePassThrough();
    }

    private void getTimeBMouseClicked(java.awt.event.MouseEvent evt) {
        // A new SntpOp is built on each click, with this view as the listener for its SntpEvent
        // and display for its messages. The status label is set after execute is called.
        sntpOp = new SntpOp(this, display);
        sntpOp.execute();
        statusMessageLabel.setText("time acquisition in progress");
    }

    /**
     * Writes the percentage as a bare line to both text areas.
     */
    void postProgress(Integer percentDone){
        outputTextArea.append(percentDone+newLine);
        inputTextArea.append(percentDone+newLine);
    }


    /**
     * Stores the offset, then swaps which time button is enabled, so a second fetch is not offered
     * once an offset has arrived. A null result changes nothing. For example, an offset of 0.25 s
     * is shown as SntpOp.toMS(250).
     */
    public void SntpEvent (Double data){
        if(data!=null){
            timeOffset = data;
            getTimeB.setEnabled(false);
            setTimeB.setEnabled(true);
        outputTextArea.append("timeDifference is: "+SntpOp.toMS(timeOffset*1000)+"ms"+newLine);
        }
    }

      public void propertyChange(PropertyChangeEvent e) {
        // Only the "progress" property is handled. Its new value must be an Integer, or the cast
        // throws a ClassCastException. Each update also makes the bar visible and determinate and
        // turns on its percentage text.
        if ("progress".equals(e.getPropertyName())) {
            Integer progress = (Integer) e.getNewValue();
            progressBar.setValue(progress);
            progressBar.setVisible(true);
            progressBar.setIndeterminate(false);
            progressBar.setStringPainted(true);
        }
    }

      /**
       * Accessors that hand out the progress bar and the two text viewers to code outside the
       * view.
       */
      public JProgressBar getProgressBar(){
          return progressBar;
      }

      public TextViewer getDisplay() {
          return display;
      }

      public TextViewer getLinkDisplay(){
          return linkDisplay;
      }

      
        // if the combo box is clicked change the default port to use
    public void actionPerformed(ActionEvent e) {
    // The event source must be a JComboBox with String items. The choice becomes
    // defaultSerialPort, and then a device-list rebuild is queued.
    JComboBox cb = (JComboBox)e.getSource();
    defaultSerialPort = (String)cb.getSelectedItem();
    scanPorts();
}

        /**
         * Only queues BUILD_DEVICE_LIST tagged "Build Lists"; the port list is filled elsewhere.
         */
        private void scanPorts() {
        MasterTask.add(GuiCommand.Types.BUILD_DEVICE_LIST, "Build Lists");
    }

    /**
     * Builds the six-byte message 02 07 followed by the address in little-endian order (for
     * example, 0x1000 gives 00 10 00 00) and sends it through Protocol.build without a range. A
     * failed write is logged only to the logger and the console.
     */
    private void executeApplet(int address) {
        byte[] message = new byte[6];
        ByteBuffer mb = ByteBuffer.wrap(message);
     mb.order(ByteOrder.LITTLE_ENDIAN);
     mb.put((byte) 2);
     mb.put((byte) 0x07);
     mb.putInt(address);
     byte[] packet = Protocol.build(message);
     try {
      serBufferedOut.write(packet);
      serBufferedOut.flush();

    } catch (IOException ex) {
      Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
      System.out.println("Unable to write to the serial port");
    }

    }


    /**
     * Index n gives the upper-case hex digit for the value n, from 0 to 15.
     */
    private static final char[] HEX_DIGITS =
    "0123456789ABCDEF".toCharArray();

    /**
     * Masking before shifting keeps negative bytes in range. For example, (byte) 0xA5 has a high
     * nibble of 10 and a low nibble of 5, giving "A5".
     */
    public static String toHexString(byte data) {
    char[] c = new char[2];
    c[0] = HEX_DIGITS[(data & 0xF0) >>> 4];
    c[1] = HEX_DIGITS[data & 0x0F];
    return new String(c);
    }

    /**
     * Two characters per byte with no separators; an empty array gives "".
     */
    public static String toHexString(byte[] data) {
    char[] c = new char[2*data.length];
    for (int i=0; i<data.length; i++) {
    c[2*i]   = HEX_DIGITS[(data[i] & 0xF0) >>> 4];
    c[2*i+1] = HEX_DIGITS[data[i] & 0x0F];
    }
    return new String(c);
    }


    public static String toHexString(byte[] data,int offset, int length) {
    // Returns this text instead of throwing when the range runs past the end. For example, a
    // 4-byte array with offset 2 and length 3 asks for bytes 2 to 4, and 5 > 4 gives the message.
    if ((offset + length)> data.length) return "toHexString invalid length or offset";
    char[] c = new char[2*length];
    for (int i=0; i<length; i++) {
    c[2*i]   = HEX_DIGITS[(data[i+offset] & 0xF0) >>> 4];
    c[2*i+1] = HEX_DIGITS[data[i+offset] & 0x0F];
    }
    return new String(c);
    }


    /**
     * The button label names the action the next click will take, not the current state.
     */
    public void togglePacketTrace(){
        if(linkDisplay.isPaused()){
            linkDisplay.resume();
            packetsButton.setText("Ignore packets");
        }
        else {
            linkDisplay.pause();
            packetsButton.setText("Monitor packets");
        }
    }

    /**
     * Only queues TERMINATE; this method neither disposes the frame nor exits the process.
     */
    @Action
    public void exitApplication() {
        MasterTask.add(GuiCommand.Types.TERMINATE);
    }

    @Action
    public void showAboutBox() {
        // The box is built and centred on this window once, then shown again on later calls.
        if (aboutBox == null) {
            aboutBox = new CFMAboutBox(this);
            aboutBox.setLocationRelativeTo(this);
        }
        aboutBox.setVisible(true);
    }

     @Action
        public void showBasicView() {
        // Queues SHOW_BASIC; this window does not hide itself here.
        MasterTask.add(GuiCommand.Types.SHOW_BASIC);
    }

        // <editor-fold defaultstate="collapsed" desc=" Advanced view clicks ">
     @Action
        public void auxBusConnectClicked() {
        // Queues AUX_CONNECT for MasterTask.
        MasterTask.add(GuiCommand.Types.AUX_CONNECT);
    }

        @Action
        public void resetDeviceClicked() {
            // Queues RESET_DEVICE for MasterTask.
            MasterTask.add(GuiCommand.Types.RESET_DEVICE);
    }

        @Action
        public void debug3ButtonClicked() {
            // Queues DEBUG3 for MasterTask.
            MasterTask.add(GuiCommand.Types.DEBUG3);
    }

        @Action
        public void Debug4ButtonClicked() {
            // The capital D matters, because initComponents looks this action up by the exact name
            // "Debug4ButtonClicked".
            MasterTask.add(GuiCommand.Types.DEBUG4);
    }
        // </editor-fold>
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton ConnectCameraButton;
    private javax.swing.JButton auxBusConnectB;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton clearButton;
    private javax.swing.JButton coreDumpButton;
    private javax.swing.JButton debug3B;
    private javax.swing.JButton debug4B;
    private javax.swing.JButton getTimeB;
    private javax.swing.JButton getVersionButton;
    private javax.swing.JPanel inputPanel;
    /**
     * Public, and wrapped by linkDisplay; link traffic is shown here only while tracing is
     * resumed.
     */
    public javax.swing.JTextArea inputTextArea;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JButton loadCollectionB;
    private javax.swing.JButton loadPackageButton;
    javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu optionsMenu;
    /**
     * Public, and wrapped by display; the serial helpers in this class also append to it directly.
     */
    public javax.swing.JTextArea outputTextArea;
    private javax.swing.JButton packageInfoButton;
    private javax.swing.JButton packetsButton;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JButton resetDeviceB;
    private javax.swing.JButton scanPortsButton;
    /**
     * Public; its initial four items are fixed strings set in initComponents.
     */
    public javax.swing.JComboBox serialPortCombo;
    private javax.swing.JLabel serialPortLabel;
    private javax.swing.JButton setTimeB;
    private javax.swing.JMenuItem showBasicMenuItem;
    private javax.swing.JButton showHexButton;
    private javax.swing.JLabel statusAnimationLabel;
    /**
     * Public; getTimeBMouseClicked writes its progress message here.
     */
    public javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel titlePanel;
    // End of variables declaration//GEN-END:variables

}
