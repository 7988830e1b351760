/*
 * Runs a firmware check, and a page-by-page flash, for one robot as chains of commands and
 * answers. checkForUpdate sends a versioning command; its answer starts a background read of the
 * metadata, whose result is posted back to the main looper and reported through didCheckForUpdate.
 * flashLatestImage reads the image on a background thread, then sends BeginReflash, and each
 * answer in handleResponse sends the next IsPageBlank or HereIsPage command until every page is
 * written. The busy flag gates handleResponse and fail clears it, so answers that arrive after a
 * failure or a completion are ignored.
 */
package com.valvitra.firmware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvitra.classic.DiscoveryAgentClassic;
import com.valvitra.command.VersioningCommand;
import com.valvitra.command.VersioningResponse;
import com.valvitra.common.DLog;
import com.valvitra.common.Robot;
import com.valvitra.common.ResponseListener;
import com.valvitra.common.RobotChangedStateListener;
import com.valvitra.common.RobotMajorMinorVersion;
import com.valvitra.common.internal.AsyncMessage;
import com.valvitra.common.internal.DeviceCommand;
import com.valvitra.common.internal.DeviceResponse;
import com.valvitra.firmware.command.BeginReflashCommand;
import com.valvitra.firmware.command.HereIsPageCommand;
import com.valvitra.firmware.command.IsPageBlankCommand;
import com.valvitra.firmware.response.HereIsPageResponse;
import com.valvitra.le.DiscoveryAgentLE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

/**
 * Checks a robot's main application against the newest image and flashes that image. The image's
 * metadata, from the firmware server or from an app asset, is a properties text:
 * version=major.minor and image=the image's URL (server) or asset name (local).
 * flashLatestImage flashes the image found by the last checkForUpdate; a failed check finds none.
 */
public class MainAppUpdateManager implements ResponseListener, RobotChangedStateListener
{
    /**
     * Image bytes per page; the last page is padded with 0xFF up to this size.
     */
    public static final int PAGE_SIZE = 256;

    private static String remoteFirmwareRoot;

    private final Robot robot;
    private final MainAppUpdateManagerListener listener;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accessCode = "";
    private String localMetadataFilename;
    private boolean remote;
    /**
     * True from the start of a check or flash until it completes or fails; handleResponse drops
     * answers while it is false.
     */
    private boolean busy;
    private RobotMajorMinorVersion updateVersion;
    /**
     * Set only by a successful metadata read, and needed by flashLatestImage to start.
     */
    private String imageLocation;
    private byte[] image;
    /**
     * Index of the page being written; it counts up from 0 as HereIsPage answers arrive.
     */
    private int page;

    public interface MainAppUpdateManagerListener
    {
        void didCheckForUpdate(MainAppUpdateManager manager, RobotMajorMinorVersion imageVersion, boolean updateIsNecessary);

        void didCompleteUpdate(MainAppUpdateManager manager);

        void didFailUpdate(MainAppUpdateManager manager, FirmwareUpdateError error);

        void didUpdateUploadProgress(MainAppUpdateManager manager, float percentComplete);
    }

    public MainAppUpdateManager(Robot robot, MainAppUpdateManagerListener listener, Context context)
    {
        this.robot = robot;
        this.listener = listener;
        this.context = context;
        // The manager hears state changes from both agents and filters them by robot in
        // handleRobotChangedState.
        robot.addResponseListener(this);
        DiscoveryAgentLE.getInstance().addRobotStateListener(this);
        DiscoveryAgentClassic.getInstance().addRobotStateListener(this);
    }

    /**
     * The root the firmware server's URLs are built under; null for the default server.
     */
    public static void setRemoteFirmwareRoot(String root)
    {
        remoteFirmwareRoot = root;
    }

    public Robot getRobot()
    {
        return robot;
    }

    public void setAccessCode(String accessCode)
    {
        this.accessCode = accessCode;
    }

    public void setLocalFirmwareUsingMetadataFilename(String filename)
    {
        localMetadataFilename = filename;
    }

    /**
     * The version of the image found by the last checkForUpdate, or null.
     */
    public RobotMajorMinorVersion getUpdateVersion()
    {
        return updateVersion;
    }

    /**
     * Asks the robot for its versions, then reads the image's version from the server (remote) or
     * the local metadata asset, and reports whether the robot's main application is older.
     */
    public void checkForUpdate(boolean remote)
    {
        this.remote = remote;
        // The last check's results are cleared first, so a failing check leaves flashLatestImage
        // with nothing to flash.
        updateVersion = null;
        imageLocation = null;
        busy = true;
        robot.sendCommand(new VersioningCommand());
    }

    /**
     * Fetches the image found by the last check and flashes it page by page.
     */
    public void flashLatestImage(final boolean remote)
    {
        if (imageLocation == null)
        {
            // Without a successful check there is no image to fetch, so this fails at once without
            // touching the robot.
            fail(FirmwareUpdateError.NO_METADATA);
            return;
        }
        busy = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The remote argument here chooses how imageLocation is read, apart from the flag
                // the check used.
                final byte[] image = read(remote, imageLocation);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (image == null)
                        {
                            fail(FirmwareUpdateError.DOWNLOAD_FAILED);
                        }
                        else
                        {
                            MainAppUpdateManager.this.image = image;
                            page = 0;
                            // Its answer falls to the last branch of handleResponse, which goes on
                            // to the page-blank question for the current page; an empty image has
                            // 0 pages and completes there at once.
                            robot.sendCommand(new BeginReflashCommand());
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void handleResponse(DeviceResponse response, Robot robot)
    {
        DeviceCommand command = response.getCommand();
        // Answers to other commands, and any answer while no check or flash is running, are
        // ignored.
        if (!busy || !(command instanceof VersioningCommand || command instanceof BeginReflashCommand
                || command instanceof IsPageBlankCommand || command instanceof HereIsPageCommand))
        {
            return;
        }
        // Any nonzero code ends the check or flash as ROBOT_ERROR.
        if (response.getResponseCode() != 0)
        {
            DLog.e("Robot %s answered a firmware command with error %d", robot, response.getResponseCode());
            fail(FirmwareUpdateError.ROBOT_ERROR);
        }
        else if (response instanceof VersioningResponse)
        {
            // Only an answer built as VersioningResponse starts the metadata read.
            readMetadata((VersioningResponse) response);
        }
        else if (command instanceof IsPageBlankCommand)
        {
            // The page is written whether or not it is blank.
            int start = this.page * PAGE_SIZE;
            // For a 600-byte image, page 2 starts at 512; copyOfRange pads past the end with
            // zeros, and the fill then sets bytes 88 to 255 to 0xFF.
            byte[] page = Arrays.copyOfRange(image, start, start + PAGE_SIZE);
            Arrays.fill(page, Math.min(PAGE_SIZE, image.length - start), PAGE_SIZE, (byte) 0xFF);
            this.robot.sendCommand(new HereIsPageCommand(page, this.page));
        }
        else
        {
            // Here the answer is to BeginReflash or HereIsPage; page advances only when the answer
            // was built as HereIsPageResponse, and otherwise the same page is asked about again.
            if (response instanceof HereIsPageResponse)
            {
                page++;
                // A 600-byte image has (600 + 255) / 256 = 3 pages, so progress goes 33.3, 66.7,
                // then 100.
                listener.didUpdateUploadProgress(this, 100f * page / pageCount());
            }
            if (page < pageCount())
            {
                this.robot.sendCommand(new IsPageBlankCommand(page));
            }
            else
            {
                busy = false;
                listener.didCompleteUpdate(this);
            }
        }
    }

    private int pageCount()
    {
        return (image.length + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    private void readMetadata(final VersioningResponse response)
    {
        // Copied so that a later checkForUpdate changing the field does not affect this read.
        final boolean remote = this.remote;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null location, from an unset local filename or a null URL, leaves the
                // properties empty, so the check fails below.
                String location = remote ? remoteMetadataUrl(response) : localMetadataFilename;
                byte[] metadata = location == null ? null : read(remote, location);
                final Properties properties = new Properties();
                if (metadata != null)
                {
                    try
                    {
                        properties.load(new ByteArrayInputStream(metadata));
                    }
                    catch (IOException e)
                    {
                        DLog.e("Could not read the metadata at %s: %s", location, e.getMessage());
                    }
                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String version = properties.getProperty("version");
                        // The pattern ensures that parse below gets two whole numbers.
                        if (version == null || !version.trim().matches("\\d+\\.\\d+") || properties.getProperty("image") == null)
                        {
                            // A remote source that was reached for but gave no usable text is
                            // DOWNLOAD_FAILED; a missing location or a bad local asset is
                            // NO_METADATA.
                            fail(remote && location != null ? FirmwareUpdateError.DOWNLOAD_FAILED : FirmwareUpdateError.NO_METADATA);
                            return;
                        }
                        busy = false;
                        updateVersion = RobotMajorMinorVersion.parse(version);
                        imageLocation = properties.getProperty("image");
                        // The update is needed only when the robot's version is strictly older; an
                        // equal version reports false.
                        RobotMajorMinorVersion robotVersion =
                                RobotMajorMinorVersion.parse(response.getVersion().getMainApplicationVersion());
                        listener.didCheckForUpdate(MainAppUpdateManager.this, updateVersion,
                                robotVersion.isOlderThan(updateVersion));
                    }
                });
            }
        }).start();
    }

    private String remoteMetadataUrl(VersioningResponse response)
    {
        URL url = remoteFirmwareRoot == null
                ? FirmwareUpdateUrl.buildUrl(robot, response, accessCode)
                : FirmwareUpdateUrl.buildUrl(robot, response, accessCode, remoteFirmwareRoot);
        return url == null ? null : url.toString();
    }

    /**
     * The bytes at a URL (remote) or of an app asset, or null when they cannot be read.
     */
    private byte[] read(boolean remote, String location)
    {
        try
        {
            // remote picks a URL stream or an app asset by name; any IOException, while opening or
            // reading, gives null.
            InputStream in = remote ? new URL(location).openStream() : context.getAssets().open(location);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0)
            {
                bytes.write(chunk, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            DLog.e("Could not read %s: %s", location, e.getMessage());
            return null;
        }
    }

    private void fail(FirmwareUpdateError error)
    {
        // Clearing busy makes handleResponse ignore the rest of the interrupted exchange.
        busy = false;
        listener.didFailUpdate(this, error);
    }

    @Override
    public void handleRobotChangedState(Robot robot, RobotChangedStateNotificationType type)
    {
        // Only a Disconnected of this robot counts; FailedConnect leaves the manager registered.
        if (robot == this.robot && type == RobotChangedStateNotificationType.Disconnected)
        {
            // The state registrations end here, but the response listener stays on the robot.
            DiscoveryAgentLE.getInstance().removeRobotStateListener(this);
            DiscoveryAgentClassic.getInstance().removeRobotStateListener(this);
            // A disconnect while idle is not reported as a failure.
            if (busy)
            {
                fail(FirmwareUpdateError.ROBOT_DISCONNECTED);
            }
        }
    }

    @Override
    public void handleStringResponse(String response, Robot robot)
    {
    }

    @Override
    public void handleAsyncMessage(AsyncMessage message, Robot robot)
    {
    }
}
