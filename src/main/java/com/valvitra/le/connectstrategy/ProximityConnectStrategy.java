/*
 * Picks the first robot of the list when its signal reaches the threshold, relying on the list
 * being sorted strongest first.
 */
package com.valvitra.le.connectstrategy;

import com.valvitra.common.Robot;
import com.valvitra.le.RobotLE;

import java.util.List;

/**
 * Connects the closest robot once its signal reaches the threshold.
 */
public class ProximityConnectStrategy implements ConnectStrategy {
    private float signalStrengthThreshold = -50f;

    public void setSignalStrengthThreshold(float dbm) {
        signalStrengthThreshold = dbm;
    }

    @Override
    public Robot getRobotToConnectFromAvailableNodes(List<Robot> availableNodes, Robot lastFoundRobot) {
        // Inclusive: with the default -50, a robot at -50 dBm is picked and one at -51 is not; an
        // empty list gives null.
        if (!availableNodes.isEmpty() && ((RobotLE) availableNodes.get(0)).getSignalQuality() >= signalStrengthThreshold) {
            return availableNodes.get(0);
        }
        return null;
    }
}
