/*
 * Answers version questions in two ways: from the installed package through PackageManager, and
 * from the server through a GET whose reply becomes an AppVersionInfo announced by
 * appVersionInfoChangeEvent. It also posts free-text feedback, whose outcome is reported only
 * through finishCode.
 */
package com.obsalin.BabyWatch.Model.Shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The installed app's version and the newest one on the server; also sends feedback.
 */
public class ConfigState extends BaseModel {

    /**
     * Emits the signal value 0 after each successful version load, to current subscribers only.
     */
    public PublishSubject<Integer> appVersionInfoChangeEvent = PublishSubject.create();

    private AppVersionInfo appVersionInfo;

    /**
     * Null until a version request succeeds.
     */
    public AppVersionInfo getAppVersionInfo() {
        return appVersionInfo;
    }

    /**
     * Each getter asks PackageManager afresh; flags 0 request no extra package details.
     */
    private PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    public int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * "yyyy-MM-dd HH:mm" of the last install or update.
     */
    public String getLastUpdateTime(Context context) {
        // lastUpdateTime is in milliseconds and is formatted in the device's default locale and
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(getPackageInfo(context).lastUpdateTime));
    }

    public Observable<ResManager.Event> requestResGetVersion(final ResRequest rr) {
        // The empty map still carries the token, which ResManager adds whenever the user has one.
        return request(rr, "https://api.example/app/getversion", ResRequest.ResRequestMethod.Get, new HashMap<String, String>(), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                // Built and stored before emitting, so subscribers can read getAppVersionInfo(); a
                // failed request keeps the previous value.
                appVersionInfo = new AppVersionInfo(jsonObj);
                appVersionInfoChangeEvent.onNext(0);
            }
        });
    }

    public Observable<ResManager.Event> requestResPostFeedBack(Context context, final ResRequest rr, String content) {
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        // There is no success callback: the outcome is only rr.finishCode, which is 10000 on
        // success.
        return request(rr, "https://api.example/app/feedback", ResRequest.ResRequestMethod.Post, params, null);
    }
}
