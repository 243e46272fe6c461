/*
 * Runs two study requests for the current watch. The paged study-record request is handled
 * entirely here, not through BaseModel.request, because it sets its own finish codes and hands its
 * parsed StudyProgressInfo list back through rr.respDataClassMap. The mastery request goes through
 * BaseModel and, on success, swaps in a fresh per-book map and signals
 * wordGraspingStateInfoListChangeEvent; listeners then read getWordGraspingStateInfo(book).
 */
package com.obsalin.BabyWatch.Model.Study;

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
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Study records of the current watch. Word mastery is cached per book.
 */
public class StudyModel extends BaseModel {

    public PublishSubject<Integer> wordGraspingStateInfoListChangeEvent = PublishSubject.create();

    /**
     * Keyed by book number; when a reply lists a book twice, the later entry wins.
     */
    private HashMap<Integer, WordGraspingStateInfo> wordGraspingStateInfoMap = new HashMap<>();

    /**
     * Null while nothing is loaded for that book.
     */
    public WordGraspingStateInfo getWordGraspingStateInfo(int book) {
        // The int is boxed to an Integer key, matching the keys put in by
        // requestResGetGraspingState.
        return wordGraspingStateInfoMap.get(book);
    }

    /**
     * Unlike the other requests the finish codes are StudyProgressActivity's own: 0 with the
     * records under respDataClassMap "list" (newest first), 2 when a later page is empty and the
     * server has nothing older ("more" false), 1 on any failure.
     */
    public Observable<ResManager.Event> requestResGetStudyByBook(final ResRequest rr, final int book, long beginTime, long endTime,
                                                                 final boolean isFirstRequest) {
        rr.requestUrl = "https://api.example/study/getstudybybook";
        // The same 35-second timeout that BaseModel.request uses.
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        rr.requestParams.put("book", String.valueOf(book));
        // The screen's windows run from the last second of their oldest day, so the request starts
        // at that day's first second.
        rr.requestParams.put("begintime", String.valueOf(beginTime - 86399));
        // endtime is sent unchanged and only begintime is moved back; for example, beginTime
        // 1000000 goes out as 913601.
        rr.requestParams.put("endtime", String.valueOf(endTime));
        rr.requestMethod = ResRequest.ResRequestMethod.Get;
        // URL, parameters and method are fixed now; the HTTP call itself starts only when the
        // Observable is subscribed.
        Observable<ResManager.Event> o = AppManager.getInstance().getResManager().request(rr);
        o = o.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                // doOnNext sees both StateChanged events; the first, in state Getting, falls
                // through both branches.
                if (event != ResManager.Event.StateChanged) {
                    return;
                }

                if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                    // A delivered reply whose code is not 10000 counts as a failure, with code 1.
                    if (getResultCode(rr.respData) == 10000) {
                        JSONObject jsonObj = JSON.parseObject(rr.respData);
                        List<StudyProgressInfo> list = new ArrayList<>();
                        JSONArray jsonArray = jsonObj.getJSONArray("list");
                        if (jsonArray != null) {
                            for (int idx = 0; idx < jsonArray.size(); ++idx) {
                                StudyProgressInfo studyProgressInfo = new StudyProgressInfo(jsonArray.getJSONObject(idx));
                                // The book comes from this call's argument, not from the reply.
                                studyProgressInfo.setBook(book);
                                list.add(studyProgressInfo);
                            }
                        }
                        // Stored even when empty, replacing any list left there by an earlier use
                        // of the same rr.
                        rr.respDataClassMap.put("list", list);
                        // Traced: a first page with no records gives 0; a later empty page with
                        // more false or absent gives 2; a later empty page with more true, or any
                        // non-empty page, gives 0.
                        rr.finishCode = (list.isEmpty() && !jsonObj.getBooleanValue("more") && !isFirstRequest) ? 2 : 0;
                    } else {
                        rr.finishCode = 1;
                    }
                    // Finish is set only after finishCode and the list, so a caller that sees
                    // Finish has both.
                    rr.state = ResRequest.ResRequestState.Finish;
                } else if (rr.state == ResRequest.ResRequestState.GettingFail) {
                    rr.finishCode = 1;
                    rr.state = ResRequest.ResRequestState.Finish;
                }
            }
        });
        return o;
    }

    /**
     * On success replaces the per-book cache and emits.
     */
    public Observable<ResManager.Event> requestResGetGraspingState(final ResRequest rr) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        return request(rr, "https://api.example/study/getgraspingstate", ResRequest.ResRequestMethod.Get, params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                // A new map is filled and then swapped in, so books missing from the reply drop
                // out of the cache.
                HashMap<Integer, WordGraspingStateInfo> map = new HashMap<>();
                JSONArray jsonArray = jsonObj.getJSONArray("list");
                if (jsonArray != null) {
                    for (int idx = 0; idx < jsonArray.size(); ++idx) {
                        JSONObject jsonObject = jsonArray.getJSONObject(idx);
                        map.put(jsonObject.getIntValue("book"), new WordGraspingStateInfo(jsonObject));
                    }
                }
                wordGraspingStateInfoMap = map;
                wordGraspingStateInfoListChangeEvent.onNext(0);
            }
        });
    }
}
