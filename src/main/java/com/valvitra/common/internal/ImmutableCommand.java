package com.valvitra.common.internal;

/**
 * A packet built whole by its sender, sequence number included, and sent as given.
 */
public class ImmutableCommand extends DeviceCommand {
    private final byte[] packet;

    public ImmutableCommand(byte[] packet) {
        this.packet = packet;
    }

    @Override
    public byte getDeviceId() {
        return packet[2];
    }

    @Override
    public byte getCommandId() {
        return packet[3];
    }

    @Override
    public byte[] getPacket(byte sequenceNumber) {
        return packet;
    }
}
