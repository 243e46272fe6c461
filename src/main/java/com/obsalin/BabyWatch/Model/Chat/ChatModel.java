package com.obsalin.BabyWatch.Model.Chat;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.util.HashMap;

import rx.Observable;
import rx.functions.Action1;

/**
 * Chat group requests.
 */
public class ChatModel extends BaseModel {

    public Observable<ResManager.Event> requestResModifyGroupName(final ResRequest rr, final String groupId, final String groupName) {
        rr.requestUrl = "https://api.example/chat/modifygroupname";
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("groupid", groupId);
        rr.requestParams.put("groupname", groupName);
        rr.requestMethod = ResRequest.ResRequestMethod.Post;
        Observable<ResManager.Event> o = AppManager.getInstance().getResManager().request(rr);
        o = o.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event != ResManager.Event.StateChanged) {
                    return;
                }

                if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                    rr.finishCode = getResultCode(rr.respData);
                    rr.state = ResRequest.ResRequestState.Finish;
                } else if (rr.state == ResRequest.ResRequestState.GettingFail) {
                    rr.finishCode = 12;
                    rr.state = ResRequest.ResRequestState.Finish;
                }
            }
        });
        return o;
    }
}
