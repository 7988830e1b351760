/*
 * Carries one page of image data under device id 1 and command id 3. The payload is the page
 * number followed by the page bytes.
 */
package com.valvitra.firmware.command;

import android.support.annotation.NonNull;

import com.valvitra.common.internal.DeviceCommand;

public class HereIsPageCommand extends DeviceCommand
{
    private byte[] pageData;
    private int pageNumber;

    public HereIsPageCommand(@NonNull byte[] data, int pageNumber)
    {
        pageData = data;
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
        return 3;
    }

    @Override
    protected int getDLEN()
    {
        return 0xFF;
    }

    @Override
    public byte[] getData()
    {
        // One extra leading byte holds the page number's low 8 bits, so page 300 is sent as 44,
        // ahead of the page bytes.
        byte[] data = new byte[pageData.length + 1];

        // Page number is first byte
        data[0] = (byte)(pageNumber & 0xFF);
        System.arraycopy(pageData, 0, data, 1, pageData.length);

        return data;
    }
}
