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
    /** The app's context, from the first discovery of any kind. */
    protected static Context sContext;
    private final List<RobotChangedStateListener> mStateListeners = new CopyOnWriteArrayList<RobotChangedStateListener>();
    private final List<DiscoveryAgentEventListener> mDiscoveryListeners = new CopyOnWriteArrayList<DiscoveryAgentEventListener>();
    private final List<Robot> mConnectedRobots = new ArrayList<Robot>();
    private int mMaxConnectedRobots = Integer.MAX_VALUE;

    public void addRobotStateListener(RobotChangedStateListener listener) {
        mStateListeners.add(listener);
    }

    public void removeRobotStateListener(RobotChangedStateListener listener) {
        mStateListeners.remove(listener);
    }

    public void addDiscoveryListener(DiscoveryAgentEventListener listener) {
        if (!mDiscoveryListeners.contains(listener)) {
            mDiscoveryListeners.add(listener);
        }
    }

    public void removeDiscoveryListener(DiscoveryAgentEventListener listener) {
        mDiscoveryListeners.remove(listener);
    }

    /**
     * @throws DiscoveryException when the device has no Bluetooth or it is off
     */
    public void startDiscovery(Context context) throws DiscoveryException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new DiscoveryException("Bluetooth is not on");
        }
        sContext = context;
        ApplicationLifecycleMonitor.getInstance().monitor(context);
        startDiscovery(adapter);
    }

    protected abstract void startDiscovery(BluetoothAdapter adapter);

    public abstract void stopDiscovery();

    public void setMaxConnectedRobots(int maxConnectedRobots) {
        mMaxConnectedRobots = maxConnectedRobots;
    }

    /**
     * Connects the robot unless it is connecting or connected already, or as many robots as
     * allowed are.
     */
    public void connect(Robot robot) {
        if (mConnectedRobots.contains(robot)) {
            return;
        }
        if (mConnectedRobots.size() >= mMaxConnectedRobots) {
            DLog.v("Not connecting %s: %d robots connected already", robot, mConnectedRobots.size());
            return;
        }
        mConnectedRobots.add(robot);
        robot.connect(sContext);
    }

    protected void reportRobots(List<Robot> robots) {
        for (DiscoveryAgentEventListener listener : mDiscoveryListeners) {
            listener.handleRobotsAvailable(robots);
        }
    }

    void notifyState(Robot robot, RobotChangedStateListener.RobotChangedStateNotificationType type) {
        if (type == RobotChangedStateListener.RobotChangedStateNotificationType.Disconnected
                || type == RobotChangedStateListener.RobotChangedStateNotificationType.FailedConnect) {
            mConnectedRobots.remove(robot);
        }
        for (RobotChangedStateListener listener : mStateListeners) {
            listener.handleRobotChangedState(robot, type);
        }
    }
}
