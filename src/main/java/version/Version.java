/*
 * Version made of major, minor and patch numbers plus a pre-release label, all in final fields.
 * Ordering goes through a lazily built BigInteger that packs the three numbers, while equals and
 * hashCode use only the numbers. The label therefore affects neither comparison nor equality and
 * appears only in toString.
 */
package version;

import java.math.BigInteger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Version implements Comparable {

    /**
     * INITIAL is 0.1.0 with an empty pre-release label.
     */
    public static final Version INITIAL;

    static {
        new Version(0, 0, 0, "");
        INITIAL = new Version(0, 1, 0, "");
        new Version(1, 0, 0, "");
    }

    public final Lazy bigInteger;
    public final int major;
    public final int minor;
    public final int patch;
    public final String preRelease;

    public Version(int major, int minor, int patch, String preRelease) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        // major, minor and patch in 32 bits each, so one number orders the whole version
        this.bigInteger = LazyKt.lazy(() -> BigInteger.valueOf(this.major).shiftLeft(32).or(BigInteger.valueOf(this.minor))
                .shiftLeft(32).or(BigInteger.valueOf(this.patch)));
    }

    @Override
    public int compareTo(Object o) {
        // Example: 1.10.0 packs to (1<<64)|(10<<32) and 1.9.99 to (1<<64)|(9<<32)|99, so 1.10.0
        // sorts higher; an argument that is not a Version throws ClassCastException.
        return ((BigInteger) this.bigInteger.getValue()).compareTo((BigInteger) ((Version) o).bigInteger.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Version)) {
            return false;
        }
        Version other = (Version) o;
        // Versions that differ only in preRelease count as equal, in line with compareTo returning
        // 0 for them.
        if (this.major != other.major || this.minor != other.minor || this.patch != other.patch) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: 1.2.3 gives ((527 + 1) * 31 + 2) * 31 + 3 = 507473.
        return ((((17 * 31) + this.major) * 31) + this.minor) * 31 + this.patch;
    }

    @Override // java.lang.Object
    public String toString() {
        // Example: 1.2.3 with label "rc1" prints 1.2.3-rc1, and with a label of only spaces it
        // prints 1.2.3.
        String suffix = "";
        // preRelease is appended after a dash unless it is blank.
        if (!StringsKt.isBlank(this.preRelease)) {
            suffix = Intrinsics.stringPlus("-", this.preRelease);
        }
        // Builds "major.minor." and appends patch and the suffix.
        return new StringBuilder().append(this.major).append('.').append(this.minor).append('.').append(this.patch)
                .append(suffix).toString();
    }
}
