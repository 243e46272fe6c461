/*
 * Describes a chat group: its id, name, creator, type, creation time, the watch it belongs to, and
 * the list of its members. A group is built empty, copied, or read from a fastjson object whose
 * "members" array becomes GroupMemberInfo objects. getCreatorName and getWatchName resolve the
 * creator and watch ids to nicknames by scanning that member list, so the list must be set before
 * either is called.
 */
package com.obsalin.BabyWatch.Model.Chat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Utility.LocalUtil.DateTimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupInfo implements Serializable {

    /**
     * Id value that marks a group not yet created.
     */
    public static final String GROUP_ID_NEW_GROUP = "0";

    /**
     * Group type codes; note the family type is -1, not the next positive number.
     */
    public static final int GROUP_TYPE_APP = 0;
    public static final int GROUP_TYPE_FAMILY = -1;
    public static final int GROUP_TYPE_FRIEND = 1;

    /**
     * Format handed to DateTimeUtils.getDate when converting the JSON "time" into createTime.
     */
    public static final SimpleDateFormat CREATE_TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private static final long serialVersionUID = -6739913135644205294L;
    private String id;
    private String name;
    private String creator;
    private int type;
    private String createTime;
    private String watchId;
    private List<GroupMemberInfo> groupMemberInfoList;

    public GroupInfo() {
    }

    /**
     * Copies the member list reference, not its contents, so adding or removing members through
     * either object affects both.
     */
    public GroupInfo(GroupInfo groupInfo) {
        setId(groupInfo.getId());
        setName(groupInfo.getName());
        setCreator(groupInfo.getCreator());
        setType(groupInfo.getType());
        setCreateTime(groupInfo.getCreateTime());
        setWatchId(groupInfo.getWatchId());
        setGroupMemberInfoList(groupInfo.getGroupMemberInfoList());
    }

    public GroupInfo(JSONObject jsonObj) {
        setId(jsonObj.getString("groupid"));
        setName(jsonObj.getString("groupname"));
        setCreator(jsonObj.getString("creator"));
        setType(jsonObj.getIntValue("type"));
        String createTime = jsonObj.getString("time");
        setCreateTime(DateTimeUtils.getDate(createTime, CREATE_TIME_SDF));
        setWatchId(jsonObj.getString("watchid"));
        // The list is always created, so a missing or empty "members" array gives an empty list
        // instead of null and the name lookups still loop safely.
        List<GroupMemberInfo> groupMemberInfoList = new ArrayList<>();
        JSONArray jsonArray = jsonObj.getJSONArray("members");
        if (jsonArray != null && !jsonArray.isEmpty()) {
            for (int idx = 0; idx < jsonArray.size(); ++idx) {
                JSONObject jsonObject = jsonArray.getJSONObject(idx);
                GroupMemberInfo groupMemberInfo = new GroupMemberInfo(jsonObject);
                groupMemberInfoList.add(groupMemberInfo);
            }
        }
        setGroupMemberInfoList(groupMemberInfoList);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreator() {
        return creator;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setGroupMemberInfoList(List<GroupMemberInfo> groupMemberInfoList) {
        this.groupMemberInfoList = groupMemberInfoList;
    }

    public List<GroupMemberInfo> getGroupMemberInfoList() {
        return groupMemberInfoList;
    }

    /**
     * Linear scan for the first member whose id equals creator; returns "" when no member matches.
     * creator must be non-null.
     */
    public String getCreatorName() {
        String creatorName = "";
        for (GroupMemberInfo groupMemberInfo : groupMemberInfoList) {
            if (creator.equals(groupMemberInfo.getId())) {
                creatorName = groupMemberInfo.getNickName();
                break;
            }
        }
        return creatorName;
    }

    /**
     * Like getCreatorName but keyed on watchId, and it falls back to the id itself: with watchId
     * "W1" and no member "W1", or one with an empty nickname, the result is "W1". Member ids must
     * be non-null.
     */
    public String getWatchName() {
        String watchName = "";
        for (GroupMemberInfo groupMemberInfo : groupMemberInfoList) {
            if (groupMemberInfo.getId().equals(watchId)) {
                watchName = groupMemberInfo.getNickName();
                break;
            }
        }
        if (TextUtils.isEmpty(watchName)) {
            watchName = watchId;
        }
        return watchName;
    }
}
