/*
 * Runs the program's device jobs end to end against the devices TestApp provides, whose memory and
 * clock the assertions read directly. Tests run in name order and share one program instance, so
 * each depends on what the earlier ones left behind: the devices found by the search, and the
 * images written by update all that the core dump test reads back. Jobs are started through
 * MasterTask.add or button clicks, and TestApp.waitFor polls for their end, often for a line
 * collected in TestApp.lines.
 */
package cfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfm.device.AbstractDevice;
import cfm.device.AdvancedVX;
import cfm.device.Device;
import cfm.device.NexStarPlusHC;
import cfm.device.SsaCamera;
import cfm.device.task.DeviceTask;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.PackageMaker;
import standin.TimeServer;

/**
 * The device jobs of the main and debug windows, in the order a user takes them: search, update
 * all, core dump, load package, aux bus connect, get version, get and set time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {

    /**
     * Started once for the class, so device list and memory carry over from test to test.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    @Test
    public void a_searchFindsTheHandControlThenTheMotorControllerAndCamera() throws Exception {
        // Later tests index the device list by this order: 0 hand control, 1 motor controller, 2
        // camera.
        TestApp.search("3 devices found");
        List<Device> devices = DeviceController.INSTANCE.getDeviceList();
        assertTrue(devices.get(0) instanceof NexStarPlusHC);
        assertEquals("4.0.0", ((AbstractDevice) devices.get(0)).bootVersion.toString());
        assertTrue(devices.get(1) instanceof AdvancedVX);
        assertEquals("1.0.0", ((AbstractDevice) devices.get(1)).appVersion.toString());
        assertTrue(devices.get(2) instanceof SsaCamera);
        // Waiting for the update button keeps the next test from starting before the search job
        // has ended.
        TestApp.waitFor(() -> MasterTask.getBasicView().updateButton.isEnabled(), 5000);
    }

    @Test
    public void b_updateAllInstallsEachPackageAtItsAddress() throws Exception {
        // Writes version 1.2.3 packages under Packages, which update all then installs.
        PackageMaker.write(new File("Packages"), "1.2.3");
        TestApp.updateAll();
        List<Device> devices = DeviceController.INSTANCE.getDeviceList();
        assertEquals(Device.Status.UPDATE_COMPLETED, devices.get(0).getStatus());
        assertEquals(Device.Status.UPDATE_COMPLETED, devices.get(1).getStatus());
        for (String prefix : new String[]{"BOOT", "APP_GEM", "DB_4", "DB_5", "DB_6_en", "DB_6_ru", "FONT_alpha"}) {
            File file = TestApp.packageFile("Packages/Plus", prefix);
            byte[] image = TestApp.image(file);
            // Each hand control image must appear in device memory at the start address taken from
            // its own package file.
            assertArrayEquals(file.getName(), image, TestApp.devices.handControlMemory(TestApp.startAddress(file), image.length));
        }
        File mc = TestApp.packageFile("Packages/AdvancedVX", "AdvancedVX_APP_");
        byte[] image = TestApp.image(mc);
        assertArrayEquals(image, TestApp.devices.motorControllerMemory(TestApp.startAddress(mc), image.length));
        // The motor controller's appVersion must read back the package's 1.2.3 after the update.
        assertEquals("1.2.3", ((AbstractDevice) devices.get(1)).appVersion.toString());
    }

    @Test
    public void c_coreDumpReturnsWhatTheUpdateWrote() throws Exception {
        final File dump = new File("CoreDump.bin");
        // Deleting the old dump first means only a new file can satisfy the wait below; the dump
        // is complete at 0x10000 bytes.
        dump.delete();
        MasterTask.add(GuiCommand.Types.READ_CORE);
        TestApp.waitFor(() -> dump.length() == 0x10000, 90000);
        byte[] core = Files.readAllBytes(dump.toPath());
        for (String prefix : new String[]{"BOOT", "APP_GEM"}) {
            File file = TestApp.packageFile("Packages/Plus", prefix);
            byte[] image = TestApp.image(file);
            int address = TestApp.startAddress(file);
            // The dump is indexed by memory address, so each image is expected at its start
            // address within it.
            assertArrayEquals(image, Arrays.copyOfRange(core, address, address + image.length));
        }
    }

    @Test
    public void d_loadPackageInstallsTheFileAtItsStartAddress() throws Exception {
        // A second package set, version 2.0.0 under own, gives load package a different file than
        // the one update all installed.
        PackageMaker.write(new File("own"), "2.0.0");
        File file = TestApp.packageFile("own/Plus", "DB_5");
        DeviceTask task = DeviceController.INSTANCE.getDeviceList().get(0).loadPackage(file);
        TestApp.waitFor(task::isFinished, 30000);
        // get rethrows a failed task as ExecutionException, which fails the test.
        task.get();
        byte[] image = TestApp.image(file);
        assertArrayEquals(image, TestApp.devices.handControlMemory(TestApp.startAddress(file), image.length));
    }

    @Test
    public void e_auxBusConnectAgainKeepsOneEntryPerDevice() throws Exception {
        TestApp.lines.clear();
        MasterTask.add(GuiCommand.Types.AUX_CONNECT);
        // The second connect must not add devices again; the list must still hold 3.
        MasterTask.add(GuiCommand.Types.AUX_CONNECT);
        MasterTask.add(GuiCommand.Types.DEBUG2);
        // The DEBUG2 output, queued after both connects, is the sign that the job run has ended.
        TestApp.waitFor(() -> TestApp.lines.stream().anyMatch(l -> l.contains(" link message: ")), 60000);
        assertEquals(3, DeviceController.INSTANCE.getDeviceList().size());
    }

    @Test
    public void f_getVersionReportsEachDevice() throws Exception {
        TestApp.lines.clear();
        MasterTask.add(GuiCommand.Types.DEBUG1);
        MasterTask.add(GuiCommand.Types.DEBUG2);
        TestApp.waitFor(() -> TestApp.lines.stream().anyMatch(l -> l.contains(" link message: ")), 30000);
        // Each of the three devices must print one boot version line and one app info line.
        assertEquals(3, TestApp.lines.stream().filter(l -> l.contains("  boot version: ")).count());
        assertEquals(3, TestApp.lines.stream().filter(l -> l.startsWith("app info: ")).count());
        assertTrue(TestApp.lines.stream().noneMatch(l -> l.startsWith("Command DEBUG1 failed")));
    }

    @Test
    public void g_setTimeSetsTheClockToTheTimeServersTimeThenTheScanListsEachDeviceOnce() throws Exception {
        final AdvancedView view = TestApp.advancedView();
        // The server's offset of 7200000 matches the 7200 s the clock assertion below expects; 123
        // is its port.
        DatagramSocket timeServer = TimeServer.start(7200000, 123);
        try {
            TestApp.click("getTimeB");
            TestApp.waitFor(() -> view.timeOffset != null, 20000);
        } finally {
            // Closed once getTimeB has stored view.timeOffset, which setTimeB then uses.
            timeServer.close();
        }
        TestApp.lines.clear();
        TestApp.click("setTimeB");
        // setTimeB ends with a scan that prints the Devices found line.
        TestApp.waitFor(() -> TestApp.lines.stream().anyMatch(l -> l.startsWith("Devices found: ")), 60000);
        int[] c = TestApp.devices.clock();
        // The clock fields are read as year, month, day, hour, minute, second and taken as UTC.
        long clock = LocalDateTime.of(c[0], c[1], c[2], c[3], c[4], c[5]).toEpochSecond(ZoneOffset.UTC);
        // Expected now plus 7200 s, within 10 s.
        assertEquals(System.currentTimeMillis() / 1000 + 7200, clock, 10);
        assertTrue(TestApp.lines.contains("Devices found: 3"));
    }
}
