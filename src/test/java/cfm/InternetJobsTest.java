/*
 * Checks package download, the check for a newer program version, and the SNTP time offset against
 * local HTTP and time servers. The class builds a fresh update-site folder holding version 1.3.0
 * packages and a program jar of version 2.0.0, then serves it on port 80 until the class ends.
 * download queues the main window's download job and returns the internet label's text. goOnline
 * resets WorkOffline and CfmUpdates after each test, so tests don't depend on each other's order.
 */
package cfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cfm.viewer.NullViewer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PackageMaker;
import standin.TimeServer;
import standin.UpdateServer;

/**
 * Package download and program-update check against the update server stand-in, and the time
 * from the time server stand-in.
 */
public class InternetJobsTest {

    static HttpServer server;

    @BeforeClass
    public static void startTheUpdateServer() throws Exception {
        TestApp.start();
        File site = new File("update-site");
        // Clearing the site first keeps files left by an earlier run out of what is served.
        TestApp.deleteAll(site);
        PackageMaker.write(new File(site, "updates/CFM"), "1.3.0");
        new File(site, "updates/CFM/CFM").mkdirs();
        // Only the jar's name carries the newer version the program announces; its one-byte
        // content is not checked.
        Files.write(new File(site, "updates/CFM/CFM/FirmwareManager_2.0.0.jar").toPath(), new byte[]{1});
        server = UpdateServer.start(site, 80);
    }

    @AfterClass
    public static void stopTheUpdateServer() {
        server.stop(0);
    }

    @After
    public void goOnline() {
        MasterTask.config.setProperty("WorkOffline", "FALSE");
        MasterTask.config.setProperty("CfmUpdates", "FALSE");
    }

    /** Downloads as the main window's download button does; @return the internet panel's label */
    static String download() throws Exception {
        final JLabel label = MasterTask.getBasicView().internetTextLabel;
        // The label is emptied first so the wait ends on new text; offline the label stays empty,
        // so the offline line also ends the wait.
        label.setText("");
        TestApp.lines.clear();
        MasterTask.add(GuiCommand.Types.DOWNLOAD_FILES_INSTALL);
        TestApp.waitFor(() -> !label.getText().isEmpty()
                || TestApp.lines.contains("Working offline: packages are not downloaded."), 20000);
        return label.getText();
    }

    @Test
    public void downloadFillsThePackageFoldersAndAnnouncesANewerProgram() throws Exception {
        // With CfmUpdates on, the download also reports the newer program in a message, which
        // closeMessage reads and closes.
        MasterTask.config.setProperty("CfmUpdates", "TRUE");
        assertEquals("19 packages downloaded", download());
        assertTrue(new File("Packages/Plus/APP_GEM_1.3.0.cfm").isFile() && new File("Packages/SS/SS_APP_1.3.0.cfm").isFile()
                && new File("Packages/SSA/SSA_APP_1.3.0.cfm").isFile());
        assertEquals("Version 2.0.0 of this program is available at "
                + "http://updates.example/updates/CFM/CFM/FirmwareManager_2.0.0.jar", TestApp.closeMessage(5000));

        MasterTask.config.setProperty("CfmUpdates", "FALSE");
        // With the packages already in place, the second download reports 0, and with CfmUpdates
        // off no program message appears.
        assertEquals("0 packages downloaded", download());
        assertNull(TestApp.closeMessage(1000));
    }

    @Test
    public void offlineNothingIsDownloaded() throws Exception {
        MasterTask.add(GuiCommand.Types.WORK_OFFLINE);
        TestApp.deleteAll(new File("Packages/Plus"));
        // Offline, the label stays empty and the deleted folder is not created again.
        assertEquals("", download());
        assertFalse(new File("Packages/Plus").exists());
    }

    @Test
    public void timeOffsetComesFromTheTimeServers() throws Exception {
        // An offset of 1500 must come back as about 1.5 from op.get, within 0.1.
        DatagramSocket timeServer = TimeServer.start(1500, 123);
        try {
            // The data consumer does nothing and NullViewer takes the output, so only get's result
            // is checked.
            SntpOp op = new SntpOp(data -> { }, new NullViewer());
            op.execute();
            assertEquals(1.5, op.get(), 0.1);
        } finally {
            timeServer.close();
        }
    }
}
