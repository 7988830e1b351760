/*
 * Connects a robot over an RFCOMM socket on a thread of its own, then reads from it until the
 * stream ends or fails. Connecting is reported at once on the caller's thread; the later states
 * and every chunk read are posted to the main looper, so Robot.received and the agent's listeners
 * run there. The states go Connecting, then Connected and Online, then Disconnected, or Connecting
 * then FailedConnect; the last two make the agent drop the robot from its connected list.
 */
package com.valvitra.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvitra.common.DLog;
import com.valvitra.common.Robot;
import com.valvitra.common.RobotChangedStateListener.RobotChangedStateNotificationType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A robot driven over an RFCOMM socket. A thread connects it and then reads what it sends; states
 * and answers are handed on on the main thread.
 */
public class RobotClassic extends Robot {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the connecting thread before it connects, and read by write and disconnect on other
     * threads.
     */
    private BluetoothSocket socket;

    RobotClassic(BluetoothDevice device, DiscoveryAgentClassic agent) {
        super(device, agent);
    }

    @Override
    protected void connect(Context context) {
        changedState(RobotChangedStateNotificationType.Connecting);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                    in = socket.getInputStream();
                } catch (IOException e) {
                    DLog.e("Could not connect %s: %s", RobotClassic.this, e.getMessage());
                    post(RobotChangedStateNotificationType.FailedConnect);
                    return;
                }
                post(RobotChangedStateNotificationType.Connected);
                post(RobotChangedStateNotificationType.Online);
                byte[] buffer = new byte[1024];
                try {
                    int n;
                    // Read blocks until data arrives; a return of zero or -1 ends the loop, and
                    // closing the socket from disconnect ends it through the IOException below.
                    while ((n = in.read(buffer)) > 0) {
                        // A copy is needed because the next read refills buffer before the main
                        // thread runs the posted received call.
                        final byte[] bytes = Arrays.copyOf(buffer, n);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                received(bytes);
                            }
                        });
                    }
                } catch (IOException e) {
                    DLog.v("Connection to %s ended: %s", RobotClassic.this, e.getMessage());
                }
                // Reached after an orderly end or a read failure alike, so both report
                // Disconnected.
                post(RobotChangedStateNotificationType.Disconnected);
            }
        }).start();
    }

    private void post(final RobotChangedStateNotificationType type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                changedState(type);
            }
        });
    }

    @Override
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            DLog.e("Could not close %s: %s", this, e.getMessage());
        }
    }

    @Override
    protected void write(byte[] packet) {
        if (socket == null) {
            DLog.e("%s is not connected: command dropped", this);
            return;
        }
        try {
            socket.getOutputStream().write(packet);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            DLog.e("Could not write to %s: %s", this, e.getMessage());
        }
    }
}
