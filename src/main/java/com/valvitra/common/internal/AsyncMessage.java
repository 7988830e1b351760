package com.valvitra.common.internal;

/**
 * A message the robot sends on its own: FF FE ID DLEN(2 bytes) DATA CHK.
 */
public class AsyncMessage {
    private final byte[] packet;

    public AsyncMessage(byte[] packet) {
        this.packet = packet;
    }

    public byte[] getPacket() {
        return packet;
    }
}
