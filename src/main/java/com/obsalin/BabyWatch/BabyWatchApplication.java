/*
 * Sets up shared preferences and then AppManager, with its network layer, database and models,
 * when the app process starts.
 */
package com.obsalin.BabyWatch;

import android.app.Application;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;

public class BabyWatchApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferenceUtil.init(this);
        AppManager.init(this);
    }
}
