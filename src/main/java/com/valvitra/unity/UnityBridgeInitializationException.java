package com.valvitra.unity;

/**
 * Thrown when the bridge cannot find the Unity player it works for.
 */
public class UnityBridgeInitializationException extends RuntimeException {
    public UnityBridgeInitializationException(String message) {
        super(message);
    }
}
