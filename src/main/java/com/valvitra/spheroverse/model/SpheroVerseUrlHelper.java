/*
 * Builds the service endpoint URLs by joining a host, the API prefix, a path and any query
 * parameters. The host is read from the system property named by SV_HOST_PROPERTY on each call and
 * falls back to SV_BASE_HOST, so setting the property redirects every URL built afterwards.
 * Arguments are inserted as given with no encoding, so callers must pass values that are already
 * URL-safe.
 */
package com.valvitra.spheroverse.model;

public class SpheroVerseUrlHelper {
    // base URl
    public static final String SV_BASE_HOST = "https://app.rollingball.example";
    /**
     * System property that points the calls at another host, such as a service on this machine.
     */
    public static final String SV_HOST_PROPERTY = "spheroverse.host";
    // Api version
    public static final String SV_API = "/api/v1";
    public static final String SV_NEWS_URL = "/news/public?platform=android";
    public static final String SV_LOGIN_URL = "/login";
    public static final String SV_FB_LOGIN_URL = "/token_login/facebook";
    public static final String SV_PROFILE_URL = "/users";
    public static final String SV_BALL_STAT_URL = "/spheros";
    public static final String SV_USER_ID_URL = "/users/me";
    public static final String SV_CLIENT_ID_PARAM = "?client_id=";
    public static final String SV_BASIC_AUTH_PARAM = "?basic=t";
    public static final String SV_TOKEN_PARAM = "?token=";
    public static final String SV_DIAG_URL = "/stats/diag";

    public static String getBaseUrl() {
        return System.getProperty(SV_HOST_PROPERTY, SV_BASE_HOST) + SV_API;
    }

    public static String getBallStatUrl(String macAddress) {
        return getBaseUrl() + SV_BALL_STAT_URL + "/" + macAddress + SV_BASIC_AUTH_PARAM;
    }

    public static String getNewsUrl() {
        return getBaseUrl() + SV_NEWS_URL;
    }

    public static String getLoginUrlForFacebookToken(String token, String clientId) {
        // The token becomes a path segment and the client id a query value.
        return getBaseUrl() + SV_FB_LOGIN_URL + "/" + token
                + SV_CLIENT_ID_PARAM + clientId;
    }

    public static String getUserIdUrl(String clientId) {
        return getBaseUrl() + SV_USER_ID_URL + SV_CLIENT_ID_PARAM + clientId;
    }

    public static String getSpheroNameChangeUrl(String macAddress, String accessToken) {
        // The access token travels in the query string rather than a header.
        return getBaseUrl() + SV_BALL_STAT_URL + "/" + macAddress + "/name"
                + SV_TOKEN_PARAM + accessToken;
    }

    public static String getLoginUrlForUsernameAndPassword() {
        return getBaseUrl() + SV_LOGIN_URL;
    }

    public static String getProfileUrl(String userId) {
        return getBaseUrl() + SV_PROFILE_URL + "/" + userId;
    }

    public static String getDiagnosticsUrl(String macAddress) {
        return getBaseUrl() + SV_DIAG_URL + "/" + macAddress;
    }
    
}
