package com.valvitra.common;

/**
 * A version of the form major.minor.
 */
public class RobotMajorMinorVersion {
    private final int mMajor;
    private final int mMinor;

    public RobotMajorMinorVersion(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    /**
     * @param version "major.minor"
     */
    public static RobotMajorMinorVersion parse(String version) {
        String[] parts = version.trim().split("\\.");
        return new RobotMajorMinorVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public boolean isOlderThan(RobotMajorMinorVersion other) {
        return mMajor < other.mMajor || (mMajor == other.mMajor && mMinor < other.mMinor);
    }

    public String versionString() {
        return mMajor + "." + mMinor;
    }
}
