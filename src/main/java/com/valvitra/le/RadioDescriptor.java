package com.valvitra.le;

import java.util.UUID;

/**
 * Which LE devices are robots, by the start of their advertised names, and the GATT service and
 * characteristics they are driven through.
 */
public class RadioDescriptor {
    public static final UUID ROBOT_SERVICE = UUID.fromString("6f726f62-6f74-2d73-6572-766963650001");
    public static final UUID COMMANDS_CHARACTERISTIC = UUID.fromString("6f726f62-6f74-2d63-6d64-000000000002");
    public static final UUID RESPONSES_CHARACTERISTIC = UUID.fromString("6f726f62-6f74-2d72-7370-000000000003");

    private String[] namePrefixes;

    protected RadioDescriptor(String[] namePrefixes) {
        this.namePrefixes = namePrefixes;
    }

    public void setNamePrefixes(String[] namePrefixes) {
        this.namePrefixes = namePrefixes;
    }

    public boolean isRobotName(String name) {
        if (name != null) {
            for (String prefix : namePrefixes) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
