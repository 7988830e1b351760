package com.valvitra.le.connectstrategy;

import com.valvitra.common.Robot;

import java.util.List;

/**
 * Picks the robot, if any, that discovery connects by itself.
 */
public interface ConnectStrategy {
    /**
     * @param availableNodes the robots found, the closest first
     * @param lastFoundRobot the robot just seen
     * @return the robot to connect, or null for none
     */
    Robot getRobotToConnectFromAvailableNodes(List<Robot> availableNodes, Robot lastFoundRobot);
}
