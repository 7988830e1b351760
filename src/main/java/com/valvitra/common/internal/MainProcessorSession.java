package com.valvitra.common.internal;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Numbers one robot's commands and pairs each answer with the command it answers.
 */
public class MainProcessorSession {
    private static int maxSequenceNumber = 0xFF;

    private int nextSequenceNumber;
    private final Map<Integer, DeviceCommand> pending = new HashMap<Integer, DeviceCommand>();

    /**
     * The library's own sequence numbers run from 0 to this (read unsigned) and start again.
     */
    public static void setMaxSequenceNumber(byte maxSequenceNumber) {
        MainProcessorSession.maxSequenceNumber = maxSequenceNumber & 0xFF;
    }

    public synchronized byte[] packetFor(DeviceCommand command) {
        byte[] packet = command.getPacket((byte) nextSequenceNumber);
        nextSequenceNumber = (nextSequenceNumber + 1) % (maxSequenceNumber + 1);
        pending.put(packet[4] & 0xFF, command);
        return packet;
    }

    /**
     * Builds the answer as the command's own response class where there is one: for
     * a.b.command.XCommand, a.b.response.XResponse or else a.b.command.XResponse.
     */
    public synchronized DeviceResponse responseFor(byte[] packet) {
        DeviceCommand command = pending.remove(packet[3] & 0xFF);
        if (command != null) {
            String name = command.getClass().getName().replaceAll("Command$", "Response");
            for (String candidate : new String[]{name.replace(".command.", ".response."), name}) {
                try {
                    Constructor<?> constructor = Class.forName(candidate, true, command.getClass().getClassLoader())
                            .getDeclaredConstructor(byte[].class, DeviceCommand.class);
                    constructor.setAccessible(true);
                    return (DeviceResponse) constructor.newInstance(packet, command);
                } catch (ReflectiveOperationException e) {
                    // no such response class: try the next, then fall back to a plain response
                }
            }
        }
        return new DeviceResponse(packet, command);
    }
}
