/*
 * Tests the app's start screen and the basic resource-request path against the local server that
 * TestSupport starts. start builds the start screen and confirms that setup alone launches
 * nothing. It then follows the activity launched after the version check and checks that the start
 * screen finished and stored the version info. request subscribes to one ResManager request and
 * records every callback in order. It then waits until three entries have come, and the test
 * compares the whole sequence.
 */
package com.obsalin.BabyWatch;

import android.app.Activity;
import android.os.Looper;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.UI.Home.MainActivity;
import com.obsalin.BabyWatch.UI.Setting.AppStartActivity;
import com.obsalin.BabyWatch.UI.User.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.obsalin.BabyWatch.Model.Base.BaseModel.getResultCode;
import static com.obsalin.BabyWatch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static void start(Class<? extends Activity> expected) throws Exception {
        AppStartActivity a = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        // The next screen may only be launched after the version check answers, so nothing is
        // started yet when setup returns.
        assertNull(shadowOf(a).peekNextStartedActivity());
        next(a, expected);
        assertTrue(a.isFinishing());
        assertNotNull(AppManager.getInstance().getConfigState().getAppVersionInfo());
    }

    // After the version check the start screen opens login without a token, home with one.
    @Test
    public void startOpensLoginOrHome() throws Exception {
        server();
        // No token exists before any login, so the start screen opens login. Once login(U1) has
        // run, the same flow opens home.
        start(UserLoginActivity.class);
        login(U1);
        start(MainActivity.class);
    }

    private static String request(String url) throws Exception {
        final ResRequest rr = new ResRequest();
        rr.requestUrl = url;
        rr.requestTimeout = 5000;
        final List<Object> seen = new ArrayList<>();
        AppManager.getInstance().getResManager().request(rr).subscribe(
                e -> seen.add(rr.state + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main")),
                t -> seen.add(t), () -> seen.add(getResultCode(rr.respData)));
        // Getting is emitted during subscribe itself, before any network reply.
        assertEquals("[Getting]", seen.toString());
        waitFor(() -> seen.size() == 3);
        return seen.toString();
    }

    // ResManager: Getting at once, then GettingFail for a failed request, on the main thread;
    // getResultCode reads a good reply and gives -1 for a bad one.
    @Test
    public void requestStatesAndResultCode() throws Exception {
        server();
        // The unknown path fails, so GettingFail follows Getting. Completion then reports -1,
        // because the response holds no readable code.
        assertEquals("[Getting, GettingFail, -1]", request("https://api.example/no/such"));
        assertEquals(10003, getResultCode("{\"code\":10003,\"msg\":\"x\"}"));
        assertEquals(-1, getResultCode("<html>"));
        // Valid JSON that has no code field also gives -1, just like a reply that is not JSON.
        assertEquals(-1, getResultCode("{\"msg\":\"x\"}"));
    }
}
