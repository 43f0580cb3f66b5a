/*
 * Checks how Version orders, compares and prints itself, and how Valid runs a chain of checks
 * under two modes.
 */
package version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {
    @Test
    public void versionsCompareByMajorMinorPatch() {
        Version v123 = new Version(1, 2, 3, "beta");
        // The minor parts compare as numbers: 2 < 10, so 1.2.3 sorts before 1.10.0.
        assertTrue(v123.compareTo(new Version(1, 10, 0, "")) < 0);
        assertTrue(new Version(2, 0, 0, "").compareTo(new Version(1, 99, 99, "")) > 0);
        // The label "rc" plays no part in ordering, so INITIAL compares equal to 0.1.0.
        assertTrue(Version.INITIAL.compareTo(new Version(0, 1, 0, "rc")) == 0);
        // equals also ignores the label, so 1.2.3 equals 1.2.3-beta.
        assertEquals(new Version(1, 2, 3, ""), v123);
        assertEquals("1.2.3-beta", v123.toString());
        // A blank label is left out of the text.
        assertEquals("1.2.3", new Version(1, 2, 3, " ").toString());
    }

    @Test
    public void checksPassTheValueOrReportTheFailureByMode() {
        Version old = new Version(0, 0, 9, "");
        kotlin.jvm.functions.Function1<Object, Object> atLeastInitial = v -> ((Version) v).compareTo(Version.INITIAL) >= 0;
        Version current = new Version(1, 0, 0, "");
        assertEquals(current, new Valid(current, 2, new Logger()).check("too old", atLeastInitial).getValue());
        // In mode 2 a failed check gives a null value, which stays null through a later check that
        // would pass.
        assertNull(new Valid(old, 2, new Logger()).check("too old", atLeastInitial).check("never run", v -> true).getValue());
        // Under DEFAULT_MODE a failed check throws IllegalStateException, built from the check's
        // name, " value: " and the value.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new Valid(old, Verifier.DEFAULT_MODE, new Logger()).check("too old", atLeastInitial).getValue());
        assertEquals("too old value: 0.0.9", e.getMessage());
    }
}
