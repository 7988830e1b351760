package com.valvitra.common.internal;

/**
 * A robot's answer to a command: FF FF MRSP SEQ DLEN DATA CHK.
 */
public class DeviceResponse {
    private final byte[] rawData;
    private final DeviceCommand command;

    public DeviceResponse(byte[] rawData, DeviceCommand command) {
        this.rawData = rawData;
        this.command = command;
    }

    public byte[] getPacket() {
        return rawData;
    }

    /**
     * The command answered, or null if the robot answered a sequence number nothing was sent with.
     */
    public DeviceCommand getCommand() {
        return command;
    }

    /**
     * MRSP: 0 for success, else the robot's error code.
     */
    public byte getResponseCode() {
        return rawData[2];
    }

    public byte[] getData() {
        byte[] data = new byte[rawData.length - 6];
        System.arraycopy(rawData, 5, data, 0, data.length);
        return data;
    }
}
