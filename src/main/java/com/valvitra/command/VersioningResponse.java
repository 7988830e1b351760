package com.valvitra.command;

import com.valvitra.common.RobotMajorMinorVersion;
import com.valvitra.common.internal.DeviceCommand;
import com.valvitra.common.internal.DeviceResponse;

/**
 * The robot's versions. Its data: record version, model number, hardware version, main application
 * major and minor, bootloader, orbBasic and overlay manager versions, a byte each.
 */
public class VersioningResponse extends DeviceResponse
{
    private final Version version;

    protected VersioningResponse(byte[] rawData, DeviceCommand command)
    {
        super(rawData, command);
        byte[] data = getData();
        version = data.length < 8 ? null : new Version(data);
    }

    /**
     * Null when the robot answered with an error.
     */
    public Version getVersion()
    {
        return version;
    }

    public static class Version
    {
        private final byte[] data;

        Version(byte[] data)
        {
            this.data = data;
        }

        private String at(int index)
        {
            return Integer.toString(data[index] & 0xFF);
        }

        public String getRecordVersion()
        {
            return at(0);
        }

        public int getModelNumber()
        {
            return data[1] & 0xFF;
        }

        public String getHardwareVersion()
        {
            return at(2);
        }

        public String getMainApplicationVersion()
        {
            return new RobotMajorMinorVersion(data[3] & 0xFF, data[4] & 0xFF).versionString();
        }

        public String getBootloaderVersion()
        {
            return at(5);
        }

        public String getOrbBasicVersion()
        {
            return at(6);
        }

        public String getOverlayManagerVersion()
        {
            return at(7);
        }
    }
}
