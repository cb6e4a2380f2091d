/*
 * Runs a device search and a full update with ConnectionType set to WiFi, so the program reaches
 * the mount bus over the TCP port 2000 that TestApp.start serves. After the class, the setting
 * goes back to Serial so that later classes use the serial line again.
 */
package cfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfm.device.AbstractDevice;
import cfm.device.Device;
import cfm.device.Evolution;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PackageMaker;

/** Search and update over WiFi, where the mount bus is reached over TCP. */
public class WifiJobsTest {

    @BeforeClass
    public static void chooseWifi() throws Exception {
        TestApp.start();
        DeviceController.INSTANCE.config.setProperty("ConnectionType", "WiFi");
    }

    @AfterClass
    public static void chooseSerial() {
        DeviceController.INSTANCE.config.setProperty("ConnectionType", "Serial");
    }

    @Test
    public void searchFindsTheMotorControllerAndUpdateProgramsIt() throws Exception {
        TestApp.search("1 device found");
        List<Device> devices = DeviceController.INSTANCE.getDeviceList();
        assertTrue(devices.get(0) instanceof Evolution);
        assertEquals("1.0.0", ((AbstractDevice) devices.get(0)).appVersion.toString());

        // Puts packages for version 1.2.3 in the Packages folder, which is newer than the 1.0.0
        // found above.
        PackageMaker.write(new File("Packages"), "1.2.3");
        TestApp.updateAll();
        assertEquals(Device.Status.UPDATE_COMPLETED, devices.get(0).getStatus());
        File evolution = TestApp.packageFile("Packages/Evolution", "Evolution_APP_");
        byte[] image = TestApp.image(evolution);
        // Checks the update byte for byte. The package image after its 16-byte header must appear
        // in the motor controller's memory at the start address read little-endian from header
        // offset 8.
        assertArrayEquals(image, TestApp.devices.motorControllerMemory(TestApp.startAddress(evolution), image.length));
    }
}
