package com.valvitra.common;

/**
 * Thrown when a discovery agent cannot start looking for robots.
 */
public class DiscoveryException extends Exception {
    public DiscoveryException(String message) {
        super(message);
    }
}
