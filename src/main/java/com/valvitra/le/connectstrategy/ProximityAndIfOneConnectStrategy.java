package com.valvitra.le.connectstrategy;

import com.valvitra.common.Robot;

import java.util.List;

/**
 * Connects the closest robot once its signal reaches the threshold, or the only robot found.
 */
public class ProximityAndIfOneConnectStrategy extends ProximityConnectStrategy {
    @Override
    public Robot getRobotToConnectFromAvailableNodes(List<Robot> availableNodes, Robot lastFoundRobot) {
        if (availableNodes.size() == 1) {
            return availableNodes.get(0);
        }
        return super.getRobotToConnectFromAvailableNodes(availableNodes, lastFoundRobot);
    }
}
