/*
 * Checks how PlusVersion reads a version from a package file name and how greaterThan orders
 * versions.
 */
package cfm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionsTest {

    @Test
    public void plusVersionIsReadFromTheFirstNumbersOfTheName() {
        assertEquals("4.10.1234", PlusVersion.fromFileName("Evolution_APP_4.10_1234.cfm").toString());
    }

    @Test
    public void greaterThanComparesMajorMinorAndBuild() {
        assertTrue(new PlusVersion(1, 2, 4).greaterThan(new PlusVersion(1, 2, 3)));
        // The major number decides alone, however large the minor and build of the other version
        // are.
        assertTrue(new PlusVersion(2, 0, 0).greaterThan(new PlusVersion(1, 255, 65535)));
        assertFalse(new PlusVersion(1, 2, 3).greaterThan(new PlusVersion(1, 2, 3)));
        // Any version counts as greater than null.
        assertTrue(new PlusVersion(0, 0, 1).greaterThan(null));
    }
}
