package cfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfm.dialog.ChoiceDialog;
import cfm.viewer.NullViewer;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.DeviceStandIn;

/**
 * Starts, once for all tests, the device stand-in on a pseudo-terminal linked as /dev/ttyUSB9 and
 * on TCP port 2000, then the program itself, in the working directory target/work.
 */
final class TestApp {

    /**
     * A non-null value also marks that start has already run.
     */
    static DeviceStandIn devices;
    // every line the program prints on its display
    static final List<String> lines = new CopyOnWriteArrayList<String>();

    private TestApp() {
    }

    /**
     * Every test class calls this; synchronized together with the check below makes the setup run
     * once per JVM.
     */
    static synchronized void start() throws Exception {
        if (devices != null)
            return;
        // Remove earlier packages and settings, and write fixed ones, so every run starts alike.
        // All paths are relative to the working directory.
        deleteAll(new File("Packages"));
        Files.deleteIfExists(Path.of("linkConfig.ini"));
        Files.writeString(Path.of("cfmConfig.ini"), "Variant=AUTO\nLanguage=AUTO\nWorkOffline=FALSE\n"
                + "CfmUpdates=FALSE\nSuppressConnectionDialog=TRUE\n");
        String pty = new File("standin-pty").getAbsolutePath();
        // Remove an old link so the wait below succeeds only once this socat has made its own.
        Files.deleteIfExists(Path.of(pty));
        // socat joins two raw pseudo-terminals without echo: the program opens /dev/ttyUSB9 and
        // DeviceStandIn serves the other end. Both ends are symlinks made by link=.
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB9",
                "pty,raw,echo=0,link=" + pty).inheritIO().start();
        // socat is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        waitFor(() -> new File(pty).exists() && new File("/dev/ttyUSB9").exists(), 5000);
        devices = new DeviceStandIn();
        devices.serveSerial(pty);
        devices.serveTcp(2000);
        CelestronFirmwareManager.main(new String[0]);
        // The program is ready once its main window shows with the device button enabled; this
        // gets up to 20 seconds.
        waitFor(() -> MasterTask.getBasicView() != null && MasterTask.getBasicView().isShowing()
                && MasterTask.getBasicView().deviceButton.isEnabled(), 20000);
        // From here on every display line is also kept in lines.
        MasterTask.getInstance().getDisplay().addDisplay(new NullViewer() {
            @Override
            public void println(String line) {
                lines.add(line);
            }
        });
    }

    /** Searches for devices as the main window's search button does. */
    static void search(String expected) throws Exception {
        final BasicView view = MasterTask.getBasicView();
        // Cleared so the wait below cannot match the text of an earlier search.
        view.deviceTextLabel.setText("");
        MasterTask.add(GuiCommand.Types.BUILD_DEVICE_LIST_INSTALL);
        waitFor(() -> view.deviceTextLabel.getText().endsWith("found"), 30000);
        assertEquals(expected, view.deviceTextLabel.getText());
    }

    /** Updates all devices as the main window's update button does. */
    static void updateAll() throws Exception {
        MasterTask.add(GuiCommand.Types.INSTALL_PACKAGES);
        updateEnds();
    }

    /**
     * Closes the messages an update ends with: the camera's on an OS it cannot update it on, then
     * the last one.
     */
    static void updateEnds() throws Exception {
        // Each message gets up to 3 minutes. A null on timeout makes the assertion below fail.
        String message = closeMessage(180000);
        if (message != null && message.startsWith("OS Name: "))
            message = closeMessage(180000);
        assertEquals("It is now safe to power cycle your mount.", message);
    }

    /** Makes a choice in a dialog and presses its Select button, as a user would. */
    static void select(final ChoiceDialog dialog, final AbstractButton choice) throws Exception {
        // Runs on the event thread and returns after the click handlers have run. Only JButtons
        // placed directly on the content pane are clicked; buttons nested in panels are not
        // reached.
        SwingUtilities.invokeAndWait(() -> {
            choice.setSelected(true);
            for (Component c : dialog.getContentPane().getComponents())
                if (c instanceof JButton)
                    ((JButton) c).doClick();
        });
    }

    static AdvancedView advancedView() {
        for (Frame frame : Frame.getFrames())
            if (frame instanceof AdvancedView)
                return (AdvancedView) frame;
        // Null when no AdvancedView frame exists.
        return null;
    }

    /** Clicks the debug window's button of that field name, as a user would. */
    static void click(String button) throws Exception {
        // getDeclaredField finds only fields declared in AdvancedView itself, not inherited ones.
        // setAccessible lets private fields be read.
        java.lang.reflect.Field field = AdvancedView.class.getDeclaredField(button);
        field.setAccessible(true);
        final Component c = (Component) field.get(advancedView());
        // A lone MOUSE_CLICKED event at (5, 5) with no press or release, so only mouseClicked
        // listeners react to it; a JButton's ActionListeners do not fire.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false)));
    }

    /** @return the image of a package file, after its 16-byte header */
    static byte[] image(File packageFile) throws IOException {
        byte[] bytes = Files.readAllBytes(packageFile.toPath());
        // A file shorter than 16 bytes makes copyOfRange throw IllegalArgumentException.
        return Arrays.copyOfRange(bytes, 16, bytes.length);
    }

    static int startAddress(File packageFile) throws IOException {
        // The start address is the little-endian int at byte 8 of the header; for example, bytes
        // 00 10 00 00 give 0x1000.
        return ByteBuffer.wrap(Files.readAllBytes(packageFile.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    static File packageFile(String folder, String prefix) {
        // The first matching name in listFiles order, which is unspecified. No match throws
        // ArrayIndexOutOfBoundsException; a missing folder throws NullPointerException.
        return new File(folder).listFiles((dir, name) -> name.startsWith(prefix))[0];
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is tested before the deadline, so one already true passes even with 0 ms.
        // It is polled every 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Presses OK on the message the program shows, as a user would, waiting for it up to millis.
     *
     * @return the text of the message
     */
    static String closeMessage(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    // Disposing ends a blocking message dialog without any button being pressed.
                    window.dispose();
                    // String.valueOf turns a message that is not a String into its toString text.
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        // Null on timeout, not a failed assertion.
        return null;
    }

    static void deleteAll(File folder) throws IOException {
        if (!folder.exists())
            return;
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            // Reverse order puts each folder's contents before the folder, so every folder is
            // empty when it is deleted. Failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
