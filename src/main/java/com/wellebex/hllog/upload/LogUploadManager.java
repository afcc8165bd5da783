package com.wellebex.hllog.upload;

import android.content.Context;

import com.wellebex.hllog.LogServerConfig;
import com.wellebex.hllog.LogUploader;

import java.util.Date;

/**
 * Entry point for uploading logs; it forwards every call to the LogUploader singleton.
 */
public class LogUploadManager {
    public LogUploadManager() {
    }

    public static LogUploadManager getInstance() {
        return InstanceHolder.instance;
    }

    public abstract static class InstanceHolder {
        public static LogUploadManager instance = new LogUploadManager();
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public void init(Context context) {
        // Must run before the other methods, since the ID accessors do nothing while no config
        // exists.
        LogUploader.getInstance().init(context);
    }

    /**
     * 设置App设备ID
     *
     * @param deviceId 设备ID
     */
    public void setDeviceId(String deviceId) {
        // Without a configured server the ID is dropped silently, so call configLogServer first.
        LogServerConfig config = LogUploader.getInstance().getConfig();
        if (config != null) {
            config.setDeviceId(deviceId);
        }
    }

    /**
     * 设置App用户ID
     *
     * @param userId 用户ID
     */
    public void setUserId(String userId) {
        LogServerConfig config = LogUploader.getInstance().getConfig();
        if (config != null) {
            config.setUserId(userId);
        }
    }

    /**
     * 获取App设备ID
     */
    public String getDeviceId() {
        // Returns an empty string when no server is configured.
        LogServerConfig config = LogUploader.getInstance().getConfig();
        if (config != null) {
            return config.getDeviceId();
        }
        return "";
    }

    /**
     * 获取App用户ID
     */
    public String getUserId() {
        LogServerConfig config = LogUploader.getInstance().getConfig();
        if (config != null) {
            return config.getUserId();
        }
        return "";
    }

    /**
     * 配置日志服务器
     *
     * @param serverUrl  日志服务器地址
     * @param appKey     appKey
     * @param appSecret  appSecret
     * @param userId     用户ID
     * @param deviceId   设备ID
     * @param sidEnabled 设备ID以sid/did上报
     */
    public void configLogServer(String serverUrl, String appKey, String appSecret, String userId, String deviceId, boolean sidEnabled) {
        // Replaces any earlier configuration, along with the device and user IDs stored on it.
        LogUploader.getInstance().setConfig(new LogServerConfig(serverUrl, appKey, appSecret, userId, deviceId, sidEnabled));
    }

    /**
     * 配置日志服务器
     *
     * @param serverUrl 日志服务器地址
     * @param appKey    appKey
     * @param appSecret appSecret
     * @param userId    用户ID
     * @param deviceId  设备ID
     */
    public void configLogServer(String serverUrl, String appKey, String appSecret, String userId, String deviceId) {
        LogUploader.getInstance().setConfig(new LogServerConfig(serverUrl, appKey, appSecret, userId, deviceId));
    }


    /**
     * 强制上传日志
     *
     * @param startDate   起始时间
     * @param endDate     结束时间
     * @param desc        日志描述
     * @param ext         扩展字段
     * @param callback    回调
     */
    public void forceUpload(Date startDate, Date endDate, String desc, String ext, LogServiceCallback callback) {
        // The result arrives through callback, not as a return value.
        LogUploader.getInstance().requestLogUpload(startDate, endDate, desc, ext, callback);
    }

    /**
     * 强制上传日志
     *
     * @param startDate 起始时间
     * @param endDate   结束时间
     * @param desc      日志描述
     * @param callback  回调
     */
    public void forceUpload(Date startDate, Date endDate, String desc, LogServiceCallback callback) {
        // A null ext is passed on to LogUploader.
        forceUpload(startDate, endDate, desc, null, callback);
    }

    /**
     * 拉取App日志
     *
     * @param callback 回调
     */
    public void uploadAppLogs(LogServiceCallback callback) {
        // A null ext is passed on to LogUploader.
        LogUploader.getInstance().pullLog(null, callback);
    }

    /**
     * 拉取App日志
     *
     * @param callback 回调
     */
    public void uploadAppLogs(String ext, LogServiceCallback callback) {
        LogUploader.getInstance().pullLog(ext, callback);
    }
}
