/*
 * Tests the track screen, its date chooser, how a location's coordinates are converted, and the
 * offline city list. track logs in and waits for today's points to load into the map model held by
 * AppManager. It then checks that markers appear over time, that the arrows walk the points, that
 * a date chosen on the wheels survives the chooser being recreated and comes back as a result, and
 * that a day with no points shows the no-track dialog. drawn and the waits read the shared map
 * model rather than the screen, because the markers live there.
 */
package com.obsalin.BabyWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.model.LatLng;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Model.Map.LocationInfo;
import com.obsalin.BabyWatch.UI.CustomView.WheelView.WheelView;
import com.obsalin.BabyWatch.UI.Map.OffLineMapActivity;
import com.obsalin.BabyWatch.UI.Map.TrackActivity;
import com.obsalin.BabyWatch.UI.Map.TrackChooseDateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static com.obsalin.BabyWatch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * The extra carries the date as yyyy-MM-dd, both in the request to the chooser and in its
     * result.
     */
    private static final String KEY = "INTENT_KEY_TRACK_CHOOSE_DATE";

    // Today's track is drawn point by point on the main thread, and on after the date
    // chooser is left without a choice. The arrows walk it, the wheels choose another date, kept
    // when the chooser is recreated, and a day without points draws none.
    @Test
    public void track() throws Exception {
        login(U1);
        TrackActivity a = buildActivity(TrackActivity.class).setup().visible().get();
        String today = a.getString(R.string.track_today);
        // Today is expected to have five points.
        waitFor(() -> AppManager.getInstance().getMapModel().getLocationInfoList().size() == 5);
        Thread.sleep(1000);
        // A second after the points load, the last one still has no marker, so markers are added
        // over time rather than all at once.
        assertNull(AppManager.getInstance().getMapModel().getLocationInfoList().get(4).getMarker());
        a.onClickIvChooseDate(null);
        // Returns from the chooser with a cancel and no data. Drawing must carry on and reach all
        // five points.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        drawn(5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_track_address).getVisibility());
        // The label is the today prefix plus the time of the point shown. The left arrow moves to
        // the earlier 15:30:00 point, and the right arrow returns.
        assertEquals(today + "18:00:00", date(a));
        a.onClickIvArrowLeft(null);
        assertEquals(today + "15:30:00", date(a));
        a.onClickIvArrowRight(null);
        assertEquals(today + "18:00:00", date(a));

        a.onClickIvChooseDate(null);
        Intent req = shadowOf(a).getNextStartedActivity();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        assertEquals(f.format(c.getTime()), req.getStringExtra(KEY));
        ActivityController<TrackChooseDateActivity> dc = buildActivity(TrackChooseDateActivity.class, req).setup();
        c.add(Calendar.DAY_OF_MONTH, -1);
        // The wheel items are year − 1900, the zero-based month (as in Calendar.MONTH) and day −
        // 1. This selects yesterday.
        wheel(dc.get(), R.id.wv_year, c.get(Calendar.YEAR) - 1900);
        wheel(dc.get(), R.id.wv_month, c.get(Calendar.MONTH));
        wheel(dc.get(), R.id.wv_day, c.get(Calendar.DAY_OF_MONTH) - 1);
        // Recreating the chooser must keep the three wheel choices, because the result checked
        // next is built from them.
        TrackChooseDateActivity d = dc.recreate().get();
        d.findViewById(R.id.iv_toolbar_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        Intent res = shadowOf(d).getResultIntent();
        assertEquals(f.format(c.getTime()), res.getStringExtra(KEY));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, res);
        // Yesterday has three points. The last one, at 17:40:00, shows without the today prefix.
        drawn(3);
        assertEquals("17:40:00", date(a));

        // Moving 29 more days back gives a date 30 days ago. The test expects that date to have no
        // points, so the no-track dialog appears and the address panel is hidden.
        c.add(Calendar.DAY_OF_MONTH, -29);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(KEY, f.format(c.getTime())));
        final String none = a.getString(R.string.no_track_information);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
                return dlg != null && none.equals(shadowOf(dlg).getMessage());
            }
        });
        assertEquals(View.GONE, a.findViewById(R.id.rl_track_address).getVisibility());
    }

    // Rule: a GPS point is converted into AMap's coordinates, an LBS point is kept
    @Test
    public void converterLatLon() {
        String p = "{\"lat\":39.9,\"lon\":116.4,\"type\":";
        LatLng gps = new LocationInfo(JSON.parseObject(p + "1}")).getConverterLatLon(RuntimeEnvironment.getApplication());
        LatLng lbs = new LocationInfo(JSON.parseObject(p + "2}")).getConverterLatLon(RuntimeEnvironment.getApplication());
        // Type 1 (GPS) must come back moved by more than 1e-4 in both axes. Type 2 (LBS) must come
        // back exactly as given, with delta 0.
        assertNotEquals(39.9, gps.latitude, 1e-4);
        assertNotEquals(116.4, gps.longitude, 1e-4);
        assertEquals(39.9, lbs.latitude, 0);
        assertEquals(116.4, lbs.longitude, 0);
    }

    // Waits until the timer has drawn a marker for each of the n points.
    private static void drawn(final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<LocationInfo> l = AppManager.getInstance().getMapModel().getLocationInfoList();
                for (LocationInfo i : l) {
                    if (i.getMarker() == null) {
                        return false;
                    }
                }
                // Every point must have a marker and the count must be exactly n. A list still
                // holding another day's points of a different size does not pass.
                return l.size() == n;
            }
        });
    }

    // Offline maps: the SDK's city list shows without AMap's servers
    @Test
    public void offlineMap() {
        OffLineMapActivity o = buildActivity(OffLineMapActivity.class).setup().visible().get();
        assertTrue(((RecyclerView) o.findViewById(R.id.rv_offline_city)).getAdapter().getItemCount() > 0);
    }

    private static String date(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_date)).getText().toString();
    }

    /**
     * Sets the item index directly rather than simulating a scroll.
     */
    private static void wheel(Activity a, int id, int item) {
        ((WheelView) a.findViewById(id)).setCurrentItem(item);
    }
}
