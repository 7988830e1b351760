/*
 * Runs classic Bluetooth discovery and turns each found device whose major class is toy into a
 * RobotClassic, keeping one per address so that repeat sightings return the same object. The base
 * startDiscovery(Context) sets the shared context before it calls startDiscovery(adapter) here,
 * and that context is needed to register the receiver. Each sighting is reported on its own, as a
 * one-element list, so listeners can hear of the same robot many times.
 */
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
    private static DiscoveryAgentClassic instance;

    /**
     * Keyed by Bluetooth address; entries are never removed, so a robot keeps its state and
     * listeners across discoveries.
     */
    private final Map<String, RobotClassic> robots = new HashMap<String, RobotClassic>();
    private BluetoothAdapter adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
            // Devices without a class extra, or of another major class, are ignored.
            if (device != null && bluetoothClass != null
                    && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.TOY) {
                RobotClassic robot = robots.get(device.getAddress());
                if (robot == null) {
                    robot = new RobotClassic(device, DiscoveryAgentClassic.this);
                    robots.put(device.getAddress(), robot);
                }
                reportRobots(Collections.<Robot>singletonList(robot));
            }
        }
    };

    public static synchronized DiscoveryAgentClassic getInstance() {
        if (instance == null) {
            instance = new DiscoveryAgentClassic();
        }
        return instance;
    }

    @Override
    protected void startDiscovery(BluetoothAdapter adapter) {
        // A null adapter marks the first start, so the receiver is registered once; stopDiscovery
        // cancels the scan but leaves the receiver registered.
        if (this.adapter == null) {
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        this.adapter = adapter;
        adapter.startDiscovery();
    }

    @Override
    public void stopDiscovery() {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Whether the location services that discovery needs are on; false while the library has no
     * context.
     */
    public boolean isLocationServicesEnabled() {
        if (context == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }
}
