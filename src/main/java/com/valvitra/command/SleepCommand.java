/*
 * Builds the one-byte sleep command with device id 0 and command id 0x22. With DEEP and sequence 0
 * the packet is FF FF 00 22 00 02 01 DA: DLEN 2 counts the data byte and the checksum, and
 * 0x00+0x22+0x00+0x02+0x01 = 0x25 inverts to 0xDA.
 */
package com.valvitra.command;

import com.valvitra.common.internal.DeviceCommand;

/**
 * Puts the robot to sleep, or wakes it, as its type says.
 */
public class SleepCommand extends DeviceCommand
{
    public enum SleepType
    {
        NORMAL(0),
        DEEP(1),
        LOW_POWER(2),
        WAKE(3);

        private final byte value;

        SleepType(int value)
        {
            this.value = (byte) value;
        }

        public byte getValue()
        {
            return value;
        }

        /**
         * An unknown byte gives NORMAL.
         */
        public static SleepType sleepTypeForByte(byte value)
        {
            // A linear scan of the four types; a byte such as 7 matches none and falls through.
            for (SleepType type : values())
            {
                if (type.value == value)
                {
                    return type;
                }
            }
            return NORMAL;
        }
    }

    private final SleepType sleepType;

    public SleepCommand(SleepType sleepType)
    {
        this.sleepType = sleepType;
    }

    @Override
    public byte getDeviceId()
    {
        return 0;
    }

    @Override
    public byte getCommandId()
    {
        return 0x22;
    }

    @Override
    public byte[] getData()
    {
        return new byte[]{sleepType.getValue()};
    }
}
