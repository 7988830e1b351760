/*
 * Exposes the robot SDK to a Unity game through a singleton. Calls from Unity start and stop
 * discovery, connect, send commands and configure the LE agent. Discovery, state, response and
 * radio-ack callbacks flow back through four native methods bound from the unity_bridge library.
 * Robots are looked up by identifier in robotsById, which discovery results, Connected and ACK
 * events fill and Disconnected empties, so identifier-based calls reach only robots a callback has
 * already recorded. Command responses reach Unity only when their sequence byte is 128 or above,
 * which pairs with the cap of 127 set at construction.
 */
package com.valvitra.unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.valvitra.classic.DiscoveryAgentClassic;
import com.valvitra.classic.RobotClassic;
import com.valvitra.command.SleepCommand;
import com.valvitra.common.DLog;
import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.DiscoveryAgentEventListener;
import com.valvitra.common.DiscoveryException;
import com.valvitra.common.ResponseListener;
import com.valvitra.common.Robot;
import com.valvitra.common.RobotChangedStateListener;
import com.valvitra.common.internal.AsyncMessage;
import com.valvitra.common.internal.DeviceResponse;
import com.valvitra.common.internal.ImmutableCommand;
import com.valvitra.common.internal.MainProcessorSession;
import com.valvitra.common.utilities.ApplicationLifecycleMonitor;
import com.valvitra.common.utilities.binary.ByteUtil;
import com.valvitra.le.DiscoveryAgentLE;
import com.valvitra.le.RadioDescriptor;
import com.valvitra.le.RobotLE;
import com.valvitra.le.RobotLeRadioAckDelegate;
import com.valvitra.le.RobotRadioDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A singleton class with native delivery methods.
 * <p>
 * <b>FOR INTERNAL USE ONLY</b>
 */
public class UnityBridge
        implements
        DiscoveryAgentEventListener,
        ResponseListener,
        RobotLeRadioAckDelegate,
        RobotProvider {

    /**
     * Codes sent as the state argument of deliverNotification. getValue narrows the int to a byte,
     * so RADIO_ACK's 172 arrives as -84 (0xAC).
     */
    private enum StateCode {
        CONNECTING(0),
        CONNECTED(1),
        ONLINE(2),
        OFFLINE(3),
        DISCONNECTED(4),
        FAILED_CONNECT(5),
        RADIO_ACK(172);

        private int code;

        StateCode(int code) {
            this.code = code;
        }

        public byte getValue() {
            return (byte) code;
        }
    }

    private static final String LOG_TAG = "obx-bridge";

    /**
     * The static currentActivity field of Unity's player class is the only source of the Android
     * context, so construction succeeds only inside a Unity Android app.
     */
    private static final String UNITY_PLAYER_CLASS_NAME = "com.unity3d.player.UnityPlayer";
    private static final String CURRENT_ACTIVITY_FIELD = "currentActivity";

    static {
        // Binds the native delivery methods declared at the end of the class; it runs once, when
        // the class is first initialised.
        System.loadLibrary("unity_bridge");
    }

    /**
     * The lookup behind every call that takes a robot identifier; the Unity side refers to robots
     * only by these strings.
     */
    private final Map<String, Robot> robotsById;
    private final Context context;
    private final SleepDispatcher sleeper;

    /**
     * Set lazily by sharedBridge.
     */
    private static UnityBridge instance;

    /**
     * Translates SDK notification types to bridge codes. RADIO_ACK has no entry because handleACK
     * sends it directly.
     */
    private static Map<RobotChangedStateListener.RobotChangedStateNotificationType, StateCode> stateMap = new HashMap<RobotChangedStateListener.RobotChangedStateNotificationType, StateCode>() {{
        put(RobotChangedStateListener.RobotChangedStateNotificationType.Connecting, StateCode.CONNECTING);
        put(RobotChangedStateListener.RobotChangedStateNotificationType.Connected, StateCode.CONNECTED);
        put(RobotChangedStateListener.RobotChangedStateNotificationType.Online, StateCode.ONLINE);
        put(RobotChangedStateListener.RobotChangedStateNotificationType.Offline, StateCode.OFFLINE);
        put(RobotChangedStateListener.RobotChangedStateNotificationType.Disconnected, StateCode.DISCONNECTED);
        put(RobotChangedStateListener.RobotChangedStateNotificationType.FailedConnect, StateCode.FAILED_CONNECT);
    }};

    /**
     * The last identifier and quality passed to updateSignalStrength; handleRobotsAvailable
     * reports a result only when it differs from these in quality or identifier.
     */
    private String closestRobotId = "";
    private int closestSignalQuality = -128;

    /**
     * sharedBridge passes no context, so one is read from Unity by reflection. Any reflection
     * failure becomes a UnityBridgeInitializationException, and no instance is stored.
     */
    private UnityBridge() {
        Log.v(LOG_TAG, "UnityBridge( alex was here )");

        robotsById = new HashMap<String, Robot>();

        try {
            Class<?> unityPlayer = Class.forName(UNITY_PLAYER_CLASS_NAME);
            // get(null) is valid here because currentActivity is a static field.
            Context currentActivity = (Context) unityPlayer.getField(CURRENT_ACTIVITY_FIELD).get(null);

            this.context = currentActivity;
            DiscoveryAgent.setContext(currentActivity);

        } catch (ClassNotFoundException e) {
            throw new UnityBridgeInitializationException("Cannot find unity player class!");
        } catch (NoSuchFieldException e) {
            throw new UnityBridgeInitializationException("Cannot find current activity field on unity player class!");
        } catch (IllegalAccessException e) {
            throw new UnityBridgeInitializationException("Cannot access current activity field on unity player class!");
        }

        this.sleeper = new SleepDispatcher(this);

        // Pairs with handleResponse, which forwards only responses whose sequence byte is 128 or
        // more.
        MainProcessorSession.setMaxSequenceNumber((byte) 127);

        registerForStateNotifications(DiscoveryAgentClassic.getInstance());
        // The LE agent is registered only on API level 18 (JELLY_BEAN_MR2) and above, where
        // Android supports Bluetooth LE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            registerForStateNotifications(DiscoveryAgentLE.getInstance());
        }
    }

    /**
     * Each notification updates robotsById and listener subscriptions. It then reports the mapped
     * state code to Unity, except when an online robot is put to sleep.
     */
    private void registerForStateNotifications(DiscoveryAgent discoveryAgent) {
        Log.v(LOG_TAG, "registerForStateNotifications("+discoveryAgent+")");
        discoveryAgent.addRobotStateListener(new RobotChangedStateListener() {
            @Override
            public void handleRobotChangedState(final Robot robot, RobotChangedStateNotificationType type) {
                Log.i(LOG_TAG, robot + " connect state changed to " + type);
                String identifier = robot.getIdentifier();
                byte robotType = getRobotTypeCode(robot);

                switch (type) {
                    case Offline:
                        break;

                    case Connected:
                        // Recording the robot and subscribing to its responses lets sendCommand
                        // reach it by identifier and lets its replies reach Unity.
                        robotsById.put(identifier, robot);

                        robot.addResponseListener(UnityBridge.this);
                        break;

                    case Connecting:
                        break;

                    case Disconnected:
                        // Removing the entry makes later calls with this identifier log an error
                        // or do nothing.
                        robotsById.remove(identifier);
                        robot.removeResponseListener(UnityBridge.this);
                        break;

                    case FailedConnect:
                        break;

                    case Online:
                        // if maintainBackgroundConnection is false, put any robot that comes online to sleep while our app is in the background
                        if (robot instanceof RobotLE) {
                            RobotLE leRobot = (RobotLE) robot;
                            try {
                                // The getter is found and opened by reflection, so a missing or
                                // renamed getMaintainBackgroundConnection surfaces as
                                // NoSuchMethodException and is only logged.
                                Method getMaintainCall = leRobot.getClass().getDeclaredMethod("getMaintainBackgroundConnection");
                                getMaintainCall.setAccessible(true);
                                Boolean maintainConnection = (Boolean) getMaintainCall.invoke(leRobot);

                                if (!maintainConnection && ApplicationLifecycleMonitor.getInstance().applicationIsBackground()) {
                                    Log.w(LOG_TAG, "Kicking robot out, app is not active to receive connection");
                                    robot.sleep(SleepCommand.SleepType.LOW_POWER);
                                    // Returning here skips deliverNotification, so Unity never
                                    // sees Online for a robot that was sent to sleep.
                                    return;
                                }
                            } catch (NoSuchMethodException e) {
                                Log.e(LOG_TAG, "Could not get maintain getter!");
                                // break leaves the switch. The radio-ack listener is not added,
                                // but the Online state is still delivered.
                                break;
                            } catch (IllegalAccessException e) {
                                Log.e(LOG_TAG, "Could not access maintain getter!");
                                break;
                            } catch (InvocationTargetException e) {
                                Log.e(LOG_TAG, "Could not invoke on target: " + e.getMessage());
                                break;
                            }
                            // There is no break after this block, so control falls into default
                            // and on to the notification below.
                            leRobot.addRadioAckListener(UnityBridge.this);
                        }
                    default:
                        break;
                }

                // Example: a Disconnected notification maps to DISCONNECTED and sends byte 4 along
                // with the identifier and type code.
                deliverNotification(identifier, robotType, stateMap.get(type).getValue());
            }
        });
    }

    @Override
    public void handleResponse(DeviceResponse response, Robot robot) {
        byte[] packet = response.getPacket();

        if ((packet[3] & 0xFF) < 128) {
            DLog.v("Skipping native response send to unity for sequence number: %02X", packet[3]);
            return;
        } else {
            deliverResponse(robot.getIdentifier(), packet);
        }
    }

    @Override
    public void handleStringResponse(String response, Robot robot) {
        Log.e(LOG_TAG, "StringResponse - Bytes: " + ByteUtil.byteArrayToHex(response.getBytes()));
        Log.e(LOG_TAG, "StringResponse - " + response);
    }

    @Override
    public void handleAsyncMessage(AsyncMessage message, Robot robot) {
        byte[] messageData = message.getPacket();

        deliverResponse(robot.getIdentifier(), messageData);
    }

    @Override
    public void handleRobotsAvailable(List<Robot> robots) {
        Robot robot = robots.get(0);

        if (robot instanceof RobotLE) {
            RobotLE bleRobot = (RobotLE) robot;
            robotsById.put(bleRobot.getIdentifier(), bleRobot);

            int quality = (int) bleRobot.getSignalQuality();

            // Example: if the same robot reports 60 and then 60 again, the second report is
            // dropped; a later report of 58, or a different robot at 60, is sent.
            if (quality != closestSignalQuality || !closestRobotId.equals(bleRobot.getIdentifier())) {
                closestSignalQuality = quality;
                closestRobotId = bleRobot.getIdentifier();

                DLog.v(String.format("New closest, Name: %s, Signal Quality: %d", bleRobot.getName(), quality));

                updateSignalStrength(bleRobot.getIdentifier(), getRobotTypeCode(bleRobot), quality);
            }
        } else if (robot instanceof RobotClassic) {
            DLog.v("Connecting classic robot: "+robot);
            DiscoveryAgentClassic.getInstance().connect(robot);
        }
    }

    @Override
    public void handleACK(final Robot robot) {
        robotsById.put(robot.getIdentifier(), robot);
        deliverNotification(robot.getIdentifier(), getRobotTypeCode(robot), StateCode.RADIO_ACK.getValue());
    }

    /**
     * Registers the bridge for discovery results, then starts the agent with Unity's context. A
     * DiscoveryException is printed and reported as false.
     */
    private boolean startDiscoveryAgent(DiscoveryAgent discoveryAgent) {
        boolean result = true;

        try {
            discoveryAgent.addDiscoveryListener(this);
            discoveryAgent.startDiscovery(context);
        } catch (DiscoveryException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * The listener is removed before discovery stops, so no further results reach the bridge from
     * this agent.
     */
    private void stopDiscoveryAgent(DiscoveryAgent discoveryAgent) {
        discoveryAgent.removeDiscoveryListener(this);
        discoveryAgent.stopDiscovery();
    }


    @Override
    public Robot getRobotForId(String id) {
        return robotsById.get(id);
    }


    // type code passed to the native side, chosen by the LE robot's name prefix
    private byte getRobotTypeCode(Robot robot) {
        // Classic robots and LE names without any of the three prefixes keep the default 3; for
        // example, an LE robot named "BB-1234" gets 30.
        int robotType = 3;

        if (robot instanceof RobotLE) {
            if (robot.getName().startsWith("2B")) {
                robotType = 10;
            } else if (robot.getName().startsWith("BB")) {
                robotType = 30;
            } else if (robot.getName().startsWith("1C")) {
                robotType = 40;
            }
        }

        return (byte) robotType;
    }

    /**
     * @return The singleton object for this class
     */
    public static UnityBridge sharedBridge() {
        // The first call runs the constructor, which needs Unity's activity and may throw. Later
        // calls return the same instance.
        if (instance == null) {
            Log.v(LOG_TAG, "Singleton is NULL - creating");
            instance = new UnityBridge();
        }

        return instance;
    }

    /**
     * This method tells the DiscoveryAgents to start searching for Robots.
     *
     * @param robotKind 0: classic and LE, 1: classic only, 2: LE only
     */
    public boolean startDiscovery(int robotKind) {
        boolean result = true;

        switch (robotKind) {
            case 0:
                result = startDiscoveryAgent(DiscoveryAgentClassic.getInstance());
                // && short-circuits: if the classic agent fails to start, the LE agent is never
                // started and false is returned.
                result = result && startDiscoveryAgent(DiscoveryAgentLE.getInstance());
                break;

            case 1:
                result = startDiscoveryAgent(DiscoveryAgentClassic.getInstance());
                break;

            case 2:
                result = startDiscoveryAgent(DiscoveryAgentLE.getInstance());
                break;

            default:
                DLog.e(LOG_TAG, "Invalid start discovery protocol: " + robotKind);
                result = false;
        }

        return result;
    }

    /**
     * This method tells the DiscoveryAgents to stop their discovery processes.
     *
     * @param robotKind 0: classic and LE, 1: classic only, 2: LE only
     */
    public void stopDiscovery(int robotKind) {
        // Unknown kinds are only logged; neither agent is touched.
        switch (robotKind) {
            case 0:
                stopDiscoveryAgent(DiscoveryAgentClassic.getInstance());
                stopDiscoveryAgent(DiscoveryAgentLE.getInstance());
                break;

            case 1:
                stopDiscoveryAgent(DiscoveryAgentClassic.getInstance());
                break;

            case 2:
                stopDiscoveryAgent(DiscoveryAgentLE.getInstance());
                break;

            default:
                DLog.e(LOG_TAG, "Invalid start discovery protocol: " + robotKind);
        }
    }

    /**
     * This method instructs the appropriate DiscoveryAgent to try to connect to a Robot.
     *
     * @param identifier A device identifier comparable to the identifier given to the Robot in a previous call by
     *                   DiscoveryAgentEventListener.handleRobotsAvailable
     * @see DiscoveryAgentEventListener
     */
    public void connectRobot(String identifier) {
        // An unknown identifier gives null, which matches neither type, so nothing happens and
        // nothing is logged.
        Robot robot = getRobotForId(identifier);

        if (robot instanceof RobotLE) {
            DiscoveryAgentLE.getInstance().connect(robot);
        } else if (robot instanceof RobotClassic) {
            DiscoveryAgentClassic.getInstance().connect(robot);
        }
    }

    /**
     * Disconnects the Robot with an ID matching identifier.
     *
     * @param identifier A device identifier comparable to the identifier given to the Robot in a previous call by
     *                   DiscoveryAgentEventListener.handleRobotsAvailable
     * @see DiscoveryAgentEventListener
     */
    public void disconnectRobot(String identifier) {
        Robot robot = getRobotForId(identifier);

        // As in sendCommand, an unknown id is logged and nothing happens.
        if (robot == null) {
            DLog.e("Attempted to disconnect null robot!!!!!");
        } else {
            robot.disconnect();
        }
    }

    /**
     * Sends the specified command to the Robot identified by identifier.
     *
     * @param identifier  A device identifier comparable to the identifier given to the Robot in a previous call by
     *                    DiscoveryAgentEventListener.handleRobotsAvailable
     * @param commandData Bytes of command data to send to the Robot.
     * @see DiscoveryAgentEventListener
     */
    public void sendCommand(String identifier, byte[] commandData) {
        // The command is wrapped before the lookup, so it is built even when the robot is unknown.
        ImmutableCommand command = new ImmutableCommand(commandData);
        Robot robot = getRobotForId(identifier);

        if (robot == null) {
            DLog.e("Attempted to send command to null robot!!!!!");
        } else {
            robot.sendCommand(command);
        }
    }

    /**
     * @return int value of current Bluetooth state.<br />
     * 0: unknown state<br />
     * 1: turning on or turning off<br />
     * 4: off<br />
     * 5: on<br />
     */
    public int getBluetoothState() {
        // Android's adapter constants are mapped onto the bridge's own codes; for example,
        // STATE_TURNING_OFF becomes 1.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        int state = adapter.getState();

        Log.v(LOG_TAG,"getBluetoothState "+state);
        int retVal = 0;

        switch(state) {
            case BluetoothAdapter.STATE_OFF:
                retVal = 4;
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_TURNING_OFF:
                retVal = 1;
                break;

            case BluetoothAdapter.STATE_ON:
                retVal = 5;
                break;

            default:
                retVal = 0;
        }

        return retVal;
    }

    public boolean isLocationServicesEnabled() {
        // The answer always comes from the classic agent, whichever robot kind is in use.
        return DiscoveryAgentClassic.getInstance().isLocationServicesEnabled();
    }

    /**
     * Tells the bridge to request the Bluetooth state from the system.
     * <p>
     * This returns the value in a callback.
     *
     * @see #getBluetoothState()
     */
    public void requestBluetoothState() {
        // The state is read and passed to native code synchronously, on the calling thread, before
        // this method returns.
        deliverBluetoothState(getBluetoothState());
    }

    public void setMaxConnectedRobots(int robotKind, int maxConnected) {
        // Kind codes match startDiscovery; any other kind is ignored without a log entry.
        switch (robotKind) {
            case 0:
                DiscoveryAgentClassic.getInstance().setMaxConnectedRobots(maxConnected);
                DiscoveryAgentLE.getInstance().setMaxConnectedRobots(maxConnected);
                break;

            case 1:
                DiscoveryAgentClassic.getInstance().setMaxConnectedRobots(maxConnected);
                break;

            case 2:
                DiscoveryAgentLE.getInstance().setMaxConnectedRobots(maxConnected);
                break;

            default:
                break;
        }
    }

    /**
     * Sets the Unity view into Fullscreen mode from the main thread.
     *
     * @param activity The Activity to set the view from.
     */
    public static void setFullscreenView(final Activity activity) {
        // The work is posted to the main looper because view flags must be set on the UI thread.
        // Below API level 19 (KitKat) the posted task does nothing.
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    activity.findViewById(android.R.id.content).setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
    }

    /**
     * Sends a Robot to sleep or wakes it up, depending on the sleep type.
     *
     * @param robotIdentifier String identifier for robot
     * @param sleepType SleepType byte, converted with SleepCommand.SleepType.sleepTypeForByte
     */
    public void sleep(String robotIdentifier, byte sleepType) {
        // The raw byte is converted with sleepTypeForByte; the dispatcher ignores identifiers it
        // cannot resolve.
        sleeper.sleepRobot(robotIdentifier, SleepCommand.SleepType.sleepTypeForByte(sleepType));
    }

    public String getSerialNumber(String robotIdentifier) {
        // An unknown identifier yields an empty string rather than null, so native callers always
        // receive a string.
        Robot robot = robotsById.get(robotIdentifier);
        if (null == robot) {
            return "";
        } else {
            return robot.getSerialNumber();
        }
    }

    public void setConnectStrategy(byte connectStrategyValue) {
        // An unrecognised code leaves the agent's current strategy in place.
        ConnectStrategyConfig.applyConnectStrategy(connectStrategyValue);
    }

    public void setProximitySignalStrengthThreshold(float dbm) {
        // Takes effect only if a proximity strategy is already installed, so setConnectStrategy
        // must be called first.
        ConnectStrategyConfig.setSignalStrengthThreshold(dbm);
    }

    public void setRadioDescriptor(byte identifier) {
        // Each code selects a descriptor for the LE agent. An invalid code is logged and returns
        // early, leaving the current descriptor unchanged.
        RadioDescriptor descriptor;
        if (identifier == RadioDescriptorType.ANYTHING.getValue()) {
            descriptor = new RobotRadioDescriptor();
        } else if (identifier == RadioDescriptorType.OLLIE.getValue()) {
            descriptor = RobotRadioDescriptor.getOllieDescriptor();
        } else if (identifier == RadioDescriptorType.BB8.getValue()) {
            // BB8 uses a default descriptor narrowed so that only names with the BB prefix match.
            descriptor = new RobotRadioDescriptor();
            ((RobotRadioDescriptor) descriptor).setNamePrefixes(new String[] {RobotRadioDescriptor.BB_PREFIX});
        } else if (identifier == RadioDescriptorType.WE_BALL.getValue()) {
            descriptor = RobotRadioDescriptor.getWeBallDescriptor();
        } else {
            DLog.e("Invalid identifier for radio descriptor: "+identifier);
            return;
        }
        DiscoveryAgentLE.getInstance().setRadioDescriptor(descriptor);
    }

    public void setRobotNameToConnect(String name) {
        // Takes effect only while the by-name strategy is installed; call setConnectStrategy with
        // NAME first.
        ConnectStrategyConfig.setConnectName(name);
    }

    /**
     * These are implemented in the unity_bridge library and are called from the SDK's callback
     * threads.
     */
    private native void deliverNotification(String robotIdentifier, int robotType, byte state);

    private native void deliverResponse(String robotIdentifier, byte[] response);

    private native void updateSignalStrength(String robotIdentifier, int robotType, int signalStrength);

    private native void deliverBluetoothState(int state);
}
