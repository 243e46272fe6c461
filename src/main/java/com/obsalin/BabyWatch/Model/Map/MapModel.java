package com.obsalin.BabyWatch.Model.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The last loaded track of the current watch, index 0 the newest point.
 */
public class MapModel extends BaseModel {

    public PublishSubject<Integer> locationInfoListChangeEvent = PublishSubject.create();

    // Where the map starts before any point is drawn.
    public double myLocationLatitude = 39.908823, myLocationLongitude = 116.397470;

    private List<LocationInfo> locationInfoList = new ArrayList<>();

    public List<LocationInfo> getLocationInfoList() {
        return locationInfoList;
    }

    /**
     * beginTime and endTime are Unix seconds. Every successful load replaces the list and emits,
     * an empty list included.
     */
    public Observable<ResManager.Event> requestResGetWatchTrack(final ResRequest rr, String beginTime, String endTime) {
        rr.requestUrl = "https://api.example/watch/gettrack";
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        rr.requestParams.put("begintime", beginTime);
        rr.requestParams.put("endtime", endTime);
        rr.requestMethod = ResRequest.ResRequestMethod.Get;
        Observable<ResManager.Event> o = AppManager.getInstance().getResManager().request(rr);
        o = o.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event != ResManager.Event.StateChanged) {
                    return;
                }

                if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                    rr.finishCode = getResultCode(rr.respData);
                    if (rr.finishCode == 10000) {
                        JSONObject jsonObj = JSON.parseObject(rr.respData);
                        List<LocationInfo> list = new ArrayList<>();
                        JSONArray jsonArray = jsonObj.getJSONArray("list");
                        if (jsonArray != null) {
                            for (int idx = 0; idx < jsonArray.size(); ++idx) {
                                list.add(new LocationInfo(jsonArray.getJSONObject(idx)));
                            }
                        }
                        locationInfoList = list;
                        locationInfoListChangeEvent.onNext(0);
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
