/*
 * Builds one app entry from a JSON object: achievements when that key exists, then text fields,
 * banner, screenshots, icon and the featured flag. Each is read in its own try block, so one bad
 * key doesn't stop the rest. The installed flag and access token aren't read from the JSON:
 * SpheroVerseActivity sets the flag from the package manager, and SpheroUser pushes the token.
 * SpheroUser keys its maps by the package name or title read here.
 */
package com.valvitra.spheroverse.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SpheroApp class keeps track of a particular app, containing strings for its name and company name, as well
 * as all resources for banner/screenshots/icons. Whether or not the app is installed on an android device is
 * determined at runtime.
 */
public class SpheroApp implements Serializable {

    private SpheroVerseImage mBanner;
    private SpheroVerseImage mIcon;

    private boolean isFeatured;
    private String mName;
    private String mDescription;
    private String mCompanyName;
    private String mPackageName;
    private boolean isInstalled;
    /**
     * Set through setAccessToken, which SpheroUser calls for each app in its official map.
     */
    private String mAccessToken;

    /**
     * Null until achievement data arrives; a later addAchievementData call replaces the list
     * rather than adding to it.
     */
    private ArrayList<Achievement> mAchievements;
    private ArrayList<SpheroVerseImage> mScreenshots;

    public SpheroApp(JSONObject jObj) {
        // Achievements are read only when the key exists, so an app without them keeps
        // mAchievements null, and SpheroUser then leaves it out of the apps with achievements.
        if (jObj.has("Achievements")) {
            try {
                JSONArray achievementData = jObj.getJSONArray("Achievements");
                addAchievementData(achievementData);
            } catch (JSONException e) {
                e.printStackTrace();
                SpheroVerseConfig.d("New sphero app had achievements but something went wrong reading them");
            }
        }

        try {
            mName = jObj.getString("Title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mDescription = jObj.getString("Description");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mCompanyName = jObj.getString("Company");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mPackageName = jObj.getString("AndroidNameSpace");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mBanner = new SpheroVerseImage(jObj.getString("BannerURL"), new int[]{800, 768, 640, 540, 480, 320});
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            makeScreenshots(jObj.getJSONArray("ScreenshotURLs"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // AndroidIcon is preferred, and when its URL comes back null or empty, Icon is used with
        // the same int array. For example, AndroidIcon "" with Icon present gives the Icon image.
        // A missing AndroidIcon key throws before the fallback and leaves mIcon null.
        try {
            mIcon = new SpheroVerseImage(jObj.getString("AndroidIcon"), new int[]{288, 144, 59});
            if (mIcon.getUrl() == null || mIcon.getUrl().length() < 1) {
                mIcon = new SpheroVerseImage(jObj.getString("Icon"), new int[]{288, 144, 59});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // True only for the string yes in any case, such as Yes or YES; any other value or a
            // missing key leaves it false.
            String featuredStr = jObj.getString("Featured");
            isFeatured = featuredStr.equalsIgnoreCase("yes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null array keeps the current list; otherwise a new list replaces it. Entries that aren't
     * JSON objects are skipped, so three entries with one bad one give two achievements.
     */
    public void addAchievementData(JSONArray data) {
        if (data != null) {
            mAchievements = new ArrayList<Achievement>(data.length());
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject currAchievement = data.getJSONObject(i);
                    if (currAchievement != null) {
                        mAchievements.add(new Achievement(currAchievement));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * A null or empty array leaves mScreenshots null, not empty, so callers must check; entries
     * that fail to read are skipped.
     */
    private void makeScreenshots(JSONArray jArray) {
        if (jArray == null || jArray.length() < 1) {
            return;
        }

        mScreenshots = new ArrayList<SpheroVerseImage>(jArray.length());

        for (int i = 0; i < jArray.length(); i++) {
            try {
                mScreenshots.add(new SpheroVerseImage(jArray.getString(i), null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public SpheroVerseImage getBanner() {
        return mBanner;
    }

    public ArrayList<SpheroVerseImage> getScreenshots() {
        return mScreenshots;
    }

    public SpheroVerseImage getIcon() {
        return mIcon;
    }

    public ArrayList<Achievement> getAchievements() {
        return mAchievements;
    }
    
    public boolean isFeatured() {
        return isFeatured;
    }
}
