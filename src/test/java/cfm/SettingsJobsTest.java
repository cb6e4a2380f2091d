/*
 * Drives the running program through its command queue with MasterTask.add. It checks the results
 * where a user would see them: the saved cfmConfig.ini, button states, dialogs and the written
 * debug file. TestApp.start launches the program once for the whole class. Each test polls with
 * TestApp.waitFor rather than checking right after the command.
 */
package cfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu settings, the options dialogs and saving the debug information. */
public class SettingsJobsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    @After
    public void restore() {
        // Sets the three settings back to the values TestApp.start writes, so one test's choice
        // does not carry into the next.
        MasterTask.config.setProperty("Variant", "AUTO");
        MasterTask.config.setProperty("Language", "AUTO");
        MasterTask.config.setProperty("WorkOffline", "FALSE");
    }

    /**
     * Reads one key as stored on disk in cfmConfig.ini in the working directory. It returns null
     * both when the file cannot be read and when the key is absent, so callers write
     * "TRUE".equals(...) to stay null-safe.
     */
    static String saved(String key) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("cfmConfig.ini")) {
            properties.load(in);
        } catch (IOException ex) {
            return null;
        }
        return properties.getProperty(key);
    }

    @Test
    public void workOfflineIsSavedAndTurnsTheDownloadOff() throws Exception {
        final BasicView view = MasterTask.getBasicView();
        MasterTask.add(GuiCommand.Types.WORK_OFFLINE);
        // Both parts must hold in the same poll: the setting has reached the file, and the
        // internetButton is disabled; going back online must undo both.
        TestApp.waitFor(() -> "TRUE".equals(saved("WorkOffline")) && !view.internetButton.isEnabled(), 5000);
        MasterTask.add(GuiCommand.Types.WORK_ONLINE);
        TestApp.waitFor(() -> "FALSE".equals(saved("WorkOffline")) && view.internetButton.isEnabled(), 5000);
    }

    @Test
    public void theLanguageChosenInItsDialogIsSaved() throws Exception {
        final cfm.dialog.LanguageDialog dialog = MasterTask.getInstance().getLd();
        MasterTask.add(GuiCommand.Types.SET_LANGUAGES_VISIBLE);
        TestApp.waitFor(dialog::isShowing, 5000);
        // The automatic choice is expected first, matching Language=AUTO as set by TestApp.start
        // and restore.
        assertTrue(dialog.automaticRB.isSelected());
        // TestApp.select ticks the Asian option and clicks every JButton in the content pane; the
        // test expects that to save ASIAN, set selectButtonPressed and hide the dialog.
        TestApp.select(dialog, dialog.selectAsianRB);
        TestApp.waitFor(() -> "ASIAN".equals(saved("Language")), 5000);
        assertTrue(dialog.selectButtonPressed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void saveDebugInfoWritesBothTextAreas() throws Exception {
        File file = new File("DebugInfo.txt");
        // Any file left from an earlier run is removed so that the contents read below come from
        // this save; the result of delete is ignored because a missing file is fine.
        file.delete();
        MasterTask.getInstance().getDisplay().println("a line for the debug file");
        AdvancedView view = TestApp.advancedView();
        // The packet trace is toggled once before and once after the link-display print, so it
        // ends in the state it started in.
        view.togglePacketTrace();
        MasterTask.getInstance().getLinkDisplay().println("a packet for the debug file");
        view.togglePacketTrace();
        MasterTask.add(GuiCommand.Types.SAVE_DEBUG_INFO);
        // closeMessage dismisses the confirmation and returns its text, which must name the file's
        // absolute path.
        assertEquals("Debug information saved in " + file.getAbsolutePath(), TestApp.closeMessage(5000));
        String saved = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        assertTrue(saved.contains("a line for the debug file") && saved.contains("a packet for the debug file"));
    }
}
