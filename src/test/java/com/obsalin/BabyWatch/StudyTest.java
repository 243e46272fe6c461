/*
 * Drives the study-progress screen end to end against the local server. It loads the first page
 * and forces a failed page load by pointing the server address at a closed port. It then retries,
 * confirms that paging stops at the end of the data, and opens the detail and word-statistics
 * screens. All rows are read through row and text, which scroll a row into view first, because a
 * RecyclerView keeps views only for rows it has laid out. The expected dates come from the current
 * calendar, so they match whatever day the test runs.
 */
package com.obsalin.BabyWatch;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Study.StudyProgressActivity;
import com.obsalin.BabyWatch.UI.Study.StudyProgressDetailActivity;
import com.obsalin.BabyWatch.UI.Study.WordGraspingStateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static com.obsalin.BabyWatch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    /**
     * Set in study() before any helper that reads it is called.
     */
    private RecyclerView rv;

    // Seven days show newest first with placeholders, paging reaches the oldest record after
    // a failed page is asked for again, and the detail and the word statistics open.
    @Test
    public void study() throws Exception {
        login(U1);
        StudyProgressActivity a = buildActivity(StudyProgressActivity.class,
                new Intent().putExtra("INTENT_KEY_STUDY_BOOK", 1)).setup().visible().get();
        rv = a.findViewById(R.id.lmrv_study_progress);
        String progress = a.getString(R.string.study_progress);
        // The first page holds seven rows, one per day from today backwards.
        rows(7);
        assertEquals(day(0), text(0, R.id.tv_item_date));
        assertEquals(progress + "100%", text(0, R.id.tv_item_progress));
        assertEquals(day(2), text(2, R.id.tv_item_date));
        assertEquals(progress + a.getString(R.string.study_no_record), text(2, R.id.tv_item_progress));
        assertEquals(day(6), text(6, R.id.tv_item_date));
        String server = System.getProperty("babywatch.server");
        // Nothing listens on port 1 of the loopback, so the page request made while this is set
        // fails and shows an error dialog. The saved address is restored once that dialog is
        // closed.
        System.setProperty("babywatch.server", "http://127.0.0.1:1");
        rv.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dlg = ShadowDialog.getLatestDialog();
                // The loading dialog may be the latest dialog while the request runs, so the wait
                // holds until a different dialog, the error, is showing.
                return dlg.isShowing() && !(dlg instanceof LoadingDialog);
            }
        });
        ShadowDialog.getLatestDialog().dismiss();
        System.setProperty("babywatch.server", server);
        // Scrolling up and back down reaches the end again, and that asks for the failed page once
        // more.
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 10000);
        more();
        // The retried page adds three rows, bringing the list from 7 to 10.
        rows(10);
        assertEquals(day(8), text(8, R.id.tv_item_date));
        assertEquals(progress + "50%", text(8, R.id.tv_item_progress));
        rv.scrollBy(0, 10000);
        more();
        more();
        // Two more rounds at the end bring no new rows, so 10 is the oldest record.
        assertEquals(10, rv.getAdapter().getItemCount());

        row(2).performClick();
        // Row 2 has no record, so tapping it opens nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        row(3).performClick();
        StudyProgressDetailActivity d = next(a, StudyProgressDetailActivity.class);
        // Row 3 has a record. Its detail screen shows the wrong_rate text formatted with 25, then
        // a percent sign.
        assertEquals(String.format(a.getString(R.string.wrong_rate), 25) + "%", ((TextView) d.findViewById(R.id.tv_wrong_count)).getText().toString());

        a.onClickBtnWordStudyStatistics(null);
        final WordGraspingStateActivity w = next(a, WordGraspingStateActivity.class);
        // The word counts are filled in after their own request answers, so the test waits on the
        // text rather than checking it at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return w.getString(R.string.word_count, 120).equals(((TextView) w.findViewById(R.id.tv_word_count)).getText().toString());
            }
        });
        assertEquals(w.getString(R.string.recite_word_count, 45), ((TextView) w.findViewById(R.id.tv_recite_count)).getText().toString());
        assertEquals(w.getString(R.string.grasping_word_count, 30), ((TextView) w.findViewById(R.id.tv_grasping_count)).getText().toString());
    }

    // Advances the clock past the delayed page request and waits for its answer.
    private void more() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dlg = ShadowDialog.getLatestDialog();
                return dlg == null || !dlg.isShowing();
            }
        });
    }

    private void rows(final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == n;
            }
        });
    }

    private View row(int row) {
        rv.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. Scrolling
        // and idling first makes the holder exist.
        return rv.findViewHolderForAdapterPosition(row).itemView;
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private static String day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -back);
        // Uses the same yyyy/MM/dd form as the row's date text. back = 0 is today and back = 6 is
        // six days earlier.
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }
}
