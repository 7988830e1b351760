package com.valvitra.common.internal;

/**
 * A robot's answer to a command: FF FF MRSP SEQ DLEN DATA CHK.
 */
public class DeviceResponse {
    private final byte[] mRawData;
    private final DeviceCommand mCommand;

    public DeviceResponse(byte[] rawData, DeviceCommand command) {
        mRawData = rawData;
        mCommand = command;
    }

    public byte[] getPacket() {
        return mRawData;
    }

    /**
     * The command answered, or null if the robot answered a sequence number nothing was sent with.
     */
    public DeviceCommand getCommand() {
        return mCommand;
    }

    /**
     * MRSP: 0 for success, else the robot's error code.
     */
    public byte getResponseCode() {
        return mRawData[2];
    }

    public byte[] getData() {
        byte[] data = new byte[mRawData.length - 6];
        System.arraycopy(mRawData, 5, data, 0, data.length);
        return data;
    }
}
