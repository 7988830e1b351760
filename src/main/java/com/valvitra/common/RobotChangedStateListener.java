/*
 * Reports connection state changes; RobotClassic posts them on the main looper, except Connecting,
 * which arrives on the thread that called connect.
 */
package com.valvitra.common;

/**
 * Hears a robot's connection state change.
 */
public interface RobotChangedStateListener {
    enum RobotChangedStateNotificationType {
        Connecting,
        Connected,
        Online,
        Offline,
        Disconnected,
        FailedConnect
    }

    void handleRobotChangedState(Robot robot, RobotChangedStateNotificationType type);
}
