/*
 * Holds a two-part version and compares it part by part.
 */
package com.valvitra.common;

/**
 * A version of the form major.minor.
 */
public class RobotMajorMinorVersion {
    private final int major;
    private final int minor;

    public RobotMajorMinorVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * @param version "major.minor"
     */
    public static RobotMajorMinorVersion parse(String version) {
        // Extra parts are ignored, so "1.2.3" gives 1.2; text without a dot, or with a part that
        // is not a number, throws.
        String[] parts = version.trim().split("\\.");
        return new RobotMajorMinorVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public boolean isOlderThan(RobotMajorMinorVersion other) {
        // Minor parts compare as numbers, so 2.1 is older than 2.10.
        return major < other.major || (major == other.major && minor < other.minor);
    }

    public String versionString() {
        return major + "." + minor;
    }
}
