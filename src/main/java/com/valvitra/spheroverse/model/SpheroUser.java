/*
 * Holds the signed-in user's id and token and the user's apps, keyed by package name in arrival
 * order. makeApps fills the official apps. requestAchievementApps then fetches the user's profile,
 * attaches achievements to the matching official app or keeps the entry as an unofficial app keyed
 * by title, and hands the apps with achievements to the registered listener. The user id and token
 * must be set before requesting, and the listener read at delivery is whichever is set then.
 */
package com.valvitra.spheroverse.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SpheroUser class keeps track of the user who has signed in and the apps that are compatible for that user.
 */
public class SpheroUser implements Serializable {

    /**
     * Keyed by package name, so a later app with the same package name replaces the earlier one
     * but keeps its position. Apps lacking AndroidNameSpace share the null key.
     */
    private final LinkedHashMap<String, SpheroApp> mApps = new LinkedHashMap<String, SpheroApp>();
    /**
     * Profile apps that match no official package, keyed by title and cleared at the start of each
     * successful parse.
     */
    private final LinkedHashMap<String, SpheroApp> mUnofficialApps = new LinkedHashMap<String, SpheroApp>();

    private String mUserId;
    private String mAccessToken;
    private AchievementAppsAvailableListener mAchievementAppsAvailableListener;

    public SpheroUser() {

    }

    /**
     * Adds to the map without clearing it, so repeated calls merge. A null or empty array does
     * nothing, and entries that aren't objects are skipped.
     */
    public void makeApps(JSONArray jArray) {
        if (jArray == null || jArray.length() < 1) {
            return;
        }

        for (int i = 0; i < jArray.length(); i++) {
            SpheroApp app = null;
            try {
                app = new SpheroApp(jArray.getJSONObject(i));
                mApps.put(app.getPackageName(), app);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a live view of the map values in insertion order, not a copy.
     */
    public Collection<SpheroApp> getApps() {
        return mApps.values();
    }

    public ArrayList<SpheroApp> getFeaturedApps() {
        ArrayList<SpheroApp> featuredApps = new ArrayList<SpheroApp>();
        if (mApps != null) {
            for (SpheroApp currApp : mApps.values()) {
                if (currApp.isFeatured()) {
                    featuredApps.add(currApp);
                }
            }
        }
        return featuredApps;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Pushes the token to each app already in mApps; apps added later by makeApps don't receive
     * it.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        for (SpheroApp app : mApps.values()) {
            app.setAccessToken(accessToken);
        }
    }

    /*
     * A listener that will tell us when the achievement apps are available.
     */

    public interface AchievementAppsAvailableListener {
        public void onAchievementAppsDelivered(ArrayList<SpheroApp> apps);
    }

    public void setAchievementAppsAvailableListener(AchievementAppsAvailableListener listener) {
        synchronized (this) {
            mAchievementAppsAvailableListener = listener;
        }
    }

    /**
     * Returns false and changes nothing when the text isn't JSON or lacks user.apps. Once those
     * are found, it clears the unofficial apps and returns true even if some entries fail.
     */
    private boolean parseAchievementApps(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            SpheroVerseConfig.d("Error parsing root node of achievement data");
            return false;
        }

        JSONArray apps = null;
        try {
            apps = json.getJSONObject("user").getJSONArray("apps");
        } catch (JSONException e) {
            e.printStackTrace();
            SpheroVerseConfig.d("Error obtaining apps array from achievement data");
            return false;
        }

        mUnofficialApps.clear();

        for (int i = 0; i < apps.length(); i++) {
            try {
                JSONObject currAppData = apps.getJSONObject(i);
                
                // Matches on AndroidNameSpace against the official map, and an entry without that
                // key throws and is skipped. An unmatched entry becomes a new app, and two
                // unmatched apps with the same title keep only the later one.
                SpheroApp existingApp = mApps.get(currAppData.getString("AndroidNameSpace"));
                if (existingApp != null) {
                    addAchievementsToApp(existingApp, currAppData);
                } else {
                    SpheroApp app = new SpheroApp(currAppData);
                    mUnofficialApps.put(app.getName(), app);
                    SpheroVerseConfig.d("Could not find the app for achievement app, making a new one");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SpheroVerseConfig.d("Error trying to add achievement data to app");
            }
        }

        return true;
    }

    /**
     * When the entry has no Achievements array, the null passes through and addAchievementData
     * leaves the app's list as it was.
     */
    private void addAchievementsToApp(SpheroApp app, JSONObject appData) {
        JSONArray achievements = null;
        try {
            achievements = appData.getJSONArray("Achievements");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        app.addAchievementData(achievements);
    }

    /**
     * The listener is copied into a local, so the check and the call use the same one. Official
     * apps are included only when their achievement list is non-null, even if empty, and every
     * unofficial app follows them.
     */
    private void deliverAchievementApps() {
        AchievementAppsAvailableListener listener = mAchievementAppsAvailableListener;
        if (listener != null) {
            ArrayList<SpheroApp> appsWithAchievements = new ArrayList<SpheroApp>();

            if (mApps != null) {
                for (SpheroApp currApp : mApps.values()) {
                    List<Achievement> achievements = currApp.getAchievements();
                    if (achievements != null) {
                        appsWithAchievements.add(currApp);
                    }
                }
            }

            if (mUnofficialApps != null) {
                appsWithAchievements.addAll(mUnofficialApps.values());
            }

            listener.onAchievementAppsDelivered(appsWithAchievements);
        }
    }

    /**
     * Needs mUserId and mAccessToken set first; the token is sent as a bearer credential. Only
     * RESPONSE_SUCCESS with data is parsed, and any other result delivers nothing.
     */
    public void requestAchievementApps() {
        SpheroVerseWebServiceCall achievementApps = new SpheroVerseWebServiceCall(SpheroVerseUrlHelper.getProfileUrl(mUserId));
        achievementApps.setSenderIdentifier(SpheroVerseWebServiceCall.SenderIdentifier.profile);
        achievementApps.setAuthorization("Bearer " + mAccessToken);
        // The maps are updated inside this callback, and delivery follows only a successful parse.
        achievementApps.setListener(new SpheroVerseWebServiceCall.SpheroVerseCallCompletedListener() {

            @Override
            public void onCallCompleted(SpheroVerseWebServiceCall call,
                                        int spheroverseResponseCode) {
                // Any other response code, or success without data, ends here with no callback to
                // the listener.
                if (spheroverseResponseCode == SpheroVerseWebServiceCall.RESPONSE_SUCCESS && call.hasData()) {
                    boolean success = parseAchievementApps(call.getData());
                    if (success) {
                        deliverAchievementApps();
                    }
                }
            }
        });
        
        achievementApps.makeCallAsynchronously();
    }

}
