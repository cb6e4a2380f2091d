package standin;

import crc.Crc16;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the maker's published firmware packages: writes small, valid package files
 * (.cfm) for the NexStar+ and StarSense hand controls, the two mounts and the camera.
 * Usage: PackageMaker FOLDER VERSION (version like 1.2.3).
 */
public class PackageMaker {

    static final int BOOT = 1;
    static final int APP = 2;
    static final int DATA = 3;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PackageMaker FOLDER VERSION");
            System.exit(2);
        }
        write(new File(args[0]), args[1]);
    }

    /** Writes the hand controls', the two mount controllers' and the camera's package files for the version into folder. */
    public static void write(File folder, String version) throws IOException {
        File plus = new File(folder, "Plus");
        one(plus, "BOOT_", BOOT, 0x000000, version);
        one(plus, "APP_GEM_", APP, 0x008000, version);
        one(plus, "APP_AAM_", APP, 0x008000, version);
        one(plus, "DB_4_", DATA, 0x040000, version);
        one(plus, "DB_5_", DATA, 0x060000, version);
        one(plus, "FONT_alpha_", DATA, 0x080000, version);
        one(plus, "FONT_ja_", DATA, 0x090000, version);
        one(plus, "FONT_zhs_", DATA, 0x0A0000, version);
        String[] texts = {"en", "de", "fr", "it", "es", "ru", "zhs", "ja"};
        for (int i = 0; i < texts.length; i++) {
            one(plus, "DB_6_" + texts[i] + "_", DATA, 0x120000 + i * 0x10000, version);
        }
        File ss = new File(folder, "SS");
        one(ss, "SS_BOOT_", BOOT, 0x000000, version);
        one(ss, "SS_APP_", APP, 0x008000, version);
        one(new File(folder, "SSA"), "SSA_APP_", APP, 0x000000, version);
        one(new File(folder, "AdvancedVX"), "AdvancedVX_APP_", APP, 0x4000, version);
        one(new File(folder, "Evolution"), "Evolution_APP_", APP, 0x4000, version);
    }

    private static void one(File dir, String prefix, int type, int start, String version)
            throws IOException {
        String name = prefix + version;
        byte[] image = image(name);
        if (prefix.equals("APP_AAM_")) {
            image[13] = 4;
        }
        if (prefix.startsWith("DB_6_")) {
            image[3] = (byte) textNumber(prefix.substring(5, prefix.length() - 1));
        }
        if (prefix.equals("SSA_APP_")) {
            // the camera reads its version from the image's first bytes: major, minor, build (2)
            String[] v = version.split("\\.");
            int build = Integer.parseInt(v[2]);
            image[0] = (byte) Integer.parseInt(v[0]);
            image[1] = (byte) Integer.parseInt(v[1]);
            image[2] = (byte) (build >> 8);
            image[3] = (byte) build;
        }

        byte[] file = new byte[16 + image.length];
        file[0] = (byte) 0xFF;
        file[1] = (byte) 0xFF;
        Frames.putIntLE(file, 4, 0x01000000);
        Frames.putIntLE(file, 8, start);
        file[12] = (byte) type;
        System.arraycopy(image, 0, file, 16, image.length);
        short crc = new Crc16().computeCrc(file, 4, file.length - 4);
        file[2] = (byte) crc;
        file[3] = (byte) (crc >> 8);

        dir.mkdirs();
        File out = new File(dir, name + ".cfm");
        Files.write(out.toPath(), file);
        System.out.println("wrote " + out + " (type " + type + ", start 0x"
                + Integer.toHexString(start) + ", " + image.length + " image bytes)");
    }

    /** The name repeated as text, a multiple of 8 bytes long, between 64 and 1976 bytes. */
    private static byte[] image(String name) {
        byte[] text = (name + " ").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[64 + 8 * Math.floorMod(name.hashCode(), 240)];
        for (int i = 0; i < image.length; i++) {
            image[i] = text[i % text.length];
        }
        return image;
    }

    /** The text database number the program uses for each language. */
    private static int textNumber(String language) {
        return switch (language) {
            case "en" -> 0x01;
            case "es" -> 0x02;
            case "fr" -> 0x03;
            case "de" -> 0x04;
            case "it" -> 0x05;
            case "ru" -> 0x06;
            case "zhs" -> 0x20;
            default -> 0x22;
        };
    }
}
