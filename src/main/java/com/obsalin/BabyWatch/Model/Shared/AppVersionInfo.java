/*
 * Parses the server's version reply into four read-only values; nothing is validated or compared
 * here.
 */
package com.obsalin.BabyWatch.Model.Shared;

import com.alibaba.fastjson.JSONObject;

/**
 * The newest app version the server offers, and where to download it.
 */
public class AppVersionInfo {

    private int versionCode;
    private String versionName;
    private String url;
    private String packageName;

    public AppVersionInfo(JSONObject jsonObj) {
        // A missing versioncode reads as 0, and missing strings stay null.
        versionCode = jsonObj.getIntValue("versioncode");
        versionName = jsonObj.getString("versionname");
        url = jsonObj.getString("url");
        packageName = jsonObj.getString("packagename");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * The download address exactly as the server sent it, unchecked.
     */
    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }
}
