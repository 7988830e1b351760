package com.valvitra.firmware.response;

import com.valvitra.common.internal.DeviceCommand;
import com.valvitra.common.internal.DeviceResponse;

public class HereIsPageResponse extends DeviceResponse
{
    /**
     * Creates the response from the raw data sent by the robot.
     *
     * @param rawData byte array given by the robot
     * @param command command that is matched to the response
     */
    protected HereIsPageResponse(byte[] rawData, DeviceCommand command)
    {
        super(rawData, command);
    }
}
