package com.obsalin.BabyWatch.Framework.AppConst;

public class AppConstUI {

    // These are the system head images that a user can choose from.
    public static final String[] SYSTEM_HEADIMAGE_URL = {
            "https://api.example/headimage/0.png",
            "https://api.example/headimage/1.png",
            "https://api.example/headimage/2.png",
            "https://api.example/headimage/3.png",
            "https://api.example/headimage/4.png",
            "https://api.example/headimage/5.png",
            "https://api.example/headimage/6.png",
            "https://api.example/headimage/7.png"
    };
}
