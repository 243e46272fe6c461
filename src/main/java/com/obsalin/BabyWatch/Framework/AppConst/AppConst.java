package com.obsalin.BabyWatch.Framework.AppConst;

import android.os.Environment;

public class AppConst {

    public static final String SD_PATH = Environment.getExternalStorageDirectory().getPath();

    // Downloaded update packages.
    public static final String APK_PATH = SD_PATH + "/obsalin/BabyWatch/Apk";
}
