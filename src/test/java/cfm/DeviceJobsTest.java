package cfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfm.device.AbstractDevice;
import cfm.device.AdvancedVX;
import cfm.device.Device;
import cfm.device.NexStarPlusHC;
import cfm.device.SsaCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.PackageMaker;

/**
 * The device jobs of the main and debug windows, in the order a user takes them: search, update
 * all, core dump.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        TestApp.start();
    }

    @Test
    public void a_searchFindsTheHandControlThenTheMotorControllerAndCamera() throws Exception {
        TestApp.search("3 devices found");
        List<Device> devices = DeviceController.INSTANCE.getDeviceList();
        assertTrue(devices.get(0) instanceof NexStarPlusHC);
        assertEquals("4.0.0", ((AbstractDevice) devices.get(0)).bootVersion.toString());
        assertTrue(devices.get(1) instanceof AdvancedVX);
        assertEquals("1.0.0", ((AbstractDevice) devices.get(1)).appVersion.toString());
        assertTrue(devices.get(2) instanceof SsaCamera);
        TestApp.waitFor(() -> MasterTask.getBasicView().updateButton.isEnabled(), 5000);
    }

    @Test
    public void b_updateAllInstallsEachPackageAtItsAddress() throws Exception {
        PackageMaker.write(new File("Packages"), "1.2.3");
        TestApp.updateAll();
        List<Device> devices = DeviceController.INSTANCE.getDeviceList();
        assertEquals(Device.Status.UPDATE_COMPLETED, devices.get(0).getStatus());
        assertEquals(Device.Status.UPDATE_COMPLETED, devices.get(1).getStatus());
        for (String prefix : new String[]{"BOOT", "APP_GEM", "DB_4", "DB_5", "DB_6_en", "DB_6_ru", "FONT_alpha"}) {
            File file = TestApp.packageFile("Packages/Plus", prefix);
            byte[] image = TestApp.image(file);
            assertArrayEquals(file.getName(), image, TestApp.devices.handControlMemory(TestApp.startAddress(file), image.length));
        }
        File mc = TestApp.packageFile("Packages/AdvancedVX", "AdvancedVX_APP_");
        byte[] image = TestApp.image(mc);
        assertArrayEquals(image, TestApp.devices.motorControllerMemory(TestApp.startAddress(mc), image.length));
        assertEquals("1.2.3", ((AbstractDevice) devices.get(1)).appVersion.toString());
    }

    @Test
    public void c_coreDumpReturnsWhatTheUpdateWrote() throws Exception {
        final File dump = new File("CoreDump.bin");
        dump.delete();
        MasterTask.add(GuiCommand.Types.READ_CORE);
        TestApp.waitFor(() -> dump.length() == 0x10000, 90000);
        byte[] core = Files.readAllBytes(dump.toPath());
        for (String prefix : new String[]{"BOOT", "APP_GEM"}) {
            File file = TestApp.packageFile("Packages/Plus", prefix);
            byte[] image = TestApp.image(file);
            int address = TestApp.startAddress(file);
            assertArrayEquals(image, Arrays.copyOfRange(core, address, address + image.length));
        }
    }
}
