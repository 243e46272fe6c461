/*
 * Describes one group member: id, member type, nickname, head image URL and phone. Instances are
 * built empty, copied, or read from a fastjson object. setPhone, which every constructor uses,
 * normalizes the phone value; the other setters store values as given.
 */
package com.obsalin.BabyWatch.Model.Chat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class GroupMemberInfo implements Serializable {
    /**
     * Member type codes; a JSON object without "type" reads as 0, the app value.
     */
    public static final int GROUP_MEMBER_TYPE_APP = 0;
    public static final int GROUP_MEMBER_TYPE_WATCH = 1;

    private static final long serialVersionUID = -2294017651808107867L;
    private String id;
    private int type;
    private String nickName;
    private String headImageUrl;
    private String phone;

    public GroupMemberInfo() {
    }

    /**
     * Copying goes through setPhone again; a stored phone with fewer than two '|' passes
     * unchanged.
     */
    public GroupMemberInfo(GroupMemberInfo groupMemberInfo) {
        setId(groupMemberInfo.getId());
        setType(groupMemberInfo.getType());
        setNickName(groupMemberInfo.getNickName());
        setHeadImageUrl(groupMemberInfo.getHeadImageUrl());
        setPhone(groupMemberInfo.getPhone());
    }

    public GroupMemberInfo(JSONObject jsonObj) {
        setId(jsonObj.getString("memberid"));
        setType(jsonObj.getIntValue("type"));
        setNickName(jsonObj.getString("nickname"));
        setHeadImageUrl(jsonObj.getString("headimageurl"));
        setPhone(jsonObj.getString("phone"));
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    /**
     * Null or empty input becomes "". A value matching the regex, meaning at least two '|'
     * separators, is split and only its first part kept, so "555|a|b" stores "555". A value
     * without two separators is stored as is.
     */
    public void setPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            if (phone.matches("^.*[|].*[|].*$")) {
                String[] arr = TextUtils.split(phone, "[|]");
                if (arr.length >= 3) {
                    this.phone = arr[0];
                }
            } else {
                this.phone = phone;
            }
        } else {
            this.phone = "";
        }
    }

    public String getPhone() {
        return phone;
    }
}
