package version;

import androidx.lifecycle.r0_2;

import g0.w2_2;

import java.math.BigInteger;

import n8.l_2;

import v7.j_2;

/**
 * Ordering uses the BigInteger held in bigInteger, but equality and hashing use only major, minor
 * and patch.
 */
public final class Version implements Comparable {

    public static final Version INITIAL;

    static {
        new Version(0, 0, 0, "");
        INITIAL = new Version(0, 1, 0, "");
        new Version(1, 0, 0, "");
    }

    public final j_2 bigInteger;
    public final int major;
    public final int minor;
    public final int patch;
    public final String preRelease;

    public Version(int major, int minor, int patch, String preRelease) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        this.bigInteger = v2.b_2.R(new r0_2(1, this));
    }

    @Override
    public int compareTo(Object o) {
        return ((BigInteger) this.bigInteger.getValue()).compareTo((BigInteger) ((Version) o).bigInteger.getValue());
    }

    /**
     * preRelease is ignored here, so 1.0.0 and 1.0.0-beta are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Version)) {
            return false;
        }
        Version other = (Version) o;
        if (this.major != other.major || this.minor != other.minor || this.patch != other.patch) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. For example, 1.2.3 gives ((527+1)*31+2)*31+3 =
        // 507473.
        return ((((17 * 31) + this.major) * 31) + this.minor) * 31 + this.patch;
    }

    @Override // java.lang.Object
    public String toString() {
        String suffix = "";
        // preRelease is appended after a dash unless l_2.Z rejects it.
        if (!l_2.Z(this.preRelease)) {
            suffix = w2_2.L("-", this.preRelease);
        }
        // Builds "major.minor." and passes it, along with patch and the suffix, to the formatter.
        return com.syvonix.lib.applet.api.i.b_2.t(
                new StringBuilder().append(this.major).append('.').append(this.minor).append('.'), this.patch,
                suffix);
    }
}
