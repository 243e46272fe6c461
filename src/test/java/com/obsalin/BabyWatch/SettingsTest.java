/*
 * Robolectric tests of the start and settings screens: the update offer at start, switching
 * language, feedback, the version and about pages, and the help FAQ chosen by watch product.
 * Clicks by string resource search the window for a TextView showing that text and click it or its
 * parent. Each test first starts the WatchServer through server() or logs in through login, so the
 * screens get their data.
 */
package com.obsalin.BabyWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.BabyWatch.Framework.AppConst.AppConst;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.UI.Home.MainActivity;
import com.obsalin.BabyWatch.UI.Setting.AboutActivity;
import com.obsalin.BabyWatch.UI.Setting.AppSetActivity;
import com.obsalin.BabyWatch.UI.Setting.AppStartActivity;
import com.obsalin.BabyWatch.UI.Setting.AppVersionActivity;
import com.obsalin.BabyWatch.UI.Setting.FeedBackActivity;
import com.obsalin.BabyWatch.UI.Setting.HelpActivity;
import com.obsalin.BabyWatch.UI.Setting.InformationActivity;
import com.obsalin.BabyWatch.UI.Setting.PrivacyPolicyActivity;
import com.obsalin.BabyWatch.UI.Shared.SelectActivity;
import com.obsalin.BabyWatch.UI.User.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.obsalin.BabyWatch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Tests pass null when the screen needs no extras.
     */
    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().visible().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the layout's view showing the string, as its android:onClick does. */
    private static void click(Activity a, int res) {
        // Fails the test when no shown text matches the string.
        assertTrue(click(a.getWindow().getDecorView(), a.getString(res)));
    }

    /**
     * Depth-first search. A TextView whose text equals s is clicked, or its parent when the
     * TextView isn't clickable. That performClick result is returned, so a false one lets the
     * search go on to later views.
     */
    private static boolean click(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
            return (v.isClickable() ? v : (View) v.getParent()).performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), s)) {
                return true;
            }
        }
        return false;
    }

    // A newer version is offered at start. "Later" and "update now" (the placeholder APK is
    // downloaded, refused and deleted) both go on to login, and so does an update that can't be
    // saved, on unmounted storage or with a file where the APK folder goes.
    @Test
    public void startOffersUpdate() throws Exception {
        // The server reports version code 2 named 1.0.1, which the start screen offers as new.
        server().setAppVersion(2, "1.0.1");
        File apk = new File(AppConst.APK_PATH, "com.obsalin.BabyWatch1.0.1.apk");
        // Four rounds: 0 taps Later, 1 updates with storage mounted, 2 with storage unmounted, and
        // 3 after the APK folder is replaced by a plain file. Each round must still reach
        // UserLoginActivity.
        for (int i = 0; i < 4; i++) {
            ShadowEnvironment.setExternalStorageState(i == 2 ? Environment.MEDIA_UNMOUNTED : Environment.MEDIA_MOUNTED);
            if (i == 3) {
                // Deletes the folder left by round 1, which works only if it is empty, and creates
                // a file of the same name, so the download can't make the folder.
                assertTrue(apk.getParentFile().delete() && apk.getParentFile().createNewFile());
            }
            ActivityController<AppStartActivity> c = Robolectric.buildActivity(AppStartActivity.class).setup();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c.get().getString(R.string.new_version_available), shadowOf(d).getTitle());
            assertEquals(c.get().getString(R.string.latest_version) + "1.0.1", shadowOf(d).getMessage());
            d.getButton(i == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            next(c.get(), UserLoginActivity.class);
            c.destroy();
            // After round 1 the folder exists but the downloaded APK is gone, since the install
            // was refused.
            if (i == 1) {
                assertTrue(apk.getParentFile().isDirectory() && !apk.exists());
            }
        }
        // Removes the plain file that round 3 left in the folder's place.
        assertTrue(apk.getParentFile().delete());
    }

    // Choosing English in settings (SelectActivity ticks the current language) closes all
    // screens and reopens home in English.
    @Test
    public void chooseEnglishReopensHome() throws Exception {
        login(U1);
        AppSetActivity set = start(AppSetActivity.class, null);
        click(set, R.string.choose_language);
        // The language picker is opened for a result, which is handed back by hand after the pick.
        Intent i = shadowOf(set).getNextStartedActivityForResult().intent;
        SelectActivity sel = start(SelectActivity.class, i);
        assertEquals(sel.getString(R.string.choose_language), text(sel, R.id.tv_toolbar_title));
        RecyclerView rv = sel.findViewById(R.id.rv_select);
        // Row 0 is ticked as the current language and row 1 isn't, so tapping row 1 chooses the
        // other language.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.iv_item_end_image).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.iv_item_end_image).getVisibility());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(sel.isFinishing());
        shadowOf(set).receiveResult(i, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        // Receiving the result finishes the settings screen and starts MainActivity, which shows
        // the English title.
        assertTrue(set.isFinishing());
        MainActivity main = start(MainActivity.class, shadowOf(set).getNextStartedActivity());
        assertEquals("BabyWatch", text(main, R.id.tv_toolbar_title));
    }

    // Empty feedback shows the hint. With text, the toolbar tick sends it and closes the
    // screen.
    @Test
    public void feedback() throws Exception {
        server();
        FeedBackActivity f = start(FeedBackActivity.class, null);
        View send = f.findViewById(R.id.iv_toolbar_confirm);
        send.performClick();
        // With no text, the hint dialog shows and the screen stays open.
        assertEquals(f.getString(R.string.content_cannot_be_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(f.isFinishing());
        ((EditText) f.findViewById(R.id.et_feed_back)).setText("很好用");
        send.performClick();
        waitFor(f::isFinishing);
    }

    // The version page shows the installed version and the server's newest.
    @Test
    public void versionPage() throws Exception {
        server().setAppVersion(2, "1.0.1");
        AppVersionActivity v = start(AppVersionActivity.class, null);
        // The newest version arrives from the server asynchronously, so it is polled. The
        // installed version is checked right away.
        waitFor(() -> text(v, R.id.tv_latest_version).equals("1.0.1"));
        assertEquals("1.0.0", text(v, R.id.tv_current_version));
    }

    // Help loads the ZHS01 FAQ for a ZHS01 watch, the public one for another product.
    @Test
    public void helpFaqByProduct() throws Exception {
        login(U1);
        // Each helpUrl call builds a new HelpActivity, so the second call reads the current watch
        // set just before it.
        assertEquals("http://faq-host.example/watch/cfg/zhihuisan/faq.html", helpUrl());
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("W2");
        assertEquals("http://faq-host.example/watch/cfg/public/faq.html", helpUrl());
    }

    /**
     * Returns the URL the screen's WebView last loaded, read right after setup.
     */
    private static String helpUrl() {
        return shadowOf((WebView) start(HelpActivity.class, null).findViewById(R.id.wv_help)).getLastLoadedUrl();
    }

    // The about rows open information (which shows the version), feedback, version, help
    // and privacy policy.
    @Test
    public void aboutOpensPages() throws Exception {
        // Each click is checked at once against the activity it started. The information page is
        // also checked for the version text it shows.
        server();
        AboutActivity a = start(AboutActivity.class, null);
        click(a, R.string.information);
        assertEquals("1.0.0", text(next(a, InformationActivity.class), R.id.tv_app_version));
        click(a, R.string.feedback);
        next(a, FeedBackActivity.class);
        click(a, R.string.app_version);
        next(a, AppVersionActivity.class);
        click(a, R.string.help);
        next(a, HelpActivity.class);
        click(a, R.string.privacy_policy);
        next(a, PrivacyPolicyActivity.class);
    }
}
