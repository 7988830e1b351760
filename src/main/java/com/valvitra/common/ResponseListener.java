/*
 * Receives what Robot.received decodes: handleResponse for FF FF packets and handleAsyncMessage
 * for FF FE packets; Robot.received does not call handleStringResponse.
 */
package com.valvitra.common;

import com.valvitra.common.internal.AsyncMessage;
import com.valvitra.common.internal.DeviceResponse;

/**
 * Hears what a robot sends back.
 */
public interface ResponseListener {
    void handleResponse(DeviceResponse response, Robot robot);

    void handleStringResponse(String response, Robot robot);

    void handleAsyncMessage(AsyncMessage message, Robot robot);
}
