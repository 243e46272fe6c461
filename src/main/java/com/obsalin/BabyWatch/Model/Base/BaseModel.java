package com.obsalin.BabyWatch.Model.Base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;

import java.util.Map;

import rx.Observable;
import rx.functions.Action1;

public class BaseModel {

    /**
     * The reply's "code" (10000 = success); -1 when the reply is missing, unparsable or has no
     * code.
     */
    public static int getResultCode(String respData) {
        try {
            Integer code = JSON.parseObject(respData).getInteger("code");
            return code == null ? -1 : code;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sends rr the way ContactsModel's requests do: onSuccess (may be null) gets the parsed reply
     * on result code 10000; every path ends in Finish, a failed request with finishCode 12.
     */
    protected Observable<ResManager.Event> request(final ResRequest rr, String url, ResRequest.ResRequestMethod method,
                                                   Map<String, String> params, final Action1<JSONObject> onSuccess) {
        rr.requestUrl = url;
        rr.requestTimeout = 35000L;
        rr.requestParams = params;
        rr.requestMethod = method;
        Observable<ResManager.Event> o = AppManager.getInstance().getResManager().request(rr);
        o = o.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event != ResManager.Event.StateChanged) {
                    return;
                }

                if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                    rr.finishCode = getResultCode(rr.respData);
                    if (rr.finishCode == 10000 && onSuccess != null) {
                        onSuccess.call(JSON.parseObject(rr.respData));
                    }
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
