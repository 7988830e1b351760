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
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<RobotLeRadioAckDelegate> mRadioAckListeners = new CopyOnWriteArrayList<RobotLeRadioAckDelegate>();
    private boolean mMaintainBackgroundConnection;
    private float mSignalQuality;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCommands;
    private boolean mConnected;

    RobotLE(BluetoothDevice device, DiscoveryAgentLE agent) {
        super(device, agent);
    }

    /**
     * The last signal strength seen, in dBm.
     */
    public float getSignalQuality() {
        return mSignalQuality;
    }

    void setSignalQuality(float signalQuality) {
        mSignalQuality = signalQuality;
    }

    public void addRadioAckListener(RobotLeRadioAckDelegate listener) {
        if (!mRadioAckListeners.contains(listener)) {
            mRadioAckListeners.add(listener);
        }
    }

    /**
     * Whether the robot stays connected while the app is in the background.
     */
    private boolean getMaintainBackgroundConnection() {
        return mMaintainBackgroundConnection;
    }

    @Override
    protected void connect(Context context) {
        changedState(RobotChangedStateNotificationType.Connecting);
        mGatt = mDevice.connectGatt(context, false, mCallback);
    }

    @Override
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    @Override
    protected void write(byte[] packet) {
        if (mCommands == null) {
            DLog.e("%s is not online: command dropped", this);
            return;
        }
        mCommands.setValue(packet);
        mGatt.writeCharacteristic(mCommands);
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        mConnected = true;
                        changedState(RobotChangedStateNotificationType.Connected);
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        gatt.close();
                        changedState(mConnected ? RobotChangedStateNotificationType.Disconnected
                                : RobotChangedStateNotificationType.FailedConnect);
                        mConnected = false;
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(RadioDescriptor.ROBOT_SERVICE);
                    if (service == null) {
                        gatt.disconnect();
                        return;
                    }
                    mCommands = service.getCharacteristic(RadioDescriptor.COMMANDS_CHARACTERISTIC);
                    gatt.setCharacteristicNotification(service.getCharacteristic(RadioDescriptor.RESPONSES_CHARACTERISTIC), true);
                    changedState(RobotChangedStateNotificationType.Online);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RobotLeRadioAckDelegate listener : mRadioAckListeners) {
                            listener.handleACK(RobotLE.this);
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    received(value);
                }
            });
        }
    };
}
