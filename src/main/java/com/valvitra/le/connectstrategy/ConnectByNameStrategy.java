/*
 * Picks a robot to connect to by matching a configured name against the available nodes. The name
 * comes from the constructor or setName, and getRobotToConnectFromAvailableNodes scans the list in
 * order, returning the first case-insensitive match or null; the lastFoundRobot argument is not
 * consulted.
 */
package com.valvitra.le.connectstrategy;

import android.support.annotation.Nullable;

import com.valvitra.common.Robot;

import java.util.Iterator;
import java.util.List;

/**
 * ConnectByNameStrategy is for connecting to the robot with a given name.
 */
public class ConnectByNameStrategy implements ConnectStrategy {
    /**
     * Stays null after the no-argument constructor until setName is called.
     */
    private String targetName;

    public ConnectByNameStrategy(String robotName) {
        targetName = robotName;
    }

    public ConnectByNameStrategy() {
    }

    public void setName(String name) {
        this.targetName = name;
    }

    @Nullable
    @Override
    public Robot getRobotToConnectFromAvailableNodes(List<Robot> availableNodes, Robot lastFoundRobot) {

        // With a null or empty name nothing can match, so the scan is skipped and null is
        // returned; with "sphero" set, a node named "SPHERO" would be returned.
        if (targetName != null && !targetName.equals("")) {
            // Return the first robot whose name matches, ignoring case
            Iterator<Robot> iterator = availableNodes.iterator();
            while (iterator.hasNext()) {
                Robot robot = iterator.next();
                // Null entries and robots without a name are skipped instead of being
                // dereferenced.
                if (robot != null && robot.getName() != null &&
                        robot.getName().equalsIgnoreCase(targetName)) {
                    return robot;
                }
            }
        }

        return null;
    }
}
