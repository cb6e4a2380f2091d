package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the mount bus behind the hand control (or behind WiFi): motor controller at 0x10,
 * camera at 0xB4 and clock at 0xB2, answering AUX frames.
 */
final class MountBus {

    static final int MC = 0x10;
    static final int CAMERA = 0xB4;
    static final int RTC = 0xB2;
    static final int MC_BOOT_VERSION = 0x02050000;

    private final String tag;
    private final int mcModel;
    private final Memory mcMemory;
    private final File cameraDrive;

    /** The motor controller's bootloader while it runs, else null. */
    Bootloader mcBoot;
    /** Set by a boot start; the bootloader sends its sync ACK after the next baud change. */
    boolean syncPending;

    private byte[] cameraVersion = {1, 2, 0, 0};
    private boolean cameraDriveOn;
    private long cameraBackAt;
    /** The clock as last set: year, month, day, hour, minute, second. */
    private final int[] rtc = new int[6];

    MountBus(String tag, int mcModel, Memory mcMemory, File cameraDrive) {
        this.tag = tag;
        this.mcModel = mcModel;
        this.mcMemory = mcMemory;
        this.cameraDrive = cameraDrive;
    }

    /** Answers one AUX frame. */
    void handle(byte[] f, FrameWriter out) throws IOException {
        int src = f[2] & 0xFF;
        int dst = f[3] & 0xFF;
        int cmd = f[4] & 0xFF;
        int nParams = f.length - 6;
        String what;
        byte[] reply = null;

        if (dst == MC && mcBoot != null) {
            what = "motor controller in bootloader, no reply";
        } else if (dst == MC && cmd == 0x05) {
            what = "motor controller model";
            reply = Frames.aux(dst, src, cmd, (byte) mcModel);
        } else if (dst == MC && cmd == 0xFE) {
            what = "motor controller version";
            reply = Frames.aux(dst, src, cmd, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
        } else if (dst == MC && cmd == 0x8A) {
            what = "motor controller boot start";
            mcBoot = new Bootloader(tag + "MC ", MC_BOOT_VERSION, mcModel, mcMemory);
            syncPending = true;
        } else if (dst == CAMERA && System.currentTimeMillis() < cameraBackAt) {
            what = "camera rebooting, no reply";
        } else if (dst == CAMERA && cmd == 0xFE) {
            what = "camera version";
            reply = Frames.aux(dst, src, cmd, cameraVersion);
        } else if (dst == CAMERA && cmd == 0xF6 && nParams >= 1) {
            cameraDriveOn = f[5] != 0;
            what = "camera drive " + (cameraDriveOn ? "on" : "off");
            reply = Frames.aux(dst, src, cmd);
        } else if (dst == CAMERA && cmd == 0xF6) {
            what = "camera drive status";
            reply = Frames.aux(dst, src, cmd, (byte) (cameraDriveOn ? 1 : 0));
        } else if (dst == CAMERA && cmd == 0x9E) {
            what = "camera boot swap, rebooting";
            cameraBackAt = System.currentTimeMillis() + 1000;
            cameraDriveOn = false;
            takeNewCameraVersion();
        } else if (dst == CAMERA && cmd == 0x8A) {
            what = "camera boot start, no reply";
        } else if (dst == RTC && cmd == 0x84 && nParams >= 2) {
            rtc[0] = (f[5] & 0xFF) << 8 | (f[6] & 0xFF);
            what = "RTC year " + rtc[0];
        } else if (dst == RTC && cmd == 0x83 && nParams >= 2) {
            rtc[1] = f[5] & 0xFF;
            rtc[2] = f[6] & 0xFF;
            what = String.format("RTC date %04d-%02d-%02d", rtc[0], rtc[1], rtc[2]);
        } else if (dst == RTC && cmd == 0xB3 && nParams >= 3) {
            rtc[3] = f[5] & 0xFF;
            rtc[4] = f[6] & 0xFF;
            rtc[5] = f[7] & 0xFF;
            what = String.format("RTC time %02d:%02d:%02d", rtc[3], rtc[4], rtc[5]);
        } else {
            what = String.format("to 0x%02X, no reply", dst);
        }
        System.out.println(tag + "AUX <- " + Frames.hex(f) + " (" + what + ")");
        if (reply != null) {
            out.send(reply);
        }
    }

    /** @return the clock as last set: year, month, day, hour, minute, second */
    int[] clock() {
        return rtc.clone();
    }

    /** Leaves the motor controller's bootloader (end of pass-through). */
    void endBoot() {
        mcBoot = null;
        syncPending = false;
    }

    private void takeNewCameraVersion() {
        if (cameraDrive == null) {
            return;
        }
        File file = new File(cameraDrive, "starsense");
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] v = in.readNBytes(4);
            if (v.length == 4) {
                cameraVersion = v;
                System.out.println(tag + "camera takes version " + Frames.hex(v) + " from " + file);
            }
        } catch (IOException e) {
            System.out.println(tag + "camera cannot read " + file + ": " + e);
        }
    }
}
