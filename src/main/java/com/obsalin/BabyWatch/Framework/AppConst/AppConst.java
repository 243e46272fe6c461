package com.obsalin.BabyWatch.Framework.AppConst;

import android.os.Environment;

public class AppConst {

    public static final String SD_PATH = Environment.getExternalStorageDirectory().getPath();

    // Downloaded update packages are saved in this folder.
    public static final String APK_PATH = SD_PATH + "/obsalin/BabyWatch/Apk";
}
