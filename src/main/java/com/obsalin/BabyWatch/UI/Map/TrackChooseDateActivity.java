/*
 * Lets the user pick a day on three wheels and returns it to TrackActivity as a yyyy-MM-dd extra.
 * The incoming date, or the one saved in onSaveInstanceState, sets the wheels' starting positions.
 * Year and month changes call updateDays, which rebuilds the day wheel for that month's length and
 * clamps the day. The confirm button builds the date from the wheels, sets RESULT_OK with the
 * extra and finishes.
 */
package com.obsalin.BabyWatch.UI.Map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.CustomView.WheelView.Adapters.NumericWheelAdapter;
import com.obsalin.BabyWatch.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.BabyWatch.UI.CustomView.WheelView.WheelView;
import com.obsalin.BabyWatch.UI.Shared.NoDoubleClickListener;
import com.obsalin.BabyWatch.Utility.LocalUtil.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrackChooseDateActivity extends BaseActivity implements OnWheelChangedListener {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private WheelView wvYear;
    private WheelView wvMonth;
    private WheelView wvDay;
    private String currDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_choose_date_activity);

        setToolbarTitle(R.string.date);

        // Saved state wins over the intent, so a recreated screen keeps the date on the wheels
        // rather than the date it was opened with.
        if (savedInstanceState != null) {
            currDate = savedInstanceState.getString("INTENT_KEY_TRACK_CHOOSE_DATE");
        } else {
            currDate = getIntent().getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
        }

        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The wheels' date is kept, so a recreated screen shows the date being chosen.
        Calendar calendar = Calendar.getInstance();
        // Wheel items are offsets: year item + 1900, the month item is Calendar's 0-based month,
        // and day item + 1, so items 124, 1 and 28 give 2024-02-29.
        calendar.set(wvYear.getCurrentItem() + 1900, wvMonth.getCurrentItem(), wvDay.getCurrentItem() + 1);
        outState.putString("INTENT_KEY_TRACK_CHOOSE_DATE", sdf.format(calendar.getTime()));
    }

    private void initView() {
        ImageView ivConfirm = (ImageView) findViewById(R.id.iv_toolbar_confirm);
        ivConfirm.setVisibility(View.VISIBLE);
        ivConfirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, wvYear.getCurrentItem() + 1900);
                calendar.set(Calendar.MONTH, wvMonth.getCurrentItem());
                calendar.set(Calendar.DAY_OF_MONTH, wvDay.getCurrentItem() + 1);

                currDate = sdf.format(calendar.getTime());
                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", currDate);
                // TrackActivity reads this extra when the request code is 11.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        wvYear = (WheelView)findViewById(R.id.wv_year);
        wvMonth = (WheelView)findViewById(R.id.wv_month);
        wvDay = (WheelView)findViewById(R.id.wv_day);

        Date date = DateTimeUtils.getDateFromString(currDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // startYear must stay 1900, because every year item is converted with a fixed 1900 offset.
        int startYear = 1900;
        // The year range runs to ten years past the current year.
        int endYear = Calendar.getInstance().get(Calendar.YEAR) + 10;

        wvYear.setViewAdapter(new NumericWheelAdapter(this, startYear, endYear));
        wvYear.setCurrentItem(calendar.get(Calendar.YEAR) - 1900);
        wvYear.setVisibleItems(3);
        wvYear.setCyclic(true);
        // Only year and month get this listener, since only they change the month's length.
        wvYear.addChangingListener(this);

        wvMonth.setViewAdapter(new NumericWheelAdapter(this, 1, 12));
        wvMonth.setCurrentItem(calendar.get(Calendar.MONTH));
        wvMonth.setVisibleItems(3);
        wvMonth.setCyclic(true);
        wvMonth.addChangingListener(this);

        // updateDays runs before the day is set, so the day wheel already holds that month's
        // range.
        updateDays();
        wvDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        wvDay.setVisibleItems(3);
        wvDay.setCyclic(true);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
            updateDays();
    }
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        // Day 1 keeps the month from rolling over when today is a late day of the month
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, wvYear.getCurrentItem() + 1900);
        calendar.set(Calendar.MONTH, wvMonth.getCurrentItem());

        // For example February 2023 gives 28, so a day wheel at 31 is moved to 28 on the next
        // line.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        wvDay.setViewAdapter(new NumericWheelAdapter(this, 1, maxDays));
        int curDay = Math.min(maxDays, wvDay.getCurrentItem() + 1);
        wvDay.setCurrentItem(curDay - 1, true);
    }
}
