package com.valvitra.common.internal;

/**
 * A command for a robot. Its packet is SOP1 SOP2 DID CID SEQ DLEN DATA CHK, with SOP1 and SOP2 0xFF,
 * DLEN counting the data and the checksum, and the checksum the inverted low byte of the sum of
 * DID to the last data byte.
 */
public abstract class DeviceCommand {
    public abstract byte getDeviceId();

    public abstract byte getCommandId();

    public byte[] getData() {
        return new byte[0];
    }

    protected int getDLEN() {
        return getData().length + 1;
    }

    public byte[] getPacket(byte sequenceNumber) {
        byte[] data = getData();
        byte[] packet = new byte[data.length + 7];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xFF;
        packet[2] = getDeviceId();
        packet[3] = getCommandId();
        packet[4] = sequenceNumber;
        packet[5] = (byte) getDLEN();
        System.arraycopy(data, 0, packet, 6, data.length);
        packet[packet.length - 1] = checksum(packet, 2, packet.length - 1);
        return packet;
    }

    /**
     * The inverted low byte of the sum of bytes[from] to bytes[to - 1].
     */
    public static byte checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) ~sum;
    }
}
