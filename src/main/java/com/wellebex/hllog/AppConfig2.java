package com.wellebex.hllog;


public class AppConfig2 {

    public String key;
    public String title;
    public String content;
    public String filePath;
    public String tag;
    public boolean flag;

    public AppConfig2(String key, String title, String content, String filePath, String tag) {
        // With the five-argument form, flag is false.
        this(key, title, content, filePath, tag, false);
    }

    /**
     * Passing a null flag throws NullPointerException when it is unboxed.
     */
    public AppConfig2(String key, String title, String content, String filePath, String tag, Boolean flag) {
        this.key = key;
        this.title = title;
        this.content = content;
        this.filePath = filePath;
        this.tag = tag;
        this.flag = flag;
    }

    /**
     * The getters return "" for null, but the public fields can still be read as null.
     */
    public String getServerUrl() {
        return key == null ? "" : key;
    }

    public String getAppKey() {
        return title == null ? "" : title;
    }

    public String getAppSecret() {
        return content == null ? "" : content;
    }

    public String getUserId() {
        return filePath == null ? "" : filePath;
    }

    /**
     * No null check here; getUserId turns a stored null into "".
     */
    public void setUserId(String filePath) {
        this.filePath = filePath;
    }

    public String getDeviceId() {
        return tag == null ? "" : tag;
    }

    public void setDeviceId(String tag) {
        this.tag = tag;
    }

    public boolean isSidEnabled() {
        return flag;
    }
}
