/*
 * Tests the rules behind updates: the packages the hand control's programmer chooses, the package
 * files the bootloader task refuses, and how a collection retries a failing package. Setup writes
 * version 1.2.3 packages and finds the hand control once. hold moves chosen package files into the
 * held folder, and after each test restore moves them back and resets Variant, Language and
 * WorkOffline. program runs the programmer as update all does, and loaded searches the collected
 * lines for a package that was loaded. changed makes a copy of a package with one altered byte,
 * and refusal returns the reason the load failed.
 */
package cfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfm.device.Device;
import cfm.device.NexStarPlusProgrammer;
import cfm.device.PlusDevice;
import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.device.task.NullTask;
import cfm.device.task.ProgramSsaTask;
import cfm.dialog.VariantDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PackageMaker;

/**
 * The rules updates rest on: which packages the hand control's programmer chooses, which package
 * files the bootloader task refuses, and how a collection retries a failing package.
 */
public class PackageRulesTest {

    /**
     * First entry of the device list after the search; every test here uses this one device.
     */
    static PlusDevice handControl;
    /**
     * Folder where hold parks package files; restore returns each file to Packages/Plus.
     */
    static final File held = new File("held");

    @BeforeClass
    public static void findTheHandControl() throws Exception {
        TestApp.start();
        PackageMaker.write(new File("Packages"), "1.2.3");
        TestApp.search("3 devices found");
        handControl = (PlusDevice) DeviceController.INSTANCE.getDeviceList().get(0);
    }

    @After
    public void restore() throws Exception {
        MasterTask.config.setProperty("Variant", "AUTO");
        MasterTask.config.setProperty("Language", "AUTO");
        MasterTask.config.setProperty("WorkOffline", "FALSE");
        // Files still held are moved back even after a test failed, so later tests see the full
        // package set.
        if (held.exists())
            for (File file : held.listFiles())
                Files.move(file.toPath(), new File("Packages/Plus", file.getName()).toPath());
    }

    /** Moves the package files of the given prefixes out of Packages/Plus. */
    static void hold(String... prefixes) throws Exception {
        held.mkdirs();
        for (String prefix : prefixes) {
            File file = TestApp.packageFile("Packages/Plus", prefix);
            Files.move(file.toPath(), new File(held, file.getName()).toPath());
        }
    }

    /** Runs the hand control's programmer, as update all does, and waits for its packages. */
    static void program() throws Exception {
        TestApp.lines.clear();
        final BasicView view = MasterTask.getBasicView();
        // Disabling the button first means the wait below ends when the programmer re-enables it,
        // not at once.
        view.enableUpdateAction(false);
        // program returns null here when it started its packages, and that null is required.
        assertNull(new NexStarPlusProgrammer(handControl).program());
        TestApp.waitFor(() -> view.updateButton.isEnabled(), 60000);
    }

    static boolean loaded(String prefix) {
        // The loaded file is recognised by its prefix under Plus/ in a line starting with this
        // exact text.
        return TestApp.lines.stream().anyMatch(l -> l.startsWith("LOADING PACAKGE") && l.contains("Plus/" + prefix));
    }

    @Test
    public void automaticVariantAndLanguageFollowTheApplicationInstalled() throws Exception {
        MasterTask.config.setProperty("Variant", "AAM");
        MasterTask.config.setProperty("Language", "ALPHABET");
        // With Variant AAM and Language ALPHABET set, the AAM application is installed at 0x8000,
        // where its image is then compared.
        program();
        File aam = TestApp.packageFile("Packages/Plus", "APP_AAM");
        assertArrayEquals(TestApp.image(aam), TestApp.devices.handControlMemory(0x8000, TestApp.image(aam).length));

        MasterTask.config.setProperty("Variant", "AUTO");
        MasterTask.config.setProperty("Language", "AUTO");
        // On AUTO, the programmer must pick AAM and the en database, matching the application now
        // installed.
        program();
        assertTrue(loaded("APP_AAM"));
        assertTrue(loaded("DB_6_en"));
        assertTrue(!loaded("APP_GEM") && !loaded("DB_6_ja"));
        assertEquals(Device.Status.UPDATE_COMPLETED, handControl.getStatus());
    }

    @Test
    public void aVariantAnsweredWhenTheUpdateAsksAppliesToThatUpdateOnly() throws Exception {
        // SHOW makes the update ask through VariantDialog; choosing alt-az loads APP_AAM, yet the
        // saved Variant stays SHOW.
        MasterTask.config.setProperty("Variant", "SHOW");
        TestApp.lines.clear();
        MasterTask.add(GuiCommand.Types.INSTALL_PACKAGES);
        VariantDialog dialog = MasterTask.getInstance().getVd();
        TestApp.waitFor(dialog::isShowing, 30000);
        TestApp.select(dialog, dialog.selectAltAzRB);
        TestApp.updateEnds();
        assertTrue(loaded("APP_AAM") && !loaded("APP_GEM"));
        assertEquals("SHOW", SettingsJobsTest.saved("Variant"));
    }

    @Test
    public void aMissingPackageStopsTheUpdateOnline() throws Exception {
        // Online, a missing DB_4 makes program throw IllegalArgumentException naming the package.
        hold("DB_4");
        try {
            new NexStarPlusProgrammer(handControl).program();
            fail("a missing package was accepted online");
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().startsWith("Required package:DB_4"));
        }
    }

    @Test
    public void offlineAMissingGroupOfPackagesMeansNoUpdate() throws Exception {
        // Offline, with DB_4 and DB_5 missing, program returns null, does no update and reports it
        // on the label and in a line.
        MasterTask.config.setProperty("WorkOffline", "TRUE");
        hold("DB_4", "DB_5");
        TestApp.lines.clear();
        assertNull(new NexStarPlusProgrammer(handControl).program());
        assertEquals("Insuffient files: no update attempted", MasterTask.getBasicView().taskTextLabel.getText());
        assertTrue(TestApp.lines.contains("mandatory files are missing for NexStar+ update"));
    }

    @Test
    public void offlineAMissingPackageFolderMeansNoUpdate() throws Exception {
        MasterTask.config.setProperty("WorkOffline", "TRUE");
        // Both folders are moved back in finally; the camera task's result then holds its
        // empty-directory error.
        Files.move(Path.of("Packages/Plus"), Path.of("Plus.away"));
        Files.move(Path.of("Packages/SSA"), Path.of("SSA.away"));
        try {
            TestApp.lines.clear();
            assertNull(new NexStarPlusProgrammer(handControl).program());
            assertTrue(TestApp.lines.contains("mandatory files are missing for NexStar+ update"));
            DeviceTask camera = new ProgramSsaTask(DeviceController.INSTANCE.getDeviceList().get(2));
            DeviceController.execute(camera);
            TestApp.waitFor(camera::isFinished, 30000);
            assertEquals("SSA firmware directory is empty", camera.get().toString());
        } finally {
            Files.move(Path.of("Plus.away"), Path.of("Packages/Plus"));
            Files.move(Path.of("SSA.away"), Path.of("Packages/SSA"));
        }
    }

    @Test
    public void releaseCancelsALoadThatWaitsForTheLink() throws Exception {
        // The busy task holds the link for 1000, so the load waits behind it; release must cancel
        // the waiting load, and busy still finishes.
        NullTask busy = new NullTask(1000);
        handControl.getLink().execute(busy);
        DeviceTask task = handControl.loadPackage(TestApp.packageFile("Packages/Plus", "DB_5"));
        handControl.release();
        assertTrue(task.isCancelled());
        TestApp.waitFor(busy::isFinished, 5000);
    }

    /** @return a copy of a package file with one header or image byte changed */
    static File changed(String prefix, int index, int value) throws Exception {
        byte[] bytes = Files.readAllBytes(TestApp.packageFile("Packages/Plus", prefix).toPath());
        // The chosen index is overwritten with the given value, and the result goes to a new file,
        // so Packages/Plus is left unchanged.
        bytes[index] = (byte) value;
        File file = new File("changed_" + prefix + "_1.2.3.cfm");
        Files.write(file.toPath(), bytes);
        return file;
    }

    static String refusal(File packageFile) throws Exception {
        DeviceTask task = handControl.loadPackage(packageFile);
        TestApp.waitFor(task::isFinished, 30000);
        try {
            task.get();
        } catch (ExecutionException ex) {
            // The refusal text is the message of the cause wrapped in ExecutionException; a get
            // that returns means the package was installed, and the test fails.
            return ex.getCause().getMessage();
        }
        fail("the package was installed");
        return null;
    }

    @Test
    public void aPackageWhoseCrcDoesNotMatchIsRefused() throws Exception {
        File db4 = TestApp.packageFile("Packages/Plus", "DB_4");
        // ~b differs from b in every bit, so byte 20 always changes and the CRC check fails; the
        // first 64 bytes at the start address must be unchanged afterwards.
        File bad = changed("DB_4", 20, ~Files.readAllBytes(db4.toPath())[20]);
        byte[] before = TestApp.devices.handControlMemory(TestApp.startAddress(db4), 64);
        assertEquals("ERROR: file's CRC does not match file Image info", refusal(bad));
        assertArrayEquals(before, TestApp.devices.handControlMemory(TestApp.startAddress(db4), 64));
    }

    @Test
    public void aPackageNeedingANewerProgramIsRefused() throws Exception {
        // Setting byte 7 of DB_5 to 2 must give the version refusal.
        assertEquals("CFM Version Violation", refusal(changed("DB_5", 7, 2)));
    }

    @Test
    public void aCollectionRetriesAFailingPackageThenHalts() throws Exception {
        File db4 = TestApp.packageFile("Packages/Plus", "DB_4");
        File bad = changed("DB_4", 20, ~Files.readAllBytes(db4.toPath())[20]);
        TestApp.lines.clear();
        CollectionTask collection = new CollectionTask(handControl, new File[]{bad});
        // startCollectionTask returns true when it accepts the collection.
        assertTrue(handControl.startCollectionTask(collection));
        TestApp.waitFor(collection::isFinished, 60000);
        String error = collection.get().toString();
        // Five loads of package 1 of 1 are expected, the first try and retries up to attempt 4,
        // and then the collection halts and the device's status is ERROR.
        assertTrue(error, error.contains("retry attempt 4.") && error.endsWith("Collection Halted because a program operation failed."));
        assertEquals(5, TestApp.lines.stream().filter(l -> l.startsWith("LOADING PACAKGE: 1 of 1")).count());
        assertEquals(Device.Status.ERROR, handControl.getStatus());
    }
}
