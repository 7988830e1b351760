package com.valvitra.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.Robot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds classic Bluetooth robots (devices of the toy class) and reports each as it is found.
 */
public class DiscoveryAgentClassic extends DiscoveryAgent {
    private static DiscoveryAgentClassic sInstance;

    private final Map<String, RobotClassic> mRobots = new HashMap<String, RobotClassic>();
    private BluetoothAdapter mAdapter;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
            if (device != null && bluetoothClass != null
                    && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.TOY) {
                RobotClassic robot = mRobots.get(device.getAddress());
                if (robot == null) {
                    robot = new RobotClassic(device, DiscoveryAgentClassic.this);
                    mRobots.put(device.getAddress(), robot);
                }
                reportRobots(Collections.<Robot>singletonList(robot));
            }
        }
    };

    public static synchronized DiscoveryAgentClassic getInstance() {
        if (sInstance == null) {
            sInstance = new DiscoveryAgentClassic();
        }
        return sInstance;
    }

    @Override
    protected void startDiscovery(BluetoothAdapter adapter) {
        if (mAdapter == null) {
            sContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        mAdapter = adapter;
        adapter.startDiscovery();
    }

    @Override
    public void stopDiscovery() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
    }

    /**
     * Whether the location services that discovery needs are on; false until a discovery of
     * either kind has started, as the agents have no context before that.
     */
    public boolean isLocationServicesEnabled() {
        if (sContext == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }
}
