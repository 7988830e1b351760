/*
 * Asks about a single page under device id 1 and command id 5, sending only the page number.
 */
package com.valvitra.firmware.command;

import com.valvitra.common.internal.DeviceCommand;

public class IsPageBlankCommand extends DeviceCommand
{
    private int pageNumber;
    public IsPageBlankCommand(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    @Override
    public byte getDeviceId()
    {
        return 1;
    }

    @Override
    public byte getCommandId()
    {
        return 5;
    }

    @Override
    public byte[] getData()
    {
        // The cast keeps only the low 8 bits, so page 256 is sent as 0.
        return new byte[]{(byte)pageNumber};
    }
}
