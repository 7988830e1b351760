package com.valvitra.unity;

import com.valvitra.command.SleepCommand;

class SleepDispatcher {
    private RobotProvider bridge;

    public SleepDispatcher(RobotProvider bridge) {
        this.bridge = bridge;
    }

    /**
     * The robot is looked up by id at call time through the provider.
     */
    public void sleepRobot(String robotId, SleepCommand.SleepType sleepType) {
        bridge.getRobotForId(robotId).sleep(sleepType);
    }
}
