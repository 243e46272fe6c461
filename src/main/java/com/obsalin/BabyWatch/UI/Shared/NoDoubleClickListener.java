package com.obsalin.BabyWatch.UI.Shared;

import android.os.SystemClock;
import android.view.View;

/**
 * Ignores a click that comes within MIN_CLICK_DELAY_TIME of the previous accepted one.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY_TIME = 1000;

    // Starts one delay in the past so the first click always passes, even at clock 0.
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
