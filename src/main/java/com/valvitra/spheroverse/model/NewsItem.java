/*
 * Builds one news entry from a JSON object with the keys Title, BodyText, URL and Icon. Each key
 * is read separately, so a missing key leaves just that field null.
 */
package com.valvitra.spheroverse.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NewsItem class keeps track of one news item for an app.
 */
public class NewsItem implements Serializable {

    private SpheroVerseImage mIcon;
    private String mHeadline;
    private String mSummary;
    private String mUrl;

    public NewsItem(JSONObject jObj) {
        try {
            mHeadline = jObj.getString("Title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mSummary = jObj.getString("BodyText");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mUrl = jObj.getString("URL");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The icon gets no size array; a missing Icon key leaves mIcon null, so callers must
            // check it.
            mIcon = new SpheroVerseImage(jObj.getString("Icon"), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public SpheroVerseImage getIcon() {
        return mIcon;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getSummary() {
        return mSummary;
    }
}
