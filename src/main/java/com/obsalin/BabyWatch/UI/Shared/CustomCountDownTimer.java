package com.obsalin.BabyWatch.UI.Shared;

import android.os.CountDownTimer;
import android.widget.Button;

import com.obsalin.BabyWatch.R;

/**
 * 60 second countdown shown on a button (e.g. "get SMS code"), which stays disabled meanwhile.
 */
public class CustomCountDownTimer extends CountDownTimer {

    private Button button;
    private CharSequence originalText;

    public CustomCountDownTimer(Button button) {
        super(60000, 1000);
        this.button = button;
    }

    public void startWithButtonDisabled() {
        originalText = button.getText();
        button.setEnabled(false);
        start();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The seconds are rounded up, so the first tick shows 60.
        long seconds = (millisUntilFinished + 999) / 1000;
        button.setText(button.getContext().getString(R.string.count_down, seconds));
    }

    @Override
    public void onFinish() {
        button.setText(originalText);
        button.setEnabled(true);
    }
}
