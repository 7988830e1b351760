package com.valvitra.le;

import com.valvitra.common.Robot;

/**
 * Hears that an LE robot's radio took a written packet.
 */
public interface RobotLeRadioAckDelegate {
    void handleACK(Robot robot);
}
