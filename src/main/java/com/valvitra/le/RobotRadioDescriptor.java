/*
 * Supplies name-prefix sets for LE robots: the no-argument constructor accepts all three prefixes,
 * and each factory builds that full descriptor and then narrows it to a single prefix.
 */
package com.valvitra.le;

/**
 * The robots' radio descriptors; with no argument it accepts every kind of robot.
 */
public class RobotRadioDescriptor extends RadioDescriptor {
    public static final String OLLIE_PREFIX = "2B-";
    public static final String BB_PREFIX = "BB-";
    public static final String WE_BALL_PREFIX = "1C-";

    public RobotRadioDescriptor() {
        super(new String[]{OLLIE_PREFIX, BB_PREFIX, WE_BALL_PREFIX});
    }

    public static RobotRadioDescriptor getOllieDescriptor() {
        RobotRadioDescriptor descriptor = new RobotRadioDescriptor();
        // Replaces the whole set, so only names starting with OLLIE_PREFIX match.
        descriptor.setNamePrefixes(new String[]{OLLIE_PREFIX});
        return descriptor;
    }

    public static RobotRadioDescriptor getWeBallDescriptor() {
        RobotRadioDescriptor descriptor = new RobotRadioDescriptor();
        descriptor.setNamePrefixes(new String[]{WE_BALL_PREFIX});
        return descriptor;
    }
}
