package com.valvitra.firmware.unity;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvitra.classic.DiscoveryAgentClassic;
import com.valvitra.common.DLog;
import com.valvitra.common.Robot;
import com.valvitra.common.RobotChangedStateListener;
import com.valvitra.common.RobotMajorMinorVersion;
import com.valvitra.firmware.FirmwareUpdateError;
import com.valvitra.firmware.MainAppUpdateManager;
import com.valvitra.le.DiscoveryAgentLE;

import java.util.HashMap;
import java.util.Map;

public class FirmwareBridge implements RobotChangedStateListener, MainAppUpdateManager.MainAppUpdateManagerListener
{
    static
    {
        System.loadLibrary("firmware_bridge");
    }

    private static FirmwareBridge instance;
    private Context context;

    private Map<String, MainAppUpdateManager> managersByRobotId = new HashMap<>();

    // Notification codes passed to the native side
    private static final byte updateNeededNotification = 0;
    private static final byte upToDateNotification = 1;
    private static final byte updateCompleteNotification = 2;

    public static FirmwareBridge getInstance()
    {
        if(instance == null)
        {
            instance = new FirmwareBridge();
        }

        return instance;
    }

    private FirmwareBridge()
    {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            DiscoveryAgentLE.getInstance().addRobotStateListener(this);
        }

        DiscoveryAgentClassic.getInstance().addRobotStateListener(this);
    }

    private void addRobotManager(@NonNull Robot robot)
    {
        if(context == null)
        {
            DLog.e("Cannot create firmware updater for robot %s because context is null", robot.getName());
            return;
        }

        MainAppUpdateManager manager = new MainAppUpdateManager(robot, this, context);
        managersByRobotId.put(robot.getIdentifier(), manager);
    }

    private void removeRobotManager(@NonNull Robot robot)
    {
        managersByRobotId.remove(robot.getIdentifier());
    }

    public void setContext(@Nullable Context context)
    {
        if(context == null)
        {
            DLog.e("Cannot set a null context in the firmware bridge!");
            return;
        }

        this.context = context;
    }

    public void checkForUpdate(@NonNull String robotId, boolean remoteUpdate)
    {
        MainAppUpdateManager manager = managersByRobotId.get(robotId);
        if(manager == null)
        {
            deliverFirmwareError(robotId, FirmwareUpdateError.ROBOT_DISCONNECTED.getErrorCode());
            return;
        }

        manager.checkForUpdate(remoteUpdate);
    }

    public void flashLatestImage(@NonNull String robotId, boolean remoteUpdate)
    {
        MainAppUpdateManager manager = managersByRobotId.get(robotId);
        if(manager == null)
        {
            deliverFirmwareError(robotId, FirmwareUpdateError.ROBOT_DISCONNECTED.getErrorCode());
            return;
        }

        manager.flashLatestImage(remoteUpdate);
    }

    public void setAccessCode(@NonNull String robotId, @NonNull String accessCode)
    {
        MainAppUpdateManager manager = managersByRobotId.get(robotId);
        if(manager != null)
        {
            manager.setAccessCode(accessCode);
        }
    }

    public void setLocalFirmwareVersioningUsingFilename(@NonNull String robotId, @NonNull String filename)
    {
        MainAppUpdateManager manager = managersByRobotId.get(robotId);
        if(manager != null)
        {
            manager.setLocalFirmwareUsingMetadataFilename(filename);
        }
    }

    public String getUpdateVersion(@NonNull String robotId)
    {
        MainAppUpdateManager manager = managersByRobotId.get(robotId);
        RobotMajorMinorVersion version = manager != null ? manager.getUpdateVersion() : null;
        return version != null ? version.versionString() : null;
    }

    public void setFirmwareServerRootUrl(@NonNull String firmwareServerRootUrl)
    {
        MainAppUpdateManager.setRemoteFirmwareRoot(firmwareServerRootUrl);
    }

    /**
     * Delivers the result of an update check to the native side.
     *
     * @param manager            The main app update manager that checked for the update.
     * @param imageVersion       The version of the available image.
     * @param updateIsNecessary  Whether the robot needs an update.
     */
    @Override
    public void didCheckForUpdate(MainAppUpdateManager manager, RobotMajorMinorVersion imageVersion, boolean updateIsNecessary)
    {
        deliverFirmwareNotification(manager.getRobot().getIdentifier(), updateIsNecessary ? updateNeededNotification : upToDateNotification);
    }

    /**
     * Delivers an update-complete notification to the native side.
     *
     * @param manager            The main app update manager that flashed the new image.
     */
    @Override
    public void didCompleteUpdate(MainAppUpdateManager manager)
    {
        deliverFirmwareNotification(manager.getRobot().getIdentifier(), updateCompleteNotification);
    }

    /**
     * Delivers the error code of a failed update to the native side.
     *
     * @param manager            The main app update manager that reported the failure.
     */
    @Override
    public void didFailUpdate(MainAppUpdateManager manager, FirmwareUpdateError error)
    {
        deliverFirmwareError(manager.getRobot().getIdentifier(), error.getErrorCode());
    }

    /**
     * Delivers the flashing progress to the native side.
     *
     * @param manager         The main app update manager that is flashing the new image.
     * @param percentComplete The overall flashing progress.
     */
    @Override
    public void didUpdateUploadProgress(MainAppUpdateManager manager, float percentComplete)
    {
        deliverFirmwareProgress(manager.getRobot().getIdentifier(), percentComplete);
    }

    /**
     * Creates an update manager when a robot connects and drops it when the robot disconnects.
     *
     * @param robot            Robot whose state has changed.
     * @param notificationType Reason for changing state.
     */
    @Override
    public void handleRobotChangedState(Robot robot, RobotChangedStateNotificationType notificationType)
    {
        switch (notificationType)
        {
            case Connected:
                addRobotManager(robot);
                break;

            case Disconnected:
                removeRobotManager(robot);
                break;

            default:
                break;
        }
    }

    private native void deliverFirmwareNotification(String robotId, byte notification);
    private native void deliverFirmwareError(String robotId, byte errorCode);
    private native void deliverFirmwareProgress(String robotId, float percentComplete);
}
