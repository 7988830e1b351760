package com.valvitra.le.connectstrategy;

import com.valvitra.common.Robot;

import java.util.List;

/**
 * Connects nothing by itself: robots are connected when asked.
 */
public class NoConnectStrategy implements ConnectStrategy {
    @Override
    public Robot getRobotToConnectFromAvailableNodes(List<Robot> availableNodes, Robot lastFoundRobot) {
        return null;
    }
}
