/*
 * Base of a connected robot: outgoing commands are numbered by a per-robot MainProcessorSession
 * and handed to the subclass's write, and incoming bytes, fed in by the subclass through received,
 * are put back together into packets. A response packet is matched by sequence number to its
 * command and built once, then given to each response listener; an async packet becomes a new
 * AsyncMessage for each listener. State changes go to the agent given at construction.
 */
package com.valvitra.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valvitra.command.SleepCommand;
import com.valvitra.common.internal.AsyncMessage;
import com.valvitra.common.internal.DeviceCommand;
import com.valvitra.common.internal.DeviceResponse;
import com.valvitra.common.internal.MainProcessorSession;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A robot reached over Bluetooth. Subclasses carry the packets; this class numbers the commands
 * and turns the bytes that come back into responses and async messages for the listeners.
 */
public abstract class Robot {
    protected final BluetoothDevice device;
    private final DiscoveryAgent agent;
    private final List<ResponseListener> responseListeners = new CopyOnWriteArrayList<ResponseListener>();
    private final MainProcessorSession session = new MainProcessorSession();
    /**
     * Holds the unconsumed tail of earlier reads, such as half a packet, until the rest arrives.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    protected Robot(BluetoothDevice device, DiscoveryAgent agent) {
        this.device = device;
        this.agent = agent;
    }

    public String getName() {
        return device.getName();
    }

    public String getIdentifier() {
        return device.getAddress();
    }

    /**
     * The robot's Bluetooth address.
     */
    public String getSerialNumber() {
        return device.getAddress();
    }

    public void addResponseListener(ResponseListener listener) {
        if (!responseListeners.contains(listener)) {
            responseListeners.add(listener);
        }
    }

    public void removeResponseListener(ResponseListener listener) {
        responseListeners.remove(listener);
    }

    public void sendCommand(DeviceCommand command) {
        // The session records the command under its sequence number, so the answer can be paired
        // with it later.
        write(session.packetFor(command));
    }

    public void sleep(SleepCommand.SleepType sleepType) {
        sendCommand(new SleepCommand(sleepType));
    }

    public abstract void disconnect();

    protected abstract void connect(Context context);

    protected abstract void write(byte[] packet);

    protected void changedState(RobotChangedStateListener.RobotChangedStateNotificationType type) {
        agent.notifyState(this, type);
    }

    /**
     * Takes bytes as they arrive and hands on each whole packet: FF FF MRSP SEQ DLEN ... is a
     * response, FF FE ID DLEN(2 bytes) ... an async message. Bytes before a packet start are dropped.
     */
    protected void received(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] buffer = received.toByteArray();
        int start = 0;
        // Five bytes are the fewest that hold both start bytes and the length field of either kind
        // of packet.
        while (buffer.length - start >= 5) {
            if (buffer[start] != (byte) 0xFF || (buffer[start + 1] != (byte) 0xFF && buffer[start + 1] != (byte) 0xFE)) {
                start++;
                continue;
            }
            boolean async = buffer[start + 1] == (byte) 0xFE;
            // DLEN counts the data and the checksum, so the whole packet is 5 + DLEN: FF FF 00 07
            // 01 CHK has DLEN 1 and is 6 bytes, and an async DLEN of 01 02 gives 5 + 258 = 263.
            int length = 5 + (async ? ((buffer[start + 3] & 0xFF) << 8) | (buffer[start + 4] & 0xFF) : buffer[start + 4] & 0xFF);
            if (buffer.length - start < length) {
                // A packet that is not yet whole stays buffered, from its start byte, for the next
                // call.
                break;
            }
            byte[] packet = Arrays.copyOfRange(buffer, start, start + length);
            start += length;
            // Built even when there are no listeners, which still removes the command from the
            // session's pending map.
            DeviceResponse response = async ? null : session.responseFor(packet);
            for (ResponseListener listener : responseListeners) {
                if (async) {
                    listener.handleAsyncMessage(new AsyncMessage(packet), this);
                } else {
                    listener.handleResponse(response, this);
                }
            }
        }
        received.reset();
        received.write(buffer, start, buffer.length - start);
    }

    @Override
    public String toString() {
        return getName() + " (" + getIdentifier() + ")";
    }
}
