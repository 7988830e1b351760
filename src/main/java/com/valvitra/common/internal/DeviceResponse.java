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
