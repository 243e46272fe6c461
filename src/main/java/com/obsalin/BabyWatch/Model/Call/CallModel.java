/*
 * Asks the server to have the current watch call the given phone number; the only result is the
 * finishCode set by BaseModel.
 */
package com.obsalin.BabyWatch.Model.Call;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * Asks the current watch to call a phone back (monitor).
 */
public class CallModel extends BaseModel {

    public Observable<ResManager.Event> requestResSetCallToMonitor(final ResRequest rr, final String phone) {
        Map<String, String> params = new HashMap<>();
        // The watch id is taken when this method runs, not when the returned Observable is
        // subscribed.
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("phone", phone);
        return request(rr, "https://api.example/watch/callmonitor", ResRequest.ResRequestMethod.Post, params, null);
    }
}
