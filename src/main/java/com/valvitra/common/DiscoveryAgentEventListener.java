package com.valvitra.common;

import java.util.List;

/**
 * Hears of the robots a discovery agent has found.
 */
public interface DiscoveryAgentEventListener {
    /**
     * @param robots the robots available now, the closest first
     */
    void handleRobotsAvailable(List<Robot> robots);
}
