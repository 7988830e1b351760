package com.valvitra.firmware;

/**
 * The ways a firmware check or update fails.
 */
public enum FirmwareUpdateError
{
    NO_METADATA(1),
    DOWNLOAD_FAILED(2),
    ROBOT_ERROR(3),
    ROBOT_DISCONNECTED(4);

    private final byte errorCode;

    FirmwareUpdateError(int errorCode)
    {
        this.errorCode = (byte) errorCode;
    }

    public byte getErrorCode()
    {
        return errorCode;
    }
}
