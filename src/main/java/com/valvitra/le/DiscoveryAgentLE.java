/*
 * Turns LE scan hits into a list of robots for discovery listeners and, through the connect
 * strategy, into connection attempts. Every hit goes through found, which keeps one RobotLE per
 * device address across discoveries, stamps when that address was last heard, and rebuilds the
 * reported list from scratch. Only robots whose names the radio descriptor accepts and that were
 * heard within HEARD_RECENTLY_MS of the current hit are listed, strongest signal first.
 * startDiscovery clears the timestamps, so robots remembered from an earlier discovery stay hidden
 * until they are heard again.
 */
package com.valvitra.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.Robot;
import com.valvitra.le.connectstrategy.ConnectStrategy;
import com.valvitra.le.connectstrategy.NoConnectStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for LE robots, reports those the radio descriptor accepts and that were heard in this
 * discovery within the last few seconds, the closest first, and connects the one the connect
 * strategy picks.
 */
public class DiscoveryAgentLE extends DiscoveryAgent {
    /**
     * Window in elapsedRealtime milliseconds: a robot stamped at 10000 is still listed on a hit at
     * 15000 but not at 15001.
     */
    private static final long HEARD_RECENTLY_MS = 5000;

    private static DiscoveryAgentLE instance;

    /**
     * Keyed by device address; insertion order is first-seen order, and because Collections.sort
     * is stable it decides the order of robots with equal signal.
     */
    private final Map<String, RobotLE> robots = new LinkedHashMap<String, RobotLE>();
    /**
     * Address to the elapsedRealtime of its last hit; cleared on each discovery while robots is
     * kept.
     */
    private final Map<String, Long> lastHeard = new HashMap<String, Long>();
    private ConnectStrategy connectStrategy = new NoConnectStrategy();
    private RadioDescriptor radioDescriptor = new RobotRadioDescriptor();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result.getDevice(), result.getRssi());
        }
    };

    public static synchronized DiscoveryAgentLE getInstance() {
        if (instance == null) {
            instance = new DiscoveryAgentLE();
        }
        return instance;
    }

    @Override
    protected void startDiscovery(BluetoothAdapter adapter) {
        lastHeard.clear();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    @Override
    public void stopDiscovery() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            // Nulling the scanner makes a second stop do nothing.
            scanner = null;
        }
    }

    private void found(BluetoothDevice device, int rssi) {
        if (!radioDescriptor.isRobotName(device.getName())) {
            return;
        }
        RobotLE robot = robots.get(device.getAddress());
        if (robot == null) {
            robot = new RobotLE(device, this);
            robots.put(device.getAddress(), robot);
        }
        robot.setSignalQuality(rssi);
        long now = SystemClock.elapsedRealtime();
        lastHeard.put(device.getAddress(), now);

        List<Robot> available = new ArrayList<Robot>();
        for (RobotLE known : robots.values()) {
            Long heard = lastHeard.get(known.getIdentifier());
            // The name is checked again because the descriptor can be replaced after a robot was
            // stored.
            if (heard != null && now - heard <= HEARD_RECENTLY_MS && radioDescriptor.isRobotName(known.getName())) {
                available.add(known);
            }
        }
        Collections.sort(available, new Comparator<Robot>() {
            @Override
            public int compare(Robot a, Robot b) {
                // Comparing b to a puts the strongest, least negative RSSI first, e.g. -40 ahead
                // of -70.
                return Float.compare(((RobotLE) b).getSignalQuality(), ((RobotLE) a).getSignalQuality());
            }
        });
        reportRobots(available);

        // The strategy is asked on every accepted hit, with the list just reported and the robot
        // of this hit.
        Robot toConnect = connectStrategy.getRobotToConnectFromAvailableNodes(available, robot);
        if (toConnect != null) {
            connect(toConnect);
        }
    }

    public ConnectStrategy getConnectStrategy() {
        return connectStrategy;
    }

    public void setConnectStrategy(ConnectStrategy connectStrategy) {
        this.connectStrategy = connectStrategy;
    }

    public void setRadioDescriptor(RadioDescriptor radioDescriptor) {
        this.radioDescriptor = radioDescriptor;
    }
}
