/*
 * Loads the current watch's track for a time window and keeps it as a list of LocationInfo,
 * announcing each reload through a PublishSubject; the map's starting position is also kept here.
 * On success the list is swapped for a new one; on failure it is left as it was.
 */
package com.obsalin.BabyWatch.Model.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The last loaded track of the current watch, index 0 the newest point.
 */
public class MapModel extends BaseModel {

    /**
     * The emitted 0 carries no data; a PublishSubject reaches only current subscribers, so late
     * subscribers should read getLocationInfoList() instead.
     */
    public PublishSubject<Integer> locationInfoListChangeEvent = PublishSubject.create();

    // The map starts here before any point is drawn.
    public double myLocationLatitude = 39.908823, myLocationLongitude = 116.397470;

    /**
     * The getter hands out the live list; a reload replaces the reference rather than changing the
     * old list.
     */
    private List<LocationInfo> locationInfoList = new ArrayList<>();

    public List<LocationInfo> getLocationInfoList() {
        return locationInfoList;
    }

    /**
     * beginTime and endTime are Unix seconds. Every successful load replaces the list and emits,
     * an empty list included.
     */
    public Observable<ResManager.Event> requestResGetWatchTrack(final ResRequest rr, String beginTime, String endTime) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("begintime", beginTime);
        params.put("endtime", endTime);
        return request(rr, "https://api.example/watch/gettrack", ResRequest.ResRequestMethod.Get, params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                List<LocationInfo> list = new ArrayList<>();
                // A reply without "list" yields an empty track.
                JSONArray jsonArray = jsonObj.getJSONArray("list");
                if (jsonArray != null) {
                    for (int idx = 0; idx < jsonArray.size(); ++idx) {
                        list.add(new LocationInfo(jsonArray.getJSONObject(idx)));
                    }
                }
                // Assigned before emitting, so subscribers read the new track.
                locationInfoList = list;
                locationInfoListChangeEvent.onNext(0);
            }
        });
    }
}
