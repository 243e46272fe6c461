package com.obsalin.BabyWatch.Model.Shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The installed app's version and the newest one on the server; also sends feedback.
 */
public class ConfigState extends BaseModel {

    public PublishSubject<Integer> appVersionInfoChangeEvent = PublishSubject.create();

    private AppVersionInfo appVersionInfo;

    /**
     * Null until a version request succeeds.
     */
    public AppVersionInfo getAppVersionInfo() {
        return appVersionInfo;
    }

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
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(getPackageInfo(context).lastUpdateTime));
    }

    public Observable<ResManager.Event> requestResGetVersion(final ResRequest rr) {
        rr.requestUrl = "https://api.example/app/getversion";
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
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
                        appVersionInfo = new AppVersionInfo(JSON.parseObject(rr.respData));
                        appVersionInfoChangeEvent.onNext(0);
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

    public Observable<ResManager.Event> requestResPostFeedBack(Context context, final ResRequest rr, String content) {
        rr.requestUrl = "https://api.example/app/feedback";
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("content", content);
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
