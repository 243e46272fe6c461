/*
 * Tests small shared parts of the app under Robolectric: the input validators, the date helpers,
 * the keyed subscription registry, and three custom views (a load-more list, a wheel and a view
 * flipper). Each test builds its object directly, drives it through public methods and checks what
 * comes back. The view tests first build a real Activity so the views can attach, measure and run
 * posted work. They then idle the main looper explicitly, because layout and scroll callbacks run
 * only when it is idled. check and toEnd hold assertions that would otherwise repeat. The only
 * state the tests touch across calls is the static SubscriptionUtility, whose keys
 * subscriptionUtility removes again before it ends.
 */
package com.obsalin.BabyWatch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.obsalin.BabyWatch.UI.CustomView.CustomViewFlipper;
import com.obsalin.BabyWatch.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.BabyWatch.UI.CustomView.WheelView.Adapters.NumericWheelAdapter;
import com.obsalin.BabyWatch.UI.CustomView.WheelView.WheelView;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

import static android.os.Looper.getMainLooper;
import static com.obsalin.BabyWatch.Utility.LocalUtil.DateTimeUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    /**
     * Asserts that p accepts yes, rejects mixed and rejects the empty string. The first two pass
     * their input as the assertion message, so a failure names the string that broke.
     */
    private static void check(Predicate<String> p, String yes, String mixed) {
        assertTrue(yes, p.test(yes));
        assertFalse(mixed, p.test(mixed));
        assertFalse(p.test(""));
    }

    // InputCheck: true only when the whole, non-empty string is of the named characters.
    @Test
    public void inputCheck() {
        check(InputCheck::isNumber, "0123", "12a");
        check(InputCheck::isChinese, "小宝", "小宝a");
        check(InputCheck::isChineseOrEnglish, "小宝Tom", "小宝1");
        check(InputCheck::isEnglishOrNumber, "Tom1", "Tom小");
        // The underscore is the only character in "Tom_1" outside Chinese, English letters and
        // digits, so it alone makes the string fail.
        check(InputCheck::isChineseEnglishOrNumber, "小宝Tom1", "Tom_1");
    }

    // DateTimeUtils: a day's bounds are its first and last local second, seconds timestamps format,
    // and study times show minutes and seconds, with hours when needed.
    @Test
    public void dateTimeUtils() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String first = getDateFirst("2024-03-05"), last = getDateLast("2024-03-05");
        // 86399 is 24 × 3600 − 1, so the two bounds are exactly the first and last second of one
        // day. Both are decimal strings of seconds, since they parse as longs and getDate formats
        // them back to the date.
        assertEquals(86399, Long.parseLong(last) - Long.parseLong(first));
        assertEquals("2024-03-05 00:00:00", getDate(first, f));
        assertEquals("2024-03-05 23:59:59", getDate(last, f));
        // 309 s is 5 min 9 s, shown zero-padded with no hour field. 3725 s is 1 h 2 min 5 s, so
        // the hour appears, unpadded.
        assertEquals("05:09", convertTime(309));
        assertEquals("1:02:05", convertTime(3725));
    }

    // SubscriptionUtility: remove ends every subscription under the key, and only those.
    @Test
    public void subscriptionUtility() {
        Subscription a = Subscriptions.empty(), b = Subscriptions.empty(), c = Subscriptions.empty();
        SubscriptionUtility.add("k", a);
        SubscriptionUtility.add("k", b);
        SubscriptionUtility.add("other", c);
        SubscriptionUtility.remove("k");
        assertTrue(a.isUnsubscribed() && b.isUnsubscribed());
        assertFalse(c.isUnsubscribed());
        // Removing "other" as well leaves neither key registered once the test ends.
        SubscriptionUtility.remove("other");
    }

    // LoadMoreRecyclerView: more is asked once the last row shows, but not again while loading nor
    // after notifyMoreFinish(false).
    @Test
    public void loadMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element arrays let the adapter and the listener lambda read and change these values,
        // since a captured local must be effectively final.
        final int[] rows = {2}, asked = {0};
        LoadMoreRecyclerView rv = new LoadMoreRecyclerView(activity, null);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView v = new TextView(activity);
                // With rows 100 px high, two rows fit on screen, so the last row already shows at
                // the first layout and triggers the first request.
                v.setHeight(100);
                return new RecyclerView.ViewHolder(v) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int p) { }
            public int getItemCount() { return rows[0]; }
        });
        rv.setLoadMoreListener(() -> asked[0]++);
        activity.setContentView(rv);
        // Runs the first layout and the work it posts. This is when the list sees its last row and
        // asks for more.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, asked[0]);
        rows[0] = 40;
        rv.getAdapter().notifyDataSetChanged();
        toEnd(rv);
        // No notifyMoreFinish has come since the first request, so the list still counts as
        // loading and reaching the end asks nothing.
        assertEquals(1, asked[0]);
        rows[0] = 80;
        // Ending the load with true means more may follow, so reaching the new end asks a second
        // time.
        rv.notifyMoreFinish(true);
        toEnd(rv);
        assertEquals(2, asked[0]);
        rows[0] = 120;
        // Ending with false means there is no more, so the later scroll to the end asks nothing.
        rv.notifyMoreFinish(false);
        toEnd(rv);
        assertEquals(2, asked[0]);
    }

    /**
     * Idles before scrolling so the changed item count is laid out. It idles again afterwards so
     * the scroll callbacks run. The final assertion confirms the last row really shows, so a wrong
     * request count can't come from a scroll that fell short.
     */
    private static void toEnd(RecyclerView rv) {
        int last = rv.getAdapter().getItemCount() - 1;
        shadowOf(getMainLooper()).idle();
        rv.scrollToPosition(last);
        shadowOf(getMainLooper()).idle();
        assertEquals(last, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
    }

    // WheelView: a cyclic wheel wraps past its last item to 0 and its listeners hear (old, new). A
    // plain one stops.
    @Test
    public void wheelView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        // Both passes append to the same heard list, so the final check sees the cyclic events
        // followed by the plain ones.
        for (boolean cyclic : new boolean[]{true, false}) {
            WheelView w = new WheelView(activity, null);
            // Values 1 to 12 give items 0 to 11, so asking for item 12 below goes one past the
            // last.
            w.setViewAdapter(new NumericWheelAdapter(activity, 1, 12));
            w.setCyclic(cyclic);
            w.addChangingListener((wheel, o, n) -> heard.add(o + ">" + n));
            w.setCurrentItem(11);
            // The cyclic wheel wraps to 0 and reports 11>0. The plain wheel stays at 11 and
            // reports nothing.
            w.setCurrentItem(12, true);
            assertEquals(cyclic ? 0 : 11, w.getCurrentItem());
        }
        // The cyclic pass gives 0>11 then 11>0. The plain pass gives only 0>11.
        assertEquals("[0>11, 11>0, 0>11]", heard.toString());
    }

    // CustomViewFlipper: next and previous use their own animations. The dots are centred and the
    // current one is blue.
    @Test
    public void customViewFlipper() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewFlipper flipper = new CustomViewFlipper(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animNextIn, "@android:anim/fade_in")
                .addAttribute(R.attr.animPreviousIn, "@android:anim/slide_in_left")
                .addAttribute(R.attr.dotMargin, "20px").build());
        for (int i = 0; i < 3; i++) {
            flipper.addView(new View(activity));
        }
        // Lays the flipper out at 400 × 300 so the dots have a known width to centre in.
        flipper.layout(0, 0, 400, 300);
        flipper.showNext();
        assertTrue(flipper.getInAnimation() instanceof AlphaAnimation);
        List<String> dots = new ArrayList<>();
        // This Canvas records each circle's x and colour in place of pixels, so the dots'
        // positions and colours can be compared as text.
        flipper.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                dots.add((int) x + ":" + Integer.toHexString(paint.getColor()));
            }
        });
        // Three dots 40 px apart, centred on x = 200, half the 400 px width, give 160, 200 and
        // 240. After showNext the current child is index 1, so only the middle dot is blue.
        assertEquals("[160:ffffffff, 200:ff6699ff, 240:ffffffff]", dots.toString());
        flipper.showPrevious();
        // slide_in_left loads as an AnimationSet, while the fade_in used for next loads as an
        // AlphaAnimation, so the two checks tell the animations apart.
        assertTrue(flipper.getInAnimation() instanceof AnimationSet);
    }
}
