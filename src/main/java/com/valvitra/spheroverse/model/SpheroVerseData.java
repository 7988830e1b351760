/*
 * Holds the news list and the signed-in user's state from the SpheroVerse web service, and drives
 * login. loadAllData creates a fresh SpheroUser and then synchronously fetches the news JSON,
 * which parseData splits into the news list and the user's app list. The three login paths start
 * asynchronous web calls that report back through onCallCompleted, where the call's sender
 * identifier tells a login reply from a user id lookup. Results go into the shared SpheroUser and
 * access token and are announced to the OnLoggedInListener. Because those replies write into
 * mSpheroUser, loadAllData must have run before any reply arrives.
 */
package com.valvitra.spheroverse.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpheroVerseData
        implements Serializable, SpheroVerseWebServiceCall.SpheroVerseCallCompletedListener {
    /**
     * Final and filled in place, so a list reference handed out by getNewsItems sees later
     * refreshes; it is cleared only when a new non-empty News array arrives.
     */
    private final ArrayList<NewsItem> mNewsItems;
    private SpheroUser mSpheroUser;
    /**
     * Last non-empty JSON body handed to parseData, kept even if parsing it then fails.
     */
    private String mRawData;
    /**
     * Token from the last login or auto-login; copied into the user by updateUserAccessToken.
     */
    private String mAccessToken;
    private OnLoggedInListener mOnLoggedInListener;


    public String getRawData() {
        return mRawData;
    }

    public SpheroVerseData() {
        mNewsItems = new ArrayList<NewsItem>();
    }

    /**
     * Replaces the user with a new empty one before fetching, so the apps and id from an earlier
     * load are dropped; the fetch blocks and throws on any failed response.
     */
    public void loadAllData() throws SpheroVerseConnectionException {
        mSpheroUser = new SpheroUser();
        getData();
    }

    public SpheroUser getSpheroUser() {
        return mSpheroUser;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Does nothing until a SpheroUser exists; the token stays in mAccessToken either way.
     */
    private void updateUserAccessToken() {
        if (mSpheroUser != null) {
            mSpheroUser.setAccessToken(mAccessToken);
        }
    }

    /**
     * Checks a saved token by asking for the current user's id; the reply lands in the user_id
     * branch of onCallCompleted, which calls onLoggedInBackground on success and calls no listener
     * on failure.
     */
    public void attemptAutoLogin(String accessToken) {
        setAccessToken(accessToken);
        SpheroVerseWebServiceCall webCall = new SpheroVerseWebServiceCall(
                SpheroVerseUrlHelper.getUserIdUrl(SpheroVerseWebServiceCall.getAppId()));
        webCall.setListener(this);
        webCall.setSenderIdentifier(SpheroVerseWebServiceCall.SenderIdentifier.user_id);
        webCall.setAuthorization("Bearer " + accessToken);
        webCall.makeCallAsynchronously();
    }

    public void loginWithUsernameAndPassword(String username, String password) {
        SpheroVerseWebServiceCall loginCall = new SpheroVerseWebServiceCall(
                SpheroVerseUrlHelper.getLoginUrlForUsernameAndPassword());
        loginCall.setSenderIdentifier(SpheroVerseWebServiceCall.SenderIdentifier.login);
        loginCall.setListener(this);
        loginCall.setRequestMethod("POST");

        // Form-encoded body; each value goes through Uri.encode so characters such as & or = in a
        // password cannot split the fields.
        loginCall.setPayload(String.format("username=%s&password=%s&client_id=%s",
                Uri.encode(username), Uri.encode(password), Uri.encode(SpheroVerseWebServiceCall.getAppId())));
        loginCall.makeCallAsynchronously();
    }

    /**
     * Uses the default request method, with the token and client id carried in the URL instead of
     * a body.
     */
    public void loginWithFacebookToken(String token) {
        SpheroVerseWebServiceCall loginCall = new SpheroVerseWebServiceCall(
                SpheroVerseUrlHelper.getLoginUrlForFacebookToken(token,
                        SpheroVerseWebServiceCall.getAppId())
        );
        loginCall.setSenderIdentifier(SpheroVerseWebServiceCall.SenderIdentifier.login);
        loginCall.setListener(this);

        loginCall.makeCallAsynchronously();
    }

    /**
     * Clears only the user id; the stored access token and the user object stay.
     */
    public void logout() {
        mSpheroUser.setUserId(null);
    }

    public ArrayList<NewsItem> getNewsItems() {
        return mNewsItems;
    }

    private void getData()
            throws SpheroVerseConnectionException {
        SpheroVerseWebServiceCall webCall =
                new SpheroVerseWebServiceCall(SpheroVerseUrlHelper.getNewsUrl());
        // Only RESPONSE_SUCCESS with a body is parsed. RESPONSE_BAD_URL and every other code throw,
        // leaving the news list as it was.
        int code = webCall.makeCallSynchronously();

        if ((code == SpheroVerseWebServiceCall.RESPONSE_SUCCESS) && webCall.hasData()) {
            parseData(webCall.getData());

        } else if (code == SpheroVerseWebServiceCall.RESPONSE_BAD_URL) {
            throw new SpheroVerseConnectionException("Cannot get SpheroVerse data. "
                    + "Bad url: " + webCall.getUrl());

        } else {
            throw new SpheroVerseConnectionException(
                    "Cannot get SpheroVerse data. Something terrible has happened");
        }
    }

    /**
     * Null or empty bodies are ignored. News is parsed before Apps, so a bad Apps array still
     * leaves the new news list, while a missing News array throws before Apps is read and skips
     * it.
     */
    private void parseData(String json) {
        if ((json != null) && (json.length() >= 1)) {
            mRawData = json;
            try {
                JSONObject root = new JSONObject(json);
                makeNews(root.getJSONArray("News"));
                makeApps(root.getJSONArray("Apps"));
            } catch (JSONException e) {
                e.printStackTrace();
                SpheroVerseConfig.d("Error parsing news json.");
            }
        }
    }

    private void makeNews(JSONArray newsArray) {
        // An empty or absent array keeps the old list rather than clearing it. Items that fail to
        // build are skipped, so the list can be shorter than the array.
        if ((newsArray != null) && (newsArray.length() >= 1)) {
            mNewsItems.clear();
            for (int i = 0; i < newsArray.length(); ++i) {
                try {
                    mNewsItems.add(new NewsItem(newsArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void makeApps(JSONArray appsArray) {
        // Relies on loadAllData having created mSpheroUser first.
        mSpheroUser.makeApps(appsArray);
    }

    public void setOnLoggedInListener(OnLoggedInListener onLoggedInListener) {
        mOnLoggedInListener = onLoggedInListener;
    }

    @Override
    public void onCallCompleted(SpheroVerseWebServiceCall call, int spheroverseResponseCode) {
        // Replies are told apart by the identifier set on the call before it was sent.
        switch (call.getSenderIdentifier()) {
            case login: {
                if ((spheroverseResponseCode == SpheroVerseWebServiceCall.RESPONSE_SUCCESS) && call.hasData()) {
                    JSONObject root;
                    try {
                        // An unparseable body breaks out with no listener call.
                        root = new JSONObject(call.getData());
                    } catch (JSONException e) {
                        SpheroVerseConfig.d("Error parsing login response.");
                        e.printStackTrace();
                        break;
                    }
                    try {
                        // A missing api_id is logged but does not stop the login; the token is
                        // still read.
                        mSpheroUser.setUserId(root.getString("api_id"));
                    } catch (JSONException e) {
                        SpheroVerseConfig.d("Error parcing api id from login response.");
                        e.printStackTrace();
                    }
                    try {
                        // The token decides the outcome: without it onLoginFailed is called, with
                        // it the token is stored, copied to the user and passed to
                        // onLoggedInForeground.
                        String accessToken = root.getJSONObject("authentication")
                                .getString("accesstoken");
                        setAccessToken(accessToken);
                        updateUserAccessToken();
                    } catch (JSONException e) {
                        SpheroVerseConfig.d("Error getting access token from login response.");
                        e.printStackTrace();

                        if (mOnLoggedInListener != null) {
                            mOnLoggedInListener.onLoginFailed();
                        }
                        break;
                    }

                    if (mOnLoggedInListener != null) {
                        mOnLoggedInListener.onLoggedInForeground(mAccessToken);
                    }

                } else {
                    if (mOnLoggedInListener != null) {
                        mOnLoggedInListener.onLoginFailed();
                    }
                }
                break;
            }

            case user_id: {
                // Any failure in this branch, a non-success code included, ends without telling
                // the listener.
                if ((spheroverseResponseCode == SpheroVerseWebServiceCall.RESPONSE_SUCCESS) && call.hasData()) {

                    JSONObject object;
                    try {
                        // Get the user ID.
                        object = new JSONObject(call.getData());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                    try {
                        JSONObject user = object.getJSONObject("user");
                        mSpheroUser.setUserId(user.getString("id"));
                        // Copies the token given to attemptAutoLogin into the user now that its id
                        // is set.
                        updateUserAccessToken();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                    if (mOnLoggedInListener != null) {
                        mOnLoggedInListener.onLoggedInBackground();
                    }
                }
                break;
            }
        }
    }

    public interface OnLoggedInListener {
        public void onLoggedInForeground(String accessToken);

        public void onLoginFailed();

        public void onLoggedInBackground();
    }
}
