package com.obsalin.BabyWatch.Utility.LocalUtil;

import android.widget.ImageView;

import com.duowan.mobile.netroid.toolbox.ImageLoader;
import com.obsalin.BabyWatch.Framework.ResManager;

public class Netroid {

    private static ImageLoader imageLoader = new ImageLoader();

    /**
     * Loads the image into view; cancel the returned container when the view gets another image.
     */
    public static ImageLoader.ImageContainer displayImage(String url, ImageView view) {
        return imageLoader.get(ResManager.applyServerSetting(url), view);
    }
}
