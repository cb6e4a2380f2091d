/*
 * Builds the main application window: a background panel holding a heading, three raised panels
 * (device search, download, update), each with an icon, a bold status label and a button, then a
 * progress bar and three menus. Every button and menu item is bound through the framework's
 * ActionMap to an @Action method of this class. Apart from showAboutBox, those methods do no work
 * here; they hand a GuiCommand type, sometimes with a "TRUE"/"FALSE" or "true" argument, to
 * MasterTask. Other code drives the window back through the public enable*, set*CB,
 * displayProgress and propertyChange methods. The three main button actions start disabled and
 * stay so until their enable methods are called.
 */
package cfm;

import cfm.viewer.NullViewer;
import cfm.viewer.TextViewer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.net.URL;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.border.BevelBorder;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

@SuppressWarnings("serial")
public class BasicView extends JFrame implements GuiElements {

    /**
     * Created lazily by showAboutBox on first use and then reused, so it stays null until the
     * About item is first chosen.
     */
    private JDialog aboutBox;
    public JLabel deviceIconLabel;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea telescopeTA;
    private JPanel telescopePanel;
    public JLabel deviceTextLabel;
    public JButton deviceButton;
    /**
     * Both are set to NullViewer instances by the constructor and are only read through getDisplay
     * and getLinkDisplay; nothing in this class replaces them.
     */
    private TextViewer display, linkDisplay;
    public JButton internetButton;
    private JPanel internetPanel;
    private JTextArea internetTA;
    public JLabel internetIconLabel;
    public JLabel internetTextLabel;
    public JLabel taskIconLabel;
    private JPanel infoPanel;
    public JLabel taskTextLabel;
    public JButton updateButton;
    private JCheckBoxMenuItem UpdatesCB;
    private JPanel backgroundPanel;
    private JMenu cfmMenu;
    private JCheckBoxMenuItem workOfflineCB;
    private JMenuItem aboutBoxMenuItem;
    private JCheckBoxMenuItem packetTraceCB;
    private JMenuItem connnectionsMI;
    private JMenuItem exitMenuItem;
    private JMenuItem helpContentsMenuItem;
    private JMenu helpMenu;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JLabel jLabel1;
    private JMenu optionsMenu;
    private JMenuItem saveDebugInfoMenuItem;
    private JCheckBoxMenuItem suppressConnectionDialogCB;
    private JProgressBar progressBar;
    private JMenuBar menuBar;
    private JMenuItem viewDetailsMenuItem;

    /**
     * Constructor.
     * Creates and initializes all GUI components.
     */
    public BasicView() {
	// Must run first: the lines at the end of this constructor call getAction() on buttons that
	// initComponents creates and binds to their Actions.
	initComponents();
	display = new NullViewer(); // safe placeholder text objects for bootstrapping
	linkDisplay = new NullViewer();
	// Title and version come from the application class's resource map, not this view's; for
	// example, a title of "Manager" and a version of "2.1" give the window title "Manager 2.1".
	ResourceMap rMap = Application.getInstance().getContext().getResourceMap(CelestronFirmwareManager.class);
	String title = rMap.getString("Application.title");
	String versionString = rMap.getString("Application.version");
	setTitle(title + " " + versionString);
	// A relative path, so Class.getResource resolves it against this class's package folder,
	// reaching the same cfm/resources/graphics folder that the ImagePanel calls in initComponents
	// name with absolute paths.
	setIconImage(BasicView.getImage("resources/graphics/CFM_App_icon.png"));
	// Disabling the Action rather than the button also disables any other component bound to the
	// same Action; enableUpdateAction, enableDownloadPackageAction and enableSeekDevicesAction
	// turn them back on.
	updateButton.getAction().setEnabled(false);
	internetButton.getAction().setEnabled(false);
	deviceButton.getAction().setEnabled(false);
    }

    /**
     * Returns an Image, or null if the path was invalid.
     * 
     * @param url The path to the image source
     * @return The image loaded
     */
    protected static Image getImage(String url) {
	// getResource returns null when nothing exists at that path, and that is the only case in
	// which this method returns null.
	URL imgURL = BasicView.class.getResource(url);
	if (imgURL != null) {
	    return new ImageIcon(imgURL).getImage();
	} else {
	    return null;
	}
    }

    @Action
    public void showAboutBox() {
	// The location is set only when the dialog is first built, so later openings reuse that
	// placement even if the frame has moved.
	if (aboutBox == null) {
	    aboutBox = new CFMAboutBox(this);
	    aboutBox.setLocationRelativeTo(this);
	}
	aboutBox.setVisible(true);
    }

    @Action
    public void saveDebugInfo() {
	// Like the other @Action methods here apart from showAboutBox, it only passes a command type
	// to MasterTask.
	MasterTask.add(GuiCommand.Types.SAVE_DEBUG_INFO);
    }

    /**
     * Defines components of the GUI.
     */
    private void initComponents() {

	jScrollPane1 = new JScrollPane();
	telescopeTA = new JTextArea();
	jScrollPane2 = new JScrollPane();
	internetTA = new JTextArea();
	// The background panel is given only a size, while the three content panels share one panel
	// graphic at 500 by 100.
	backgroundPanel = new ImagePanel(600, 500);
	telescopePanel = new ImagePanel("/cfm/resources/graphics/CFM_panel.png", 500, 100);
	deviceIconLabel = new JLabel();
	deviceTextLabel = new JLabel();
	deviceButton = new JButton();
	internetPanel = new ImagePanel("/cfm/resources/graphics/CFM_panel.png", 500, 100);
	internetIconLabel = new JLabel();
	internetTextLabel = new JLabel();
	internetButton = new JButton();
	infoPanel = new ImagePanel("/cfm/resources/graphics/CFM_panel.png", 500, 100);
	taskIconLabel = new JLabel();
	taskTextLabel = new JLabel();
	updateButton = new JButton();
	jLabel1 = new JLabel();
	progressBar = new JProgressBar();
	menuBar = new JMenuBar();
	cfmMenu = new JMenu();
	saveDebugInfoMenuItem = new JMenuItem();
	packetTraceCB = new JCheckBoxMenuItem();
	connnectionsMI = new JMenuItem();
	workOfflineCB = new JCheckBoxMenuItem();
	UpdatesCB = new JCheckBoxMenuItem();
	suppressConnectionDialogCB = new JCheckBoxMenuItem();
	exitMenuItem = new JMenuItem();
	optionsMenu = new JMenu();
	jMenuItem3 = new JMenuItem();
	jMenuItem4 = new JMenuItem();
	viewDetailsMenuItem = new JMenuItem();
	helpMenu = new JMenu();
	helpContentsMenuItem = new JMenuItem();
	aboutBoxMenuItem = new JMenuItem();

	jScrollPane1.setName("jScrollPane1");

	telescopeTA.setColumns(20);
	telescopeTA.setRows(5);
	telescopeTA.setName("telescopeTA");
	jScrollPane1.setViewportView(telescopeTA);

	jScrollPane2.setName("jScrollPane2");

	internetTA.setColumns(20);
	internetTA.setRows(5);
	internetTA.setName("internetTA");
	jScrollPane2.setViewportView(internetTA);

	// Closing the window ends the JVM directly; it does not go through exitApplication or send its
	// TERMINATE command.
	setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
	setName("Form"); // NOI18N

	backgroundPanel.setName("backgroundPanel"); // NOI18N
	// An explicit preferred size overrides what the GroupLayout would compute, so pack() sizes the
	// content to 650 by 500 even though the horizontal layout below prefers 54 + 519 + 84 = 657
	// px.
	backgroundPanel.setPreferredSize(new java.awt.Dimension(650, 500));

	telescopePanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
	telescopePanel.setName("telescopePanel"); // NOI18N
	telescopePanel.setPreferredSize(new java.awt.Dimension(500, 102));

	// The texts, icons and colors below are looked up in this class's resource map under keys
	// named after each component; a missing key leaves that property null.
	ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext()
		.getResourceMap(BasicView.class);
	deviceIconLabel.setIcon(resourceMap.getIcon("deviceIconLabel.icon")); // NOI18N
	deviceIconLabel.setText(resourceMap.getString("deviceIconLabel.text")); // NOI18N
	deviceIconLabel.setName("deviceIconLabel"); // NOI18N

	// Keeps the label's current style, adds bold and makes it one point larger; the other status
	// labels follow the same pattern.
	deviceTextLabel.setFont(deviceTextLabel.getFont().deriveFont(deviceTextLabel.getFont().getStyle() | Font.BOLD,
		deviceTextLabel.getFont().getSize() + 1));
	deviceTextLabel.setText(resourceMap.getString("deviceTextLabel.text")); // NOI18N
	deviceTextLabel.setName("deviceTextLabel"); // NOI18N

	// The framework builds one Action per @Action method of this instance, keyed by the method's
	// exact name.
	ActionMap actionMap = org.jdesktop.application.Application.getInstance().getContext()
		.getActionMap(BasicView.class, this);
	// If no @Action method named seekDevices existed, get would return null, the button would have
	// no Action, and the constructor's getAction().setEnabled call would throw a
	// NullPointerException.
	deviceButton.setAction(actionMap.get("seekDevices")); // NOI18N
	// setText must follow setAction, because setAction copies the Action's name into the button
	// text and would overwrite any text set before it.
	deviceButton.setText(resourceMap.getString("deviceButton.text")); // NOI18N
	deviceButton.setName("deviceButton"); // NOI18N
	deviceButton.addMouseListener(new java.awt.event.MouseAdapter() {
	    public void mouseClicked(java.awt.event.MouseEvent evt) {
		deviceButtonMouseClicked(evt);
	    }
	});

	GroupLayout telescopePanelLayout = new GroupLayout(telescopePanel);
	telescopePanel.setLayout(telescopePanelLayout);
	// Horizontally: container gap, icon fixed at 82 px, an 18 px gap, then a column in which the
	// label starts at 395 px and may grow without limit while the button keeps its preferred
	// width.
	telescopePanelLayout.setHorizontalGroup(telescopePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		telescopePanelLayout
			.createSequentialGroup()
			.addContainerGap()
			.addComponent(deviceIconLabel,
				GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
			.addGap(18, 18, 18)
			.addGroup(
				telescopePanelLayout
					.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(deviceButton)
					.addComponent(deviceTextLabel, GroupLayout.DEFAULT_SIZE, 395,
						Short.MAX_VALUE)).addContainerGap()));
	// Vertically, the label (from 25 px, growable) sits above the button with a 28 px gap, and
	// that stack is bottom-aligned beside the icon, which spans at least 98 px.
	telescopePanelLayout.setVerticalGroup(telescopePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		GroupLayout.Alignment.TRAILING,
		telescopePanelLayout
			.createSequentialGroup()
			.addContainerGap()
			.addComponent(deviceTextLabel, GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
			.addGap(28, 28, 28).addComponent(deviceButton).addContainerGap()).addComponent(deviceIconLabel,
		GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE));

	internetPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
	internetPanel.setName("internetPanel"); // NOI18N
	internetPanel.setPreferredSize(new java.awt.Dimension(500, 102));

	internetIconLabel.setIcon(resourceMap.getIcon("internetIconLabel.icon")); // NOI18N
	internetIconLabel.setText(resourceMap.getString("internetIconLabel.text")); // NOI18N
	internetIconLabel.setName("internetIconLabel"); // NOI18N

	internetTextLabel.setFont(internetTextLabel.getFont().deriveFont(
		internetTextLabel.getFont().getStyle() | Font.BOLD, internetTextLabel.getFont().getSize() + 1));
	internetTextLabel.setText(resourceMap.getString("internetTextLabel.text")); // NOI18N
	internetTextLabel.setName("internetTextLabel"); // NOI18N

	internetButton.setAction(actionMap.get("internetButtonAction")); // NOI18N
	internetButton.setText(resourceMap.getString("internetButton.text")); // NOI18N
	internetButton.setName("internetButton"); // NOI18N
	internetButton.addMouseListener(new java.awt.event.MouseAdapter() {
	    public void mouseClicked(java.awt.event.MouseEvent evt) {
		internetButtonMouseClicked(evt);
	    }
	});

	GroupLayout internetPanelLayout = new GroupLayout(internetPanel);
	internetPanel.setLayout(internetPanelLayout);
	// Same shape as the device panel, except that the icon keeps its natural width, the gap is 33
	// px and the label starts at 403 px.
	internetPanelLayout.setHorizontalGroup(internetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		internetPanelLayout
			.createSequentialGroup()
			.addContainerGap()
			.addComponent(internetIconLabel)
			.addGap(33, 33, 33)
			.addGroup(
				internetPanelLayout
					.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(internetButton)
					.addComponent(internetTextLabel, GroupLayout.DEFAULT_SIZE, 403,
						Short.MAX_VALUE)).addContainerGap()));
	// Label (from 39 px) over button with an 18 px gap, in parallel with the icon at 76 px or
	// more, all inside top and bottom container gaps.
	internetPanelLayout.setVerticalGroup(internetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		internetPanelLayout.createSequentialGroup().addContainerGap().addGroup(
			internetPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
					GroupLayout.Alignment.TRAILING,
					internetPanelLayout.createSequentialGroup()
						.addComponent(internetTextLabel, GroupLayout.DEFAULT_SIZE, 39,
							Short.MAX_VALUE).addGap(18, 18, 18).addComponent(internetButton))
				.addComponent(internetIconLabel, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE))
			.addContainerGap()));

	infoPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
	infoPanel.setName("infoPanel"); // NOI18N
	infoPanel.setPreferredSize(new java.awt.Dimension(500, 102));

	taskIconLabel.setIcon(resourceMap.getIcon("taskIconLabel.icon")); // NOI18N
	taskIconLabel.setText(resourceMap.getString("taskIconLabel.text")); // NOI18N
	taskIconLabel.setName("taskIconLabel"); // NOI18N

	taskTextLabel
		.setFont(taskTextLabel.getFont().deriveFont(taskTextLabel.getFont().getStyle() | Font.BOLD,
			taskTextLabel.getFont().getSize() + 1));
	taskTextLabel.setText(resourceMap.getString("taskTextLabel.text")); // NOI18N
	taskTextLabel.setName("taskTextLabel"); // NOI18N

	updateButton.setAction(actionMap.get("updateButtonAction")); // NOI18N
	updateButton.setText(resourceMap.getString("updateButton.text")); // NOI18N
	updateButton.setName("updateButton"); // NOI18N
	updateButton.addMouseListener(new java.awt.event.MouseAdapter() {
	    public void mouseClicked(java.awt.event.MouseEvent evt) {
		updateButtonMouseClicked(evt);
	    }
	});

	GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
	infoPanel.setLayout(infoPanelLayout);
	// The button row ends in a fixed 309 px gap and the label row in a container gap, so the
	// column is as wide as the larger of button plus 309 px and 412 px plus the gap.
	infoPanelLayout.setHorizontalGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		infoPanelLayout
			.createSequentialGroup()
			.addContainerGap()
			.addComponent(taskIconLabel,
				GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(
				infoPanelLayout
					.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(
						infoPanelLayout.createSequentialGroup().addComponent(updateButton)
							.addGap(309, 309, 309))
					.addGroup(
						infoPanelLayout.createSequentialGroup()
							.addComponent(taskTextLabel, GroupLayout.DEFAULT_SIZE, 412,
								Short.MAX_VALUE).addContainerGap()))));
	// The label is fixed at 35 px, followed by a related gap that prefers 22 px but can stretch,
	// so extra height pushes the update button to the bottom.
	infoPanelLayout.setVerticalGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		infoPanelLayout.createSequentialGroup().addContainerGap().addGroup(
			infoPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
					GroupLayout.Alignment.TRAILING,
					infoPanelLayout
						.createSequentialGroup()
						.addComponent(taskTextLabel, GroupLayout.PREFERRED_SIZE, 35,
							GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 22, Short.MAX_VALUE)
						.addComponent(updateButton))
				.addComponent(taskIconLabel, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE))
			.addContainerGap()));

	// Heading text: bold and 13 points larger than the default label font.
	jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | Font.BOLD,
		jLabel1.getFont().getSize() + 13));
	jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
	jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
	jLabel1.setName("jLabel1"); // NOI18N

	// The bar uses the default range 0 to 100, which displayProgress relies on for its percentage
	// text.
	progressBar.setBackground(resourceMap.getColor("progressBar.background")); // NOI18N
	progressBar.setFont(progressBar.getFont().deriveFont(progressBar.getFont().getStyle() | Font.BOLD,
		progressBar.getFont().getSize() + 1));
	progressBar.setForeground(resourceMap.getColor("progressBar.foreground")); // NOI18N
	progressBar.setName("progressBar"); // NOI18N

	GroupLayout backgroundPanelLayout = new GroupLayout(backgroundPanel);
	backgroundPanel.setLayout(backgroundPanelLayout);
	// The inner group is created non-resizable (false), so the heading and the three panels share
	// one width, the largest preferred width (519 px); the progress bar stays fixed at 243 px, 54
	// px from the left edge.
	backgroundPanelLayout.setHorizontalGroup(backgroundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		backgroundPanelLayout
			.createSequentialGroup()
			.addGap(54, 54, 54)
			.addGroup(
				backgroundPanelLayout
					.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 243,
						GroupLayout.PREFERRED_SIZE)
					.addGroup(
						backgroundPanelLayout
							.createParallelGroup(GroupLayout.Alignment.LEADING, false)
							.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, 519,
								Short.MAX_VALUE).addComponent(jLabel1)
							.addComponent(internetPanel, GroupLayout.DEFAULT_SIZE, 519,
								Short.MAX_VALUE)
							.addComponent(telescopePanel, GroupLayout.DEFAULT_SIZE, 519,
								Short.MAX_VALUE)))
			.addContainerGap(84, Short.MAX_VALUE)));
	// Stacks the heading, the three panels and the progress bar top to bottom with 18 px between
	// each, and leaves at least 63 px below.
	backgroundPanelLayout.setVerticalGroup(backgroundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		backgroundPanelLayout
			.createSequentialGroup()
			.addContainerGap()
			.addComponent(jLabel1)
			.addGap(18, 18, 18)
			.addComponent(telescopePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE)
			.addGap(18, 18, 18)
			.addComponent(internetPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE)
			.addGap(18, 18, 18)
			.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE)
			.addGap(18, 18, 18)
			.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE).addContainerGap(63, Short.MAX_VALUE)));

	// CENTER lets the background panel take all the space the frame gives its content pane.
	getContentPane().add(backgroundPanel, BorderLayout.CENTER);

	menuBar.setName("menuBar"); // NOI18N

	cfmMenu.setText(resourceMap.getString("cfmMenu.text")); // NOI18N
	cfmMenu.setName("cfmMenu"); // NOI18N

	saveDebugInfoMenuItem.setAction(actionMap.get("saveDebugInfo")); // NOI18N
	saveDebugInfoMenuItem.setText(resourceMap.getString("saveDebugInfoMenuItem.text")); // NOI18N
	saveDebugInfoMenuItem.setName("saveDebugInfoMenuItem"); // NOI18N
	cfmMenu.add(saveDebugInfoMenuItem);

	// The key matches the method name exactly, capital letter included; changing either side alone
	// breaks the binding.
	packetTraceCB.setAction(actionMap.get("PacketTraceAction")); // NOI18N
	packetTraceCB.setText(resourceMap.getString("packetTraceCB.text")); // NOI18N
	packetTraceCB.setToolTipText(resourceMap.getString("packetTraceCB.toolTipText")); // NOI18N
	packetTraceCB.setName("packetTraceCB"); // NOI18N
	cfmMenu.add(packetTraceCB);

	connnectionsMI.setAction(actionMap.get("ShowConnectionsDialog")); // NOI18N
	connnectionsMI.setText(resourceMap.getString("connnectionsMI.text")); // NOI18N
	// Only the menu item is disabled, not its Action, so a later change to that Action's enabled
	// state re-syncs the item.
	connnectionsMI.setEnabled(false);
	connnectionsMI.setName("connnectionsMI"); // NOI18N
	cfmMenu.add(connnectionsMI);

	// A JCheckBoxMenuItem flips its selection before it fires its Action, so workOffline sees the
	// state the user just chose.
	workOfflineCB.setAction(actionMap.get("workOffline")); // NOI18N
	workOfflineCB.setText(resourceMap.getString("workOfflineCB.text")); // NOI18N
	workOfflineCB.setToolTipText(resourceMap.getString("workOfflineCB.toolTipText")); // NOI18N
	workOfflineCB.setName("workOfflineCB"); // NOI18N
	workOfflineCB.addMouseListener(new java.awt.event.MouseAdapter() {
	    public void mouseClicked(java.awt.event.MouseEvent evt) {
		workOfflineCBMouseClicked(evt);
	    }
	});
	cfmMenu.add(workOfflineCB);

	UpdatesCB.setAction(actionMap.get("updatesCB")); // NOI18N
	UpdatesCB.setText(resourceMap.getString("UpdatesCB.text")); // NOI18N
	UpdatesCB.setToolTipText(resourceMap.getString("UpdatesCB.toolTipText")); // NOI18N
	UpdatesCB.setName("UpdatesCB"); // NOI18N
	UpdatesCB.addMouseListener(new java.awt.event.MouseAdapter() {
	    public void mouseClicked(java.awt.event.MouseEvent evt) {
		UpdatesCBMouseClicked(evt);
	    }
	});
	cfmMenu.add(UpdatesCB);

	suppressConnectionDialogCB.setAction(actionMap.get("suppressConnectionDialog")); // NOI18N
	suppressConnectionDialogCB.setText(resourceMap.getString("suppressConnectionDialogCB.text")); // NOI18N
	suppressConnectionDialogCB.setName("suppressConnectionDialogCB"); // NOI18N
	cfmMenu.add(suppressConnectionDialogCB);

	exitMenuItem.setAction(actionMap.get("exitApplication")); // NOI18N
	exitMenuItem.setText(resourceMap.getString("exitMenuItem.text")); // NOI18N
	exitMenuItem.setName("exitMenuItem"); // NOI18N
	cfmMenu.add(exitMenuItem);

	menuBar.add(cfmMenu);

	optionsMenu.setText(resourceMap.getString("optionsMenu.text")); // NOI18N
	optionsMenu.setName("optionsMenu"); // NOI18N

	// Both Options items send visibility commands; the dialogs themselves are not built in this
	// class.
	jMenuItem3.setAction(actionMap.get("selectLanguages")); // NOI18N
	jMenuItem3.setText(resourceMap.getString("jMenuItem3.text")); // NOI18N
	jMenuItem3.setName("jMenuItem3"); // NOI18N
	optionsMenu.add(jMenuItem3);

	jMenuItem4.setAction(actionMap.get("selectVariant")); // NOI18N
	jMenuItem4.setText(resourceMap.getString("jMenuItem4.text")); // NOI18N
	jMenuItem4.setName("jMenuItem4"); // NOI18N
	optionsMenu.add(jMenuItem4);

	viewDetailsMenuItem.setAction(actionMap.get("ViewDetailsMenuItem")); // NOI18N
	viewDetailsMenuItem.setText(resourceMap.getString("viewDetailsMenuItem.text")); // NOI18N
	// Starts disabled in the same way as connnectionsMI, with the component disabled rather than
	// its Action.
	viewDetailsMenuItem.setEnabled(false);
	viewDetailsMenuItem.setName("viewDetailsMenuItem"); // NOI18N
	optionsMenu.add(viewDetailsMenuItem);

	menuBar.add(optionsMenu);

	helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
	helpMenu.setName("helpMenu"); // NOI18N

	// Despite its name, this item is bound to showConnections, which sends SHOW_CONNECTION_HELP.
	helpContentsMenuItem.setAction(actionMap.get("showConnections")); // NOI18N
	helpContentsMenuItem.setText(resourceMap.getString("helpContentsMenuItem.text")); // NOI18N
	helpContentsMenuItem.setName("helpContentsMenuItem"); // NOI18N
	helpMenu.add(helpContentsMenuItem);

	aboutBoxMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
	aboutBoxMenuItem.setText(resourceMap.getString("aboutBoxMenuItem.text")); // NOI18N
	aboutBoxMenuItem.setName("aboutBoxMenuItem"); // NOI18N
	helpMenu.add(aboutBoxMenuItem);

	menuBar.add(helpMenu);

	// The menu bar must be set before pack() so that its height is counted in the frame size.
	setJMenuBar(menuBar);

	// Runs last so the frame is sized from every component and the menu bar added above.
	pack();
    }

    private void deviceButtonMouseClicked(MouseEvent e) {

    }

    private void internetButtonMouseClicked(MouseEvent evt) {

    }

    private void updateButtonMouseClicked(MouseEvent evt) {

    }

    private void workOfflineCBMouseClicked(MouseEvent evt) {

    }

    private void UpdatesCBMouseClicked(MouseEvent evt) {

    }

    @Action
    public void showAdvancedView() {
	MasterTask.add(GuiCommand.Types.SHOW_ADVANCED);
    }

    @Action
    public void exitApplication() {
	MasterTask.add(GuiCommand.Types.TERMINATE);
    }

    @Action
    public void selectLanguages() {
	MasterTask.add(GuiCommand.Types.SET_LANGUAGES_VISIBLE);
    }

    @Action
    public void selectVariant() {
	MasterTask.add(GuiCommand.Types.SET_VARIANT_VISIBLE);
    }

    @Action
    public void showConnections() {
	MasterTask.add(GuiCommand.Types.SHOW_CONNECTION_HELP, "true");
    }

    @Action
    public void updatesCB() {
	// Reads the already-toggled state: unchecking the item sends "FALSE", checking it sends
	// "TRUE".
	if (UpdatesCB.isSelected()) {
	    MasterTask.add(GuiCommand.Types.CFM_UPDATES, "TRUE");
	} else {
	    MasterTask.add(GuiCommand.Types.CFM_UPDATES, "FALSE");
	}
    }

    @Action
    public void workOffline() {
	if (workOfflineCB.isSelected()) {
	    MasterTask.add(GuiCommand.Types.WORK_OFFLINE);
	} else {
	    MasterTask.add(GuiCommand.Types.WORK_ONLINE);
	}
    }

    @Action
    public void suppressConnectionDialog() {
	// Same pattern as updatesCB, written as a conditional expression, with the new selection sent
	// as "TRUE" or "FALSE".
	MasterTask.add(GuiCommand.Types.SUPPRESS_CONNECTION_DIALOG, suppressConnectionDialogCB.isSelected() ? "TRUE"
		: "FALSE");
    }

    public JProgressBar getProgressBar() {
	return progressBar;
    }

    /**
     * Returns the NullViewer set by the constructor.
     */
    public TextViewer getLinkDisplay() {
	return linkDisplay;
    }

    public TextViewer getDisplay() {
	return display;
    }

    /*
     * (non-Javadoc)
     * @see
     * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
     * )
     */
    public void propertyChange(PropertyChangeEvent event) {
	if ("progress".equals(event.getPropertyName())) {
	    // The new value is cast and unboxed, so a non-Integer value throws ClassCastException and
	    // a null value throws NullPointerException.
	    Integer progress = (Integer) event.getNewValue();
	    displayProgress(progress);
	}
    }

    public void displayProgress(int progress) {
	// The model clamps to 0..100, so 42 shows "42%" and 150 shows "100%"; each call also makes the
	// bar visible and leaves indeterminate mode.
	progressBar.setValue(progress);
	progressBar.setVisible(true);
	progressBar.setIndeterminate(false);
	progressBar.setStringPainted(true);
    }

    public void setUpdateCB(boolean selected) {
	// setSelected does not fire the item's Action, so restoring a saved state this way sends no
	// CFM_UPDATES command.
	UpdatesCB.setSelected(selected);
    }

    public void setWorkOfflineCB(boolean selected) {
	// Like setUpdateCB, this syncs the checkbox without sending WORK_OFFLINE or WORK_ONLINE.
	workOfflineCB.setSelected(selected);
    }

    public void setSuppressConnectionDialogCB(boolean selected) {
	suppressConnectionDialogCB.setSelected(selected);
    }

    @Action
    public void seekDevices() {
	// Bound to deviceButton, so it can only be triggered from the window after
	// enableSeekDevicesAction(true).
	MasterTask.add(GuiCommand.Types.BUILD_DEVICE_LIST_INSTALL);
    }

    @Action
    public void updateButtonAction() {
	// Bound to updateButton and gated by enableUpdateAction.
	MasterTask.add(GuiCommand.Types.INSTALL_PACKAGES);
    }

    @Action
    public void internetButtonAction() {
	// Bound to internetButton and gated by enableDownloadPackageAction.
	MasterTask.add(GuiCommand.Types.DOWNLOAD_FILES_INSTALL);
    }

    public void enableSeekDevicesAction(boolean enable) {
	// Switches the shared Action, so the button follows, and the next Action lookup sees the same
	// state.
	deviceButton.getAction().setEnabled(enable);
    }

    public void enableUpdateAction(boolean enable) {
	updateButton.getAction().setEnabled(enable);
    }

    public void enableDownloadPackageAction(boolean enable) {
	internetButton.getAction().setEnabled(enable);
    }

    @Action
    public void ViewDetailsMenuItem() {
	// From the menu this runs only once viewDetailsMenuItem has been enabled, since initComponents
	// disables that item.
	MasterTask.add(GuiCommand.Types.SHOW_DETAILS);
    }

    @Action
    public void PacketTraceAction() {
	// Sends a toggle with no state; unlike updatesCB, the checkbox's selection is not passed
	// along.
	MasterTask.add(GuiCommand.Types.TOGGLE_PACKET_TRACE);
    }

    @Action
    public void ShowConnectionsDialog() {
	// From the menu this runs only once connnectionsMI has been enabled, since initComponents
	// disables that item.
	MasterTask.add(GuiCommand.Types.SHOW_CONNECTION_OPTIONS);
    }
}
