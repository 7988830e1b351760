package com.valvitra.command;

import com.valvitra.common.internal.DeviceCommand;

/**
 * Asks the robot for its versions; it answers with a VersioningResponse.
 */
public class VersioningCommand extends DeviceCommand
{
    @Override
    public byte getDeviceId()
    {
        return 0;
    }

    @Override
    public byte getCommandId()
    {
        return 2;
    }
}
