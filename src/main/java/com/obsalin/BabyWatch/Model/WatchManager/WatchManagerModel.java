package com.obsalin.BabyWatch.Model.WatchManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The user's bound watches (in memory) and the current watch id (persisted under
 * "current_watch_id"). Every change emits on watchInfoListChangedEvent.
 */
public class WatchManagerModel extends BaseModel {

    private List<WatchInfo> watchInfoList = new ArrayList<>();

    private PublishSubject<Integer> watchInfoListChangedEvent = PublishSubject.create();

    /**
     * "" when no watch is chosen.
     */
    public String getCurrentWatchId() {
        return SharedPreferenceUtil.getString("current_watch_id", "");
    }

    public void setCurrentWatchId(String watchId) {
        SharedPreferenceUtil.commitString("current_watch_id", watchId);
        watchInfoListChangedEvent.onNext(0);
    }

    /**
     * A copy of the current watch, so edits stay out of the cache until saved. Null while the list
     * is not loaded or no watch is bound.
     */
    public WatchInfo getCurrentWatchInfo() {
        String watchId = getCurrentWatchId();
        for (WatchInfo watchInfo : watchInfoList) {
            if (watchInfo.getId().equals(watchId)) {
                return new WatchInfo(watchInfo);
            }
        }
        return null;
    }

    public List<WatchInfo> getWatchInfoList() {
        return new ArrayList<>(watchInfoList);
    }

    public PublishSubject<Integer> getWatchInfoListChangedEvent() {
        return watchInfoListChangedEvent;
    }

    /**
     * On success replaces the list; the current watch becomes the first one when the stored id is
     * not in the list ("" for an empty list).
     */
    public Observable<ResManager.Event> requestResGetWatchList(final ResRequest rr) {
        return request(rr, "https://api.example/watch/getwatchlist", ResRequest.ResRequestMethod.Get, new HashMap<String, String>(), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                List<WatchInfo> list = new ArrayList<>();
                JSONArray jsonArray = jsonObj.getJSONArray("list");
                if (jsonArray != null) {
                    for (int idx = 0; idx < jsonArray.size(); ++idx) {
                        list.add(new WatchInfo(jsonArray.getJSONObject(idx)));
                    }
                }
                watchInfoList = list;
                if (getCurrentWatchInfo() == null) {
                    SharedPreferenceUtil.commitString("current_watch_id", list.isEmpty() ? "" : list.get(0).getId());
                }
                watchInfoListChangedEvent.onNext(0);
            }
        });
    }

    /**
     * Posts the relation; on success the passed watchInfo replaces the cached watch with its id.
     */
    public Observable<ResManager.Event> requestResEditWatchInfo(final ResRequest rr, final WatchInfo watchInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", watchInfo.getId());
        params.put("relation", watchInfo.getRelation());
        return request(rr, "https://api.example/watch/editwatchinfo", ResRequest.ResRequestMethod.Post, params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                for (int idx = 0; idx < watchInfoList.size(); ++idx) {
                    if (watchInfoList.get(idx).getId().equals(watchInfo.getId())) {
                        watchInfoList.set(idx, watchInfo);
                    }
                }
                watchInfoListChangedEvent.onNext(0);
            }
        });
    }
}
