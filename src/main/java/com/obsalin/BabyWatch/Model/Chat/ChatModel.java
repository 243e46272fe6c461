/*
 * Renames a chat group on the server; with no success callback, callers read only finishCode and
 * state.
 */
package com.obsalin.BabyWatch.Model.Chat;

import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * Chat group requests.
 */
public class ChatModel extends BaseModel {

    public Observable<ResManager.Event> requestResModifyGroupName(final ResRequest rr, final String groupId, final String groupName) {
        Map<String, String> params = new HashMap<>();
        params.put("groupid", groupId);
        params.put("groupname", groupName);
        // Both values are sent as given; a null group name is posted as an empty value.
        return request(rr, "https://api.example/chat/modifygroupname", ResRequest.ResRequestMethod.Post, params, null);
    }
}
