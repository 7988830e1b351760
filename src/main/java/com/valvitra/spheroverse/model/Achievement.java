/*
 * Builds one achievement from a JSON object. Each field is read in its own try block, so a missing
 * or mistyped key leaves only that field at its default (null, 0 or 0.0) and the rest still load.
 * The badge icon comes from the url field nested under badgeUrl. The class is Serializable so it
 * can be serialized with the SpheroApp that holds it.
 */
package com.valvitra.spheroverse.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that represents a SpheroVerse Achievement.
 */
public class Achievement implements Serializable {

    private String mName;
    private String mDescription;
    private String mMessage;
    private int mPoints;
    private int mThreshold;
    private double mProgress;
    /**
     * Package-visible and without a getter; stays null when badgeUrl or its url key is missing.
     */
    SpheroVerseImage mBadgeIcon;

    public Achievement(JSONObject json) {
        try {
            mName = json.getString("name");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        try {
            mDescription = json.getString("description");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        try {
            mMessage = json.getString("message");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        try {
            mPoints = json.getInt("points");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        try {
            mThreshold = json.getInt("threshold");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        try {
            mProgress = json.getDouble("progress");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject badgeUrl = json.getJSONObject("badgeUrl");
            mBadgeIcon = new SpheroVerseImage(badgeUrl.getString("url"), null);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getPoints() {
        return mPoints;
    }

    public int getThreshold() {
        return mThreshold;
    }

    public double getProgress() {
        return mProgress;
    }
}
