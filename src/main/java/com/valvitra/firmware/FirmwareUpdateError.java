package com.valvitra.firmware;

/**
 * The ways a firmware check or update fails.
 */
public enum FirmwareUpdateError {
    NO_METADATA(1),
    DOWNLOAD_FAILED(2),
    ROBOT_ERROR(3),
    ROBOT_DISCONNECTED(4);

    private final byte mErrorCode;

    FirmwareUpdateError(int errorCode) {
        mErrorCode = (byte) errorCode;
    }

    public byte getErrorCode() {
        return mErrorCode;
    }
}
