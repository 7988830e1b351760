/*
 * Identifies its command by device id 1 and command id 2, and adds no data of its own.
 */
package com.valvitra.firmware.command;

import com.valvitra.common.internal.DeviceCommand;

public class BeginReflashCommand extends DeviceCommand
{
    @Override
    public byte getDeviceId()
    {
        return 1;
    }

    @Override
    public byte getCommandId()
    {
        return 2;
    }
}
