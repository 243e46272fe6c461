/*
 * Reads one bound member from a JSON object into read-only fields; only the constructor sets them.
 */
package com.obsalin.BabyWatch.Model.WatchManager;

import com.alibaba.fastjson.JSONObject;

/**
 * Someone bound to a watch: an app user (type 0) or a watch (type 1).
 */
public class WatchBindInfo {

    private String headImageUrl;
    private int type;
    private String name;
    private String phone;

    public WatchBindInfo(JSONObject jsonObj) {
        headImageUrl = jsonObj.getString("headimageurl");
        // getIntValue yields 0 when "type" is absent, so such an entry counts as an app user.
        type = jsonObj.getIntValue("type");
        name = jsonObj.getString("name");
        phone = jsonObj.getString("phone");
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
