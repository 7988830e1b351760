package com.valvitra.common.internal;

/**
 * A packet built whole by its sender, sequence number included, and sent as given.
 */
public class ImmutableCommand extends DeviceCommand {
    private final byte[] mPacket;

    public ImmutableCommand(byte[] packet) {
        mPacket = packet;
    }

    @Override
    public byte getDeviceId() {
        return mPacket[2];
    }

    @Override
    public byte getCommandId() {
        return mPacket[3];
    }

    @Override
    public byte[] getPacket(byte sequenceNumber) {
        return mPacket;
    }
}
