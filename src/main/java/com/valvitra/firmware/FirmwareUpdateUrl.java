/*
 * Builds the URL used to query available firmware versions for a robot, based on the version data
 * the robot reported. The URL has three parts: a root URL, a path picked by model number, and a
 * query string. The query string carries the robot's serial number, each firmware component
 * version, the model number and an access code. The three-argument overload passes the default
 * root to the four-argument one, which validates the root, picks the path and joins the parts. The
 * result is null if the root does not parse as a URL, the model number has no path, or the joined
 * string fails to parse.
 */
package com.valvitra.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvitra.command.VersioningResponse;
import com.valvitra.common.DLog;
import com.valvitra.common.Robot;

import java.net.MalformedURLException;
import java.net.URL;

class FirmwareUpdateUrl
{
    private static final String baseUrl = "https://update.firmware.example";
    private static final String spheroPath = "/sphero/current";
    private static final String olliePath = "/ollie/current";
    /**
     * This is formatted with the model number, so model 30 gives /model-30/current.
     */
    private static final String modelPathFormat = "/model-%1$d/current";
    /**
     * buildQueryString fills these placeholders in order, and only the %d slot takes an int, so
     * the argument order there must match.
     */
    private static final String versionsQueryFormat = "/versions.php?mac=%s&mainApp=%s&overlayManager=%s&bootloader=%s&hardware=%s&record=%s&orbBasic=%s&model=%d&platform=android&accesscode=%s";

    @Nullable
    public static URL buildUrl(@NonNull Robot robot, @NonNull VersioningResponse response, @NonNull String accessCode)
    {
        // The model path is chosen by the overload below.
        return buildUrl(robot, response, accessCode, baseUrl);
    }

    @Nullable
    public static URL buildUrl(@NonNull Robot robot, @NonNull VersioningResponse response, @NonNull String accessCode, @Nullable String rootPath)
    {
        // A null or empty root falls back to the default base, so callers can pass null to mean no
        // override.
        if(rootPath == null || rootPath.isEmpty())
        {
            rootPath = baseUrl;
        }

        if(!isValidUrl(rootPath))
        {
            DLog.e("URL %s is not valid", rootPath);
            return null;
        }

        URL url = null;

        int modelNumber = response.getVersion().getModelNumber();
        String path = null;
        // Models 1 and 10 share one path, and models 2 and 3 share another. Any model not listed
        // here gives null.
        switch(modelNumber)
        {
            case 10:
            case 1:
                path = olliePath;
                break;
            case 2:
            case 3:
                path = spheroPath;
                break;
            case 30:
                path = String.format(modelPathFormat, modelNumber);
                break;
            default:
                DLog.e("Invalid model number to create firmware update url: " + modelNumber);
                return null;
        }

        String versionsQueryString = buildQueryString(robot, response, accessCode);

        try
        {
            // The parts are joined by plain concatenation, and each path already begins with a
            // slash.
            url = new URL(rootPath + path + versionsQueryString);
        }
        catch (MalformedURLException e)
        {
        }

        return url;
    }

    @NonNull
    private static String buildQueryString(@NonNull Robot robot, @NonNull VersioningResponse response, @NonNull String accessCode)
    {
        String mainApp = response.getVersion().getMainApplicationVersion();
        String overlayManager = response.getVersion().getOverlayManagerVersion();
        String bootloader = response.getVersion().getBootloaderVersion();
        String hardware = response.getVersion().getHardwareVersion();
        String record = response.getVersion().getRecordVersion();
        String orbBasic = response.getVersion().getOrbBasicVersion();
        int model = response.getVersion().getModelNumber();

        return String.format(versionsQueryFormat, robot.getSerialNumber(), mainApp, overlayManager, bootloader, hardware, record, orbBasic, model, accessCode);
    }

    private static boolean isValidUrl(@NonNull String urlString)
    {
        try
        {
            // This only checks that the string parses; no connection is made.
            new URL(urlString);
            return true;
        }
        catch (MalformedURLException e)
        {
            return false;
        }
    }
}
