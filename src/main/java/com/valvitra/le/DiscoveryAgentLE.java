package com.valvitra.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.Robot;
import com.valvitra.le.connectstrategy.ConnectStrategy;
import com.valvitra.le.connectstrategy.NoConnectStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for LE robots, reports those the radio descriptor accepts, the closest first, and connects
 * the one the connect strategy picks.
 */
public class DiscoveryAgentLE extends DiscoveryAgent {
    private static DiscoveryAgentLE sInstance;

    private final Map<String, RobotLE> mRobots = new LinkedHashMap<String, RobotLE>();
    private ConnectStrategy mConnectStrategy = new NoConnectStrategy();
    private RadioDescriptor mRadioDescriptor = new RobotRadioDescriptor();
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result.getDevice(), result.getRssi());
        }
    };

    public static synchronized DiscoveryAgentLE getInstance() {
        if (sInstance == null) {
            sInstance = new DiscoveryAgentLE();
        }
        return sInstance;
    }

    @Override
    protected void startDiscovery(BluetoothAdapter adapter) {
        mScanner = adapter.getBluetoothLeScanner();
        mScanner.startScan(mScanCallback);
    }

    @Override
    public void stopDiscovery() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    private void found(BluetoothDevice device, int rssi) {
        if (!mRadioDescriptor.isRobotName(device.getName())) {
            return;
        }
        RobotLE robot = mRobots.get(device.getAddress());
        if (robot == null) {
            robot = new RobotLE(device, this);
            mRobots.put(device.getAddress(), robot);
        }
        robot.setSignalQuality(rssi);

        List<Robot> available = new ArrayList<Robot>();
        for (RobotLE known : mRobots.values()) {
            if (mRadioDescriptor.isRobotName(known.getName())) {
                available.add(known);
            }
        }
        Collections.sort(available, new Comparator<Robot>() {
            @Override
            public int compare(Robot a, Robot b) {
                return Float.compare(((RobotLE) b).getSignalQuality(), ((RobotLE) a).getSignalQuality());
            }
        });
        reportRobots(available);

        Robot toConnect = mConnectStrategy.getRobotToConnectFromAvailableNodes(available, robot);
        if (toConnect != null) {
            connect(toConnect);
        }
    }

    public ConnectStrategy getConnectStrategy() {
        return mConnectStrategy;
    }

    public void setConnectStrategy(ConnectStrategy connectStrategy) {
        mConnectStrategy = connectStrategy;
    }

    public void setRadioDescriptor(RadioDescriptor radioDescriptor) {
        mRadioDescriptor = radioDescriptor;
    }
}
