/*
 * Holds one chat message as a serializable record that can be built empty, copied field by field,
 * or filled from a fastjson object. The JSON constructor is the only path with logic: it passes
 * the raw time through DateTimeUtils.getDate with TIME_SDF and marks the message read or unread by
 * comparing its sender with the current user from AppManager. Every other member is a plain field
 * accessor, so values set later are stored unchecked.
 */
package com.obsalin.BabyWatch.Model.Chat;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Utility.LocalUtil.DateTimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatMsgInfo implements Serializable {

    /**
     * Codes for the type field; the JSON constructor stores whatever integer "type" carries
     * without checking it against these, and a missing key gives 0, which matches none of them.
     */
    public static final int MSG_TYPE_AUDIO = 1;
    public static final int MSG_TYPE_TEXT = 2;
    public static final int MSG_TYPE_PICTURE = 3;
    public static final int MSG_TYPE_VIDEO = 4;

    /**
     * Values for state; the JSON constructor picks one by sender, other code may overwrite it
     * through setState.
     */
    public static final int MSG_STATE_UNREAD = 0;
    public static final int MSG_STATE_READ = 1;

    /**
     * Shared static formatter handed to DateTimeUtils.getDate in the JSON constructor; the weekday
     * name it produces depends on the device's default locale.
     */
    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("EEEE yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Fixed so previously serialized instances still deserialize; changing it makes them fail to
     * load.
     */
    private static final long serialVersionUID = -5986312621031661559L;
    private String groupId;
    private String msgId;
    private String senderName;
    private String senderId;
    private String senderHeadImageUrl;
    private int type;
    private String content;
    private String time;
    private int duration;
    private int state;
    private String filePath;

    public ChatMsgInfo() {
    }

    /**
     * Field-by-field copy; all fields are strings or ints, so the copy can be changed without
     * touching the source.
     */
    public ChatMsgInfo(ChatMsgInfo chatMsgInfo) {
        setGroupId(chatMsgInfo.getGroupId());
        setMsgId(chatMsgInfo.getMsgId());
        setSenderName(chatMsgInfo.getSenderName());
        setSenderId(chatMsgInfo.getSenderId());
        setSenderHeadImageUrl(chatMsgInfo.senderHeadImageUrl);
        setType(chatMsgInfo.getType());
        setContent(chatMsgInfo.getContent());
        setTime(chatMsgInfo.getTime());
        setDuration(chatMsgInfo.getDuration());
        setState(chatMsgInfo.getState());
        setFilePath(chatMsgInfo.filePath);
    }

    /**
     * Expects the server keys shown below; fastjson's getString yields null for a missing key and
     * getIntValue yields 0.
     */
    public ChatMsgInfo(JSONObject jsonObj) {
        setGroupId(jsonObj.getString("groupid"));
        setMsgId(jsonObj.getString("msgid"));
        setSenderName(jsonObj.getString("sender"));
        String senderId = jsonObj.getString("senderid");
        setSenderId(senderId);
        setSenderHeadImageUrl(jsonObj.getString("senderheadimageurl"));
        setType(jsonObj.getIntValue("type"));
        setContent(jsonObj.getString("content"));
        String time = jsonObj.getString("time");
        // time holds the string returned by DateTimeUtils.getDate for the raw "time" value, not
        // the value as sent.
        setTime(DateTimeUtils.getDate(time, TIME_SDF));
        setDuration(jsonObj.getIntValue("duration"));
        // "senderid" must be present, since equals is called on it; a message from the current
        // user counts as read, any other sender's as unread.
        if (senderId.equals(AppManager.getInstance().getUserModel().getCurrentUserInfo().getId())) {
            setState(MSG_STATE_READ);
        } else {
            setState(MSG_STATE_UNREAD);
        }
        // The JSON carries no file path, so it starts as an empty string rather than null.
        setFilePath("");
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderHeadImageUrl(String senderHeadImageUrl) {
        this.senderHeadImageUrl = senderHeadImageUrl;
    }

    public String getSenderHeadImageUrl() {
        return senderHeadImageUrl;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
