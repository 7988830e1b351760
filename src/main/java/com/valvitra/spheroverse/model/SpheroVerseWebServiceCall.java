/*
 * Performs one configured HTTP request and sorts its outcome into the four RESPONSE_ codes. A
 * caller sets the URL, method, optional Authorization header and optional payload, then either
 * calls makeCallSynchronously itself or makeCallAsynchronously to get the code through the
 * listener. The body of a successful call is kept for hasData and getData.
 */
package com.valvitra.spheroverse.model;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP call to the SpheroVerse web service. The result is a SpheroVerse response code:
 * RESPONSE_SUCCESS for a 2xx answer, RESPONSE_BAD_URL for a URL that cannot be parsed,
 * RESPONSE_CONNECTION_FAILED when the service cannot be reached and RESPONSE_HTTP_ERROR for any
 * other HTTP status.
 */
public class SpheroVerseWebServiceCall {

    public static final int RESPONSE_BAD_URL = 1001;
    public static final int RESPONSE_CONNECTION_FAILED = 1002;
    public static final int RESPONSE_HTTP_ERROR = 1003;
    public static final int RESPONSE_SUCCESS = 1042;

    /**
     * Static, so one value serves every call in the process.
     */
    private static String sAppId;
    private static String sAppSecret;

    private final String mUrl;
    private SenderIdentifier mSenderIdentifier;
    private String mAuthorization;
    /**
     * The payload, when set, is sent with whatever method is set here.
     */
    private String mRequestMethod = "GET";
    private String mPayload;
    private SpheroVerseCallCompletedListener mListener;
    /**
     * Body of the last successful call; a failed call leaves the previous value in place.
     */
    private String mData;

    public enum SenderIdentifier {
        login,
        user_id,
        profile
    }

    public interface SpheroVerseCallCompletedListener {
        public void onCallCompleted(SpheroVerseWebServiceCall call, int spheroverseResponseCode);
    }

    public SpheroVerseWebServiceCall(String url) {
        mUrl = url;
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static void setAppSecret(String appSecret) {
        sAppSecret = appSecret;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setSenderIdentifier(SenderIdentifier senderIdentifier) {
        mSenderIdentifier = senderIdentifier;
    }

    public SenderIdentifier getSenderIdentifier() {
        return mSenderIdentifier;
    }

    public void setAuthorization(String authorization) {
        mAuthorization = authorization;
    }

    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    /**
     * A form-encoded body, sent with the request method set above.
     */
    public void setPayload(String payload) {
        mPayload = payload;
    }

    public void setListener(SpheroVerseCallCompletedListener listener) {
        mListener = listener;
    }

    public boolean hasData() {
        // An empty body counts as no data.
        return mData != null && mData.length() > 0;
    }

    public String getData() {
        return mData;
    }

    /**
     * Blocks until the call completes and returns its SpheroVerse response code.
     */
    public int makeCallSynchronously() {
        URL url;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            // Rejected before any connection is opened, so there is nothing to disconnect.
            SpheroVerseConfig.d("Bad url: " + mUrl);
            return RESPONSE_BAD_URL;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(mRequestMethod);
            if (mAuthorization != null) {
                connection.setRequestProperty("Authorization", mAuthorization);
            }
            if (mPayload != null) {
                // Output must be enabled before getOutputStream, and the headers must be set
                // before it, since opening the stream starts the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                // Sent as UTF-8 bytes; the payload is expected to be form-encoded already.
                os.write(mPayload.getBytes("UTF-8"));
                os.close();
            }

            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, 301 gives 3 and
            // fails, and a -1 for an unreadable status gives 0 and fails.
            if (status / 100 != 2) {
                SpheroVerseConfig.d(String.format("Call to %s answered %d", mUrl, status));
                return RESPONSE_HTTP_ERROR;
            }

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // The body is buffered in full before decoding, so a multibyte UTF-8 character split
            // across two chunks still decodes correctly.
            while ((n = is.read(chunk)) > 0) {
                body.write(chunk, 0, n);
            }
            is.close();
            mData = body.toString("UTF-8");
            return RESPONSE_SUCCESS;
        } catch (IOException e) {
            SpheroVerseConfig.d(String.format("Call to %s failed: %s", mUrl, e.getMessage()));
            return RESPONSE_CONNECTION_FAILED;
        } finally {
            // Runs on every exit after openConnection, including the early HTTP-error return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Makes the call off the main thread and reports the result to the listener on the main
     * thread.
     */
    public void makeCallAsynchronously() {
        // A new AsyncTask per call: doInBackground runs the blocking call off the main thread and
        // onPostExecute hands the code over on it.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return makeCallSynchronously();
            }

            @Override
            protected void onPostExecute(Integer code) {
                // The listener is read when the call completes, so one set after starting still
                // gets the result.
                if (mListener != null) {
                    mListener.onCallCompleted(SpheroVerseWebServiceCall.this, code);
                }
            }
        }.execute();
    }
}
