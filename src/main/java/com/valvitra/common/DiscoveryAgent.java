/*
 * Shared base of the discovery agents: it holds the app context for all of them, the listeners for
 * found robots and for state changes, and the list of robots connecting or connected. A subclass
 * reports finds through reportRobots, and its robots report states through notifyState, which
 * trims the connected list before passing the change on. Both listener lists are copy-on-write, so
 * a listener may remove itself while being notified.
 */
package com.valvitra.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.valvitra.common.utilities.ApplicationLifecycleMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds robots of one kind, connects them and tells the listeners how they fare.
 */
public abstract class DiscoveryAgent {
    /** The app's context, from the game's bridge or the first discovery of any kind. */
    protected static Context context;
    /**
     * Unlike discovery listeners, a state listener added twice is called twice.
     */
    private final List<RobotChangedStateListener> stateListeners = new CopyOnWriteArrayList<RobotChangedStateListener>();
    private final List<DiscoveryAgentEventListener> discoveryListeners = new CopyOnWriteArrayList<DiscoveryAgentEventListener>();
    /**
     * Holds robots from the moment connect is called, so robots still connecting count toward the
     * limit.
     */
    private final List<Robot> connectedRobots = new ArrayList<Robot>();
    private int maxConnectedRobots = Integer.MAX_VALUE;

    public static void setContext(Context context) {
        DiscoveryAgent.context = context;
    }

    public void addRobotStateListener(RobotChangedStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeRobotStateListener(RobotChangedStateListener listener) {
        stateListeners.remove(listener);
    }

    public void addDiscoveryListener(DiscoveryAgentEventListener listener) {
        if (!discoveryListeners.contains(listener)) {
            discoveryListeners.add(listener);
        }
    }

    public void removeDiscoveryListener(DiscoveryAgentEventListener listener) {
        discoveryListeners.remove(listener);
    }

    /**
     * @throws DiscoveryException when the device has no Bluetooth or it is off
     */
    public void startDiscovery(Context context) throws DiscoveryException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new DiscoveryException("Bluetooth is not on");
        }
        // The context is set before the subclass starts, because the classic agent registers its
        // receiver through it.
        setContext(context);
        ApplicationLifecycleMonitor.getInstance().monitor(context);
        startDiscovery(adapter);
    }

    protected abstract void startDiscovery(BluetoothAdapter adapter);

    public abstract void stopDiscovery();

    public void setMaxConnectedRobots(int maxConnectedRobots) {
        this.maxConnectedRobots = maxConnectedRobots;
    }

    /**
     * Connects the robot unless it is connecting or connected already, or as many robots as
     * allowed are.
     */
    public void connect(Robot robot) {
        if (connectedRobots.contains(robot)) {
            return;
        }
        // With a limit of 1, a second robot is refused even while the first is only connecting,
        // until that one disconnects or fails.
        if (connectedRobots.size() >= maxConnectedRobots) {
            DLog.v("Not connecting %s: %d robots connected already", robot, connectedRobots.size());
            return;
        }
        connectedRobots.add(robot);
        robot.connect(context);
    }

    protected void reportRobots(List<Robot> robots) {
        for (DiscoveryAgentEventListener listener : discoveryListeners) {
            listener.handleRobotsAvailable(robots);
        }
    }

    void notifyState(Robot robot, RobotChangedStateListener.RobotChangedStateNotificationType type) {
        if (type == RobotChangedStateListener.RobotChangedStateNotificationType.Disconnected
                || type == RobotChangedStateListener.RobotChangedStateNotificationType.FailedConnect) {
            // Disconnected and FailedConnect free the robot's place, so connect can be called for
            // it again.
            connectedRobots.remove(robot);
        }
        for (RobotChangedStateListener listener : stateListeners) {
            listener.handleRobotChangedState(robot, type);
        }
    }
}
