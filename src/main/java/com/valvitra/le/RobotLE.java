/*
 * Drives one robot over a GATT connection and moves the platform's callbacks onto the main thread
 * as state changes, received packets and write acknowledgements. connect starts the link; on
 * success the callback asks for services, and once the robot service is found the commands
 * characteristic is stored and notifications on the responses characteristic are enabled, after
 * which the robot is Online. write only sends while commands is set, which is between that point
 * and the next disconnect or failure. The connected flag tells a lost link, reported as
 * Disconnected, from one that never came up, reported as FailedConnect.
 */
package com.valvitra.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvitra.common.DLog;
import com.valvitra.common.Robot;
import com.valvitra.common.RobotChangedStateListener.RobotChangedStateNotificationType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A robot driven over GATT: commands are written to the commands characteristic, answers come as
 * notifications of the responses characteristic. Callbacks are handled on the main thread.
 */
public class RobotLE extends Robot {
    /**
     * The posted callback bodies run here, so connected, commands and the listeners are handled on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added while the acknowledgement loop iterates.
     */
    private final List<RobotLeRadioAckDelegate> radioAckListeners = new CopyOnWriteArrayList<RobotLeRadioAckDelegate>();
    private boolean maintainBackgroundConnection;
    private float signalQuality;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commands;
    private boolean connected;

    RobotLE(BluetoothDevice device, DiscoveryAgentLE agent) {
        super(device, agent);
    }

    /**
     * The last signal strength seen, in dBm.
     */
    public float getSignalQuality() {
        return signalQuality;
    }

    void setSignalQuality(float signalQuality) {
        this.signalQuality = signalQuality;
    }

    public void addRadioAckListener(RobotLeRadioAckDelegate listener) {
        // Duplicates by equals are skipped, so a listener hears each acknowledgement once.
        if (!radioAckListeners.contains(listener)) {
            radioAckListeners.add(listener);
        }
    }

    /**
     * Whether the robot stays connected while the app is in the background.
     */
    private boolean getMaintainBackgroundConnection() {
        return maintainBackgroundConnection;
    }

    @Override
    protected void connect(Context context) {
        changedState(RobotChangedStateNotificationType.Connecting);
        // autoConnect is false, a direct connection attempt; gatt is replaced on each call.
        gatt = device.connectGatt(context, false, callback);
    }

    @Override
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    protected void write(byte[] packet) {
        // commands is null before service discovery and after a disconnect, so packets written
        // then are logged and dropped.
        if (commands == null) {
            DLog.e("%s is not online: command dropped", this);
            return;
        }
        commands.setValue(packet);
        gatt.writeCharacteristic(commands);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        changedState(RobotChangedStateNotificationType.Connected);
                        // Services are looked up only once the link is up; onServicesDiscovered
                        // finishes the bring-up.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        gatt.close();
                        commands = null;
                        // Read before connected is reset: a link that had come up reports
                        // Disconnected, one that never did reports FailedConnect.
                        changedState(connected ? RobotChangedStateNotificationType.Disconnected
                                : RobotChangedStateNotificationType.FailedConnect);
                        connected = false;
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(RadioDescriptor.ROBOT_SERVICE);
                    // A device without the robot service is dropped; the disconnect callback then
                    // reports Disconnected, since connected is already true.
                    if (service == null) {
                        gatt.disconnect();
                        return;
                    }
                    commands = service.getCharacteristic(RadioDescriptor.COMMANDS_CHARACTERISTIC);
                    gatt.setCharacteristicNotification(service.getCharacteristic(RadioDescriptor.RESPONSES_CHARACTERISTIC), true);
                    changedState(RobotChangedStateNotificationType.Online);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful writes count as acknowledgements; a failed write notifies nobody.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RobotLeRadioAckDelegate listener : radioAckListeners) {
                            listener.handleACK(RobotLE.this);
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Copied on the callback thread so the posted code sees the bytes of this
            // notification, not whatever the characteristic holds when the post runs.
            final byte[] value = characteristic.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    received(value);
                }
            });
        }
    };
}
