package com.valvitra.unity;

import com.valvitra.common.Robot;

/**
 * Finds a robot by its identifier.
 */
public interface RobotProvider {
    Robot getRobotForId(String id);
}
