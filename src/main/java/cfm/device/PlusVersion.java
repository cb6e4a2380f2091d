package cfm.device;

import java.util.StringTokenizer;

import util.Unsigned;

public class PlusVersion extends AbstractVersion {
    public PlusVersion(int value) {
        super(value);
    }

    public PlusVersion(int major, int minor, int build) {
        // Masks keep major and minor to 8 bits and build to 16 bits; for example 257 for major
        // becomes 1.
        super(major & 0xFF, minor & 0xFF, build & 0xFFFF);
    }

    /**
     * Bytes are read as unsigned, so (byte)-1 becomes 255.
     */
    public PlusVersion(byte major, byte minor, int build) {
        this(Unsigned.toInt(major), Unsigned.toInt(minor), build);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }

    /**
     *
     * @param fileName must contain the version information separated by delimeters and in the order of
     * major, minor, build.  For Plus the delimeters are (".", "_")
     * @return a PlusVersion parsed from the first numeric token of the fileName and the two tokens after it.
     */
    public static PlusVersion fromFileName(String fileName) {
        PlusVersion result;
        int firstValue;
        // Example: "pkg_4.10_1234.cfm" splits into pkg, 4, 10, 1234, cfm, which gives version
        // 4.10.1234.
        StringTokenizer tokens = new StringTokenizer(fileName, "._");
        while(true) {//get first 3 tokens.
            try {
                // Non-numeric tokens are skipped. If the name has no numeric token, nextToken
                // throws NoSuchElementException; a non-numeric minor or build throws
                // NumberFormatException.
                firstValue = Integer.parseInt(tokens.nextToken());
            } catch (NumberFormatException ex) {
                continue;
            }
            //we're only expecting single digits hence assumes firstValue as major.  else need to add a loop.
            result = new PlusVersion(firstValue, Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()));
            break;
        }
        return result;
    }

}
