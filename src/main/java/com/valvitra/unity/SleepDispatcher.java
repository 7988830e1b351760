package com.valvitra.unity;

import com.valvitra.command.SleepCommand;
import com.valvitra.common.Robot;

class SleepDispatcher {
    private RobotProvider bridge;

    public SleepDispatcher(RobotProvider bridge) {
        this.bridge = bridge;
    }

    /**
     * The robot is looked up by id at call time through the provider; an unknown id is ignored.
     */
    public void sleepRobot(String robotId, SleepCommand.SleepType sleepType) {
        Robot robot = bridge.getRobotForId(robotId);
        if (robot != null) {
            robot.sleep(sleepType);
        }
    }
}
