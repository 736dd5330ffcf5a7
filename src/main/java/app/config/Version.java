package app.config;

/**
 * The {@code Version} class represents a version number. Immutable.
 * Implementation supports version numbers of any length.
 * <p>
 * Examples of valid versions:
 *     1, 1.0, 4.31, 19.10.01
 * <p>
 * Examples of invalid versions:
 *     1.A, a, 2a, .2
 *
 */
public class Version implements Comparable {

    private final String version;

    public Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }

        // Accepts one or more digit groups separated by single dots. No sign, spaces, or leading
        // or trailing dot are allowed.
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }

        this.version = version;
    }

    /**
     * Compares numerically part by part and treats missing parts as 0. So "1" equals "1.0.0",
     * "1.10" is greater than "1.9", and "01" equals "1". A part above Integer.MAX_VALUE throws
     * NumberFormatException.
     */
    public int compareVersion(Version that) {
        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");

        int length = Math.max(thisParts.length, thatParts.length);

        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    public final String getVersion() {
        return this.version;
    }

    @Override
    public int compareTo(Object o) {
        // A non-Version argument throws ClassCastException.
        return compareVersion((Version) o);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Classes must match exactly, so a subclass instance never equals a Version.
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;
        // object must be Version at this point
        return this.compareVersion((Version) obj) == 0;
    }
}
