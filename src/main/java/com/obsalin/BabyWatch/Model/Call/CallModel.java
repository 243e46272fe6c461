package com.obsalin.BabyWatch.Model.Call;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.util.HashMap;

import rx.Observable;
import rx.functions.Action1;

/**
 * Asks the current watch to call a phone back (monitor).
 */
public class CallModel extends BaseModel {

    public Observable<ResManager.Event> requestResSetCallToMonitor(final ResRequest rr, final String phone) {
        rr.requestUrl = "https://api.example/watch/callmonitor";
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        rr.requestParams.put("phone", phone);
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
