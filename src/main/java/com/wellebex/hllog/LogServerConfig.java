/*
 * Holds six settings: a server URL, an app key and secret, user and device ids, and a sid flag.
 * The fields are public and may be null, and the string getters turn a null into "". Only the user
 * and device ids have setters.
 */
package com.wellebex.hllog;


public class LogServerConfig {

    public String serverUrl;
    public String appKey;
    public String appSecret;
    public String userId;
    public String deviceId;
    public boolean sidEnabled;

    public LogServerConfig(String serverUrl, String appKey, String appSecret, String userId, String deviceId) {
        // With the five-argument form, sidEnabled is false.
        this(serverUrl, appKey, appSecret, userId, deviceId, false);
    }

    /**
     * Passing a null sidEnabled throws NullPointerException when it is unboxed.
     */
    public LogServerConfig(String serverUrl, String appKey, String appSecret, String userId, String deviceId, Boolean sidEnabled) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.userId = userId;
        this.deviceId = deviceId;
        this.sidEnabled = sidEnabled;
    }

    /**
     * Each string getter maps a null field to "", so callers can concatenate or compare without
     * null checks.
     */
    public String getServerUrl() {
        return serverUrl == null ? "" : serverUrl;
    }

    public String getAppKey() {
        return appKey == null ? "" : appKey;
    }

    public String getAppSecret() {
        return appSecret == null ? "" : appSecret;
    }

    public String getUserId() {
        return userId == null ? "" : userId;
    }

    /**
     * No null check here; getUserId turns a stored null into "".
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Set only by the constructors, since there is no setter.
     */
    public boolean isSidEnabled() {
        return sidEnabled;
    }
}
