/*
 * Runs the program's commands on one thread: callers such as the application and its dialogs queue
 * GuiCommands through the static add methods, and run takes them in queue order and hands each to
 * execute, which calls DeviceController or does the work here, such as searching, downloading
 * packages, loading a package or dumping memory. Only one command runs at a time, so a search or a
 * download holds back all that follow. Swing work goes through onSwingThread, which waits for it,
 * or invokeLater, which does not. getInstance must run before code reads config, resourceMap or
 * the windows, since the constructor sets those static fields.
 */
package cfm;

import cfm.constant.PlusConstants;
import cfm.device.AbstractDevice;
import cfm.device.Device;
import cfm.device.PlusVersion;
import cfm.device.task.DeviceTask;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;
import cfm.memory.MemoryLayout;
import cfm.memory.PlusInternalLayout;
import cfm.viewer.MultiViewer;

import java.beans.PropertyChangeEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import util.Hex;

/**
 * The program's hub: one thread takes the commands the windows queue and runs them in order, one
 * at a time. It also holds the windows, displays, settings and resources the rest of the program
 * reads.
 */
public class MasterTask implements Runnable {

    /**
     * These static fields are set by the constructor, not when the class loads, so they are null
     * until getInstance has run once.
     */
    public static ResourceMap resourceMap;
    public static FileProperties config;
    public static volatile boolean isUpdated = false;
    /**
     * Accepts regular files whose name ends in ".cfm", case-sensitively: "a.cfm" passes, while
     * "a.CFM" and a folder named "x.cfm" do not.
     */
    public static final FileFilter cfmFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile() && file.getName().endsWith(".cfm");
        }
    };

    /**
     * Taken when the class loads; as a nanoTime value, only differences from it mean anything.
     */
    private static final long startTime = System.nanoTime();
    /**
     * Unbounded, so add never blocks; commands queued before the thread starts wait here.
     */
    private static final BlockingQueue<GuiCommand> commands = new LinkedBlockingQueue<GuiCommand>();
    // the href of each link in a folder listing of the update server
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");
    private static MasterTask instance;
    private static BasicView basicView;
    private static ResourceBundle basicViewBundle;

    /**
     * Bound in the constructor to what the advanced view's getDisplay and getLinkDisplay return;
     * commands report their results through display.
     */
    private final MultiViewer display = new MultiViewer();
    private final MultiViewer linkDisplay = new MultiViewer();
    private AdvancedView advancedView;
    private LanguageDialog ld;
    private VariantDialog vd;
    // set while a dialog opened from the menu is showing: only its choice is saved, while a choice
    // made when an update asks (a setting of SHOW) applies to that update alone
    private boolean saveLanguage;
    private boolean saveVariant;

    private MasterTask() {
        config = new FileProperties("cfmConfig.ini", "cfm/resources/cfmConfig");
        resourceMap = Application.getInstance().getContext().getResourceMap(BasicView.class);
        basicViewBundle = ResourceBundle.getBundle("cfm.resources.BasicView");
        // Builds the windows and dialogs on the Swing thread and waits, so advancedView is set
        // when the next lines read it.
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                basicView = new BasicView();
                advancedView = new AdvancedView();
                ld = new LanguageDialog(basicView);
                vd = new VariantDialog(basicView);
            }
        });
        display.setDisplay(advancedView.getDisplay());
        linkDisplay.setDisplay(advancedView.getLinkDisplay());
        // Text the debug window sends is buffered and reaches a device only when the stream is
        // flushed or its buffer fills.
        advancedView.serBufferedOut = new BufferedOutputStream(new DeviceOutputStream());
    }

    /**
     * Synchronized so two first calls cannot build two instances, each replacing the static config
     * and windows.
     */
    public static synchronized MasterTask getInstance() {
        if (instance == null)
            instance = new MasterTask();
        return instance;
    }

    public static void add(GuiCommand.Types type) {
        add(type, null);
    }

    /**
     * identifier may be null; it carries the choice for commands such as SET_LANGUAGES_HIDE or
     * CFM_UPDATES.
     */
    public static void add(GuiCommand.Types type, String identifier) {
        commands.add(new GuiCommand(identifier, type));
    }

    public static BasicView getBasicView() {
        return basicView;
    }

    public static ResourceBundle getBasicViewBundle() {
        return basicViewBundle;
    }

    public static long getStartTime() {
        return startTime;
    }

    /** @return the program's own version, Application.version */
    public static PlusVersion getCfmVersion() {
        return PlusVersion.fromFileName(Application.getInstance().getContext()
                .getResourceMap(CelestronFirmwareManager.class).getString("Application.version"));
    }

    public MultiViewer getDisplay() {
        return display;
    }

    public MultiViewer getLinkDisplay() {
        return linkDisplay;
    }

    public boolean isWorkOffline() {
        return isSet("WorkOffline");
    }

    private static boolean isSet(String key) {
        // Case-insensitive: "true" and "TRUE" both count, while a missing key gives null, which
        // counts as false.
        return "TRUE".equalsIgnoreCase(config.getProperty(key));
    }

    public LanguageDialog getLd() {
        return ld;
    }

    public VariantDialog getVd() {
        return vd;
    }

    public void showLanguageDialog() {
        // Cleared before showing, so a dialog opened this way does not save its choice;
        // SET_LANGUAGES_VISIBLE sets the flag again after this returns.
        saveLanguage = false;
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                ld.display(config.getProperty("Language"));
            }
        });
    }

    public void hideLanguageDialog() {
        hide(ld);
    }

    public void showVariantDialog() {
        // Cleared the same way as for the language dialog; SET_VARIANT_VISIBLE sets it again
        // afterwards.
        saveVariant = false;
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                vd.display(config.getProperty("Variant"));
            }
        });
    }

    public void hideVariantDialog() {
        hide(vd);
    }

    private static void hide(final java.awt.Window window) {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                window.setVisible(false);
            }
        });
    }

    /** Shows the progress on both windows' progress bars. */
    public void displayProgress(int progress) {
        // Posted with invokeLater, so the command thread does not wait for the bars to repaint.
        final PropertyChangeEvent event = new PropertyChangeEvent(this, "progress", null, progress);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                basicView.propertyChange(event);
                advancedView.propertyChange(event);
            }
        });
    }

    /** Takes the queued commands in order; a command that fails is reported and the next runs. */
    @Override
    public void run() {
        while (true) {
            GuiCommand command;
            try {
                // Blocks until a command arrives; an interrupt while waiting ends the thread and
                // leaves queued commands unrun.
                command = commands.take();
            } catch (InterruptedException ex) {
                return;
            }
            try {
                execute(command);
            } catch (Exception ex) {
                display.println("Command " + command.type + " failed: " + ex);
                Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    void execute(GuiCommand command) throws Exception {
        DeviceController controller = DeviceController.INSTANCE;
        switch (command.type) {
            case START:
                start();
                break;
            case BUILD_DEVICE_LIST_INSTALL:
                searchDevices();
                break;
            case BUILD_DEVICE_LIST:
                controller.seekAll();
                // awaitSeekTask waits for the seek and returns the count that is printed.
                display.println("Devices found: " + controller.awaitSeekTask());
                break;
            case DOWNLOAD_FILES_INSTALL:
                downloadPackages();
                break;
            case INSTALL_PACKAGES:
            // Both types program every device through the controller.
            case PROGRAM_ALL:
                controller.programAll();
                break;
            case PROGRAM:
                loadPackage();
                break;
            case READ_CORE:
                readCore();
                break;
            case CANCEL:
                controller.cancelAll();
                break;
            case RESET_DEVICE:
                // Resets the first listed device with its link's reset code; with no device
                // nothing happens.
                Device device = firstDevice();
                if (device != null)
                    device.reset(device.getLink().getResetCode());
                break;
            case AUX_CONNECT:
                auxConnect();
                break;
            case DEBUG1:
                for (Device d : controller.getDeviceList()) {
                    AbstractDevice ad = (AbstractDevice) d;
                    display.println(d.getName() + "  boot version: " + ad.bootVersion + "  app version: " + ad.appVersion);
                    byte[] appInfo;
                    try {
                        appInfo = d.readAppInfo();
                    } catch (UnsupportedOperationException ex) {
                        appInfo = null; // this device has no app info to read
                    }
                    display.println("app info: " + (appInfo == null ? "none" : Hex.toHexString(appInfo)));
                }
                break;
            case DEBUG2:
                for (Device d : controller.getDeviceList())
                    display.println(d.getName() + " link message: " + d.getLink().getMessage());
                break;
            case DEBUG3:
                controller.debug();
                break;
            case DEBUG4:
            case SHOW_DETAILS:
                controller.refreshDeviceDisplay();
                break;
            case SHOW_ADVANCED:
                // Shows the first window and hides the second.
                swapWindows(advancedView, basicView);
                break;
            case SHOW_BASIC:
                swapWindows(basicView, advancedView);
                break;
            case TOGGLE_PACKET_TRACE:
                advancedView.togglePacketTrace();
                break;
            case SAVE_DEBUG_INFO:
                File file = new File("DebugInfo.txt");
                // Overwrites DebugInfo.txt in the working directory with the output text, a
                // newline, then the input text, as UTF-8.
                Files.write(file.toPath(), (advancedView.outputTextArea.getText() + "\n"
                        + advancedView.inputTextArea.getText()).getBytes(StandardCharsets.UTF_8));
                message("Debug information saved in " + file.getAbsolutePath());
                break;
            case SET_LANGUAGES_VISIBLE:
                // The flag is set after showLanguageDialog, which clears it; the
                // SET_LANGUAGES_HIDE that the dialog queues runs only after this command ends, so
                // it sees true.
                showLanguageDialog();
                saveLanguage = true;
                break;
            case SET_VARIANT_VISIBLE:
                showVariantDialog();
                saveVariant = true;
                break;
            case SET_LANGUAGES_HIDE:
                hideLanguageDialog();
                // identifier is AUTO, ALPHABET or ASIAN from the dialog; it is saved only if the
                // dialog was opened by SET_LANGUAGES_VISIBLE.
                if (saveLanguage)
                    config.setProperty("Language", command.identifier);
                break;
            case SET_VARIANT_HIDE:
                hideVariantDialog();
                // identifier is AAM or GEM; saved only if SET_VARIANT_VISIBLE opened the dialog.
                if (saveVariant)
                    config.setProperty("Variant", command.identifier);
                break;
            case WORK_OFFLINE:
            case WORK_ONLINE:
                // Stored as "TRUE" or "FALSE", the form isSet reads; downloads are enabled only
                // when working online.
                boolean offline = command.type == GuiCommand.Types.WORK_OFFLINE;
                config.setProperty("WorkOffline", offline ? "TRUE" : "FALSE");
                basicView.enableDownloadPackageAction(!offline);
                break;
            case CFM_UPDATES:
                // identifier is stored as given; isSet later counts it as on only when it reads
                // TRUE, in any case.
                config.setProperty("CfmUpdates", command.identifier);
                break;
            case SUPPRESS_CONNECTION_DIALOG:
                config.setProperty("SuppressConnectionDialog", command.identifier);
                break;
            case SHOW_CONNECTION_HELP:
                message(basicViewBundle.getString("CONNECTION_HELP"));
                break;
            case SHOW_CONNECTION_OPTIONS:
                controller.showConnectivityDialog();
                break;
            case TERMINATE:
                controller.terminate();
                // Exits the whole JVM after the controller has terminated.
                System.exit(0);
                break;
            // Any other type is ignored.
            default:
                break;
        }
    }

    private void start() {
        // Waits until the main window is visible before setting its check boxes from the saved
        // settings.
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                basicView.setVisible(true);
            }
        });
        basicView.setUpdateCB(isSet("CfmUpdates"));
        basicView.setWorkOfflineCB(isWorkOffline());
        basicView.setSuppressConnectionDialogCB(isSet("SuppressConnectionDialog"));
        basicView.enableSeekDevicesAction(true);
        basicView.enableDownloadPackageAction(!isWorkOffline());
        // the device controller opens the device list window when it is first used
        DeviceController.INSTANCE.refreshDeviceDisplay();
        // The help message shows on each start unless SuppressConnectionDialog is TRUE.
        if (!isSet("SuppressConnectionDialog"))
            message(basicViewBundle.getString("CONNECTION_HELP"));
    }

    private void searchDevices() throws InterruptedException {
        // Search and update are disabled during the search, so neither can be started from the
        // window until it ends; update is enabled afterwards only if a device was found.
        basicView.enableSeekDevicesAction(false);
        basicView.enableUpdateAction(false);
        basicView.deviceTextLabel.setText("Searching for devices...");
        DeviceController.INSTANCE.seekAll();
        int count = DeviceController.INSTANCE.awaitSeekTask();
        // Example: 1 gives "1 device found", while 0 and 3 give "0 devices found" and "3 devices
        // found".
        basicView.deviceTextLabel.setText(count + (count == 1 ? " device found" : " devices found"));
        basicView.deviceIconLabel.setIcon(resourceMap.getIcon(count > 0 ? "successIcon.icon" : "errorIcon.icon"));
        basicView.enableSeekDevicesAction(true);
        basicView.enableUpdateAction(count > 0);
    }

    /**
     * Downloads the packages of each folder of the update server that the local folder does not
     * have yet, then looks for a newer version of the program when asked to.
     */
    private void downloadPackages() {
        if (isWorkOffline()) {
            display.println("Working offline: packages are not downloaded.");
            return;
        }
        basicView.enableDownloadPackageAction(false);
        // Pairs of server folder URL and local folder; the local paths are relative to the working
        // directory.
        String[][] folders = {
            {PlusConstants.PLUS_PACKAGE_DIRECTORY, "Packages/Plus/"},
            {PlusConstants.SS_PACKAGE_DIRECTORY, "Packages/SS/"},
            {PlusConstants.SSA_PACKAGE_DIRECTORY + "/", "Packages/SSA/"}};
        int count = 0;
        try {
            // Progress steps by folder: with three folders it shows 0, then 100*1/3 = 33, then 66
            // and 100.
            displayProgress(0);
            for (int i = 0; i < folders.length; i++) {
                count += download(new URL(folders[i][0]), new File(folders[i][1]));
                displayProgress(100 * (i + 1) / folders.length);
            }
            basicView.internetTextLabel.setText(count + " packages downloaded");
            basicView.internetIconLabel.setIcon(resourceMap.getIcon("successIcon.icon"));
            if (isSet("CfmUpdates"))
                checkProgramUpdate();
        } catch (IOException ex) {
            display.println("The update server could not be reached: " + ex);
            basicView.internetTextLabel.setText("The update server could not be reached");
            basicView.internetIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
        }
        // Runs after success or an IOException, so the download action is enabled again in both
        // cases.
        basicView.enableDownloadPackageAction(true);
        // Enabled only when the controller lists at least one device.
        basicView.enableUpdateAction(DeviceController.INSTANCE.deviceCount() > 0);
    }

    /** @return the number of packages downloaded into localFolder */
    private int download(URL folder, File localFolder) throws IOException {
        int count = 0;
        for (String link : listFolder(folder)) {
            // Keeps the last path segment of the link: "x/pkg.cfm" gives pkg.cfm, and a link
            // without '/' is kept whole, since lastIndexOf gives -1 and the substring starts at 0.
            File file = new File(localFolder, link.substring(link.lastIndexOf('/') + 1));
            // Only .cfm names are fetched, and a file already present is never downloaded again,
            // even if the server's copy differs.
            if (!file.getName().endsWith(".cfm") || file.exists())
                continue;
            // The folder is made only when there is something to download.
            localFolder.mkdirs();
            display.println("downloading " + file);
            // A relative link resolves against the folder URL: with a base ending in '/', "a.cfm"
            // lands inside the folder, while without the slash it replaces the last path segment.
            try (InputStream in = new URL(folder, link).openStream()) {
                Files.copy(in, file.toPath());
            }
            count++;
        }
        return count;
    }

    /** @return the links of a folder listing page; a folder the server does not have holds none */
    private static List<String> listFolder(URL folder) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) folder.openConnection();
        // Five seconds each for connecting and for reading; a timeout arrives as an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        List<String> links = new ArrayList<String>();
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole page and takes each double-quoted href value: href="pkg.cfm" gives
            // pkg.cfm, while single-quoted hrefs are not matched.
            Matcher matcher = LINK.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find())
                links.add(matcher.group(1));
        } catch (FileNotFoundException ex) {
            // no such folder on the server
        }
        return links;
    }

    private void checkProgramUpdate() throws IOException {
        URL folder = new URL(PlusConstants.CFM_UPDATE_DIRECTORY);
        // Takes links in listing order and stops at the first whose version is above this
        // program's, so a newer one listed later is not named; names without a version are
        // skipped.
        for (String link : listFolder(folder)) {
            PlusVersion version;
            try {
                version = PlusVersion.fromFileName(link);
            } catch (RuntimeException ex) {
                continue; // no version in this name
            }
            if (version.greaterThan(getCfmVersion())) {
                message("Version " + version + " of this program is available at " + new URL(folder, link));
                return;
            }
        }
    }

    private void loadPackage() throws InterruptedException {
        Device device = firstDevice();
        if (device == null) {
            display.println("No device to load a package into.");
            return;
        }
        // Opens in the Packages folder under the working directory and shows only .cfm files.
        final JFileChooser chooser = new JFileChooser("Packages");
        chooser.setFileFilter(new FileNameExtensionFilter("Packages (.cfm)", "cfm"));
        // A one-element array lets the Swing-thread code hand back the answer; onSwingThread waits
        // for the dialog to close before the answer is checked.
        final int[] answer = new int[1];
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                answer[0] = chooser.showOpenDialog(advancedView);
            }
        });
        if (answer[0] != JFileChooser.APPROVE_OPTION) {
            display.println("No package file chosen.");
            return;
        }
        device.loadPackage(chooser.getSelectedFile());
    }

    private void readCore() throws IOException {
        Device device = firstDevice();
        if (device == null) {
            display.println("No device to read.");
            return;
        }
        // Reads the whole range PlusInternalLayout describes, from its start address, for
        // totalSize bytes.
        MemoryLayout layout = new PlusInternalLayout();
        byte[] core = device.readCore((int) layout.startAddress, layout.totalSize);
        // A null from readCore means the read failed; nothing is written then.
        if (core == null) {
            display.println("Core dump failed.");
            return;
        }
        // Overwrites CoreDump.bin in the working directory.
        File file = new File("CoreDump.bin");
        Files.write(file.toPath(), core);
        display.println("Core dump of " + core.length + " bytes written to " + file.getAbsolutePath());
    }

    private void auxConnect() throws Exception {
        Device device = firstDevice();
        // With no device, or a first device that offers no aux seek task, task stays null and
        // nothing else runs.
        DeviceTask task = (device == null) ? null : device.getSeekAuxDeviceTask(DeviceController.INSTANCE.auxDevices);
        if (task == null) {
            display.println("No device offers an aux bus connection.");
            return;
        }
        DeviceController.INSTANCE.auxDevices.clear(); // the seek finds them again
        // execute starts the task and get waits for its end, so the display refresh sees its
        // result; a failure thrown by get reaches run, which reports it.
        task.execute();
        task.get();
        DeviceController.INSTANCE.refreshDeviceDisplay();
    }

    private Device firstDevice() {
        List<Device> devices = DeviceController.INSTANCE.getDeviceList();
        // The first listed device, or null when none are listed; commands that act on a single
        // device use only this one.
        return devices.isEmpty() ? null : devices.get(0);
    }

    private static void swapWindows(final JFrame show, final JFrame hide) {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                // Hides before showing, so the two windows are not both visible at once during the
                // swap.
                hide.setVisible(false);
                show.setVisible(true);
            }
        });
    }

    private static void message(final String text) {
        // invokeLater, so the command thread does not wait for the user to dismiss the message.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(basicView, text);
            }
        });
    }

    /** Runs the code on the Swing thread and waits for it. */
    private static void onSwingThread(Runnable code) {
        // On the Swing thread the code runs at once, since invokeAndWait called there throws an
        // Error.
        if (SwingUtilities.isEventDispatchThread()) {
            code.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(code);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, so the command thread's next take throws and run
            // ends.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            // A failure inside the code is rethrown with its cause; from execute it reaches run,
            // which reports it.
            throw new IllegalStateException(ex.getCause());
        }
    }

    /**
     * What the debug window writes goes through the link of the first device of the serial list,
     * acquired when its link is not connected.
     */
    private static class DeviceOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            // One byte goes out as a one-byte array through the write below.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            // Reads the first entry from a copy of serialDevices; an empty list fails the write.
            List<Device> devices = new ArrayList<Device>(DeviceController.INSTANCE.serialDevices);
            if (devices.isEmpty())
                throw new IOException("No device to send to");
            Device device = devices.get(0);
            // Acquires the device if its link is closed, then sends; any nonzero result from
            // sendData fails the write.
            if (!device.getLink().isConnected())
                device.acquire();
            if (device.getLink().sendData(data, offset, length) != 0)
                throw new IOException("Could not send to " + device);
        }
    }
}
