package com.obsalin.BabyWatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Utility.LocalUtil.Encode;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import watchserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the watch-service stand-in (started once, reset for every test), a wait that
 * runs the main looper until the network replies have been delivered, and following started
 * activities as the system would.
 */
public final class TestSupport {

    public static final String KEY_A = "DES3_KEY_PLACEHOLDER_24B";
    public static final String U1 = "13800000001";
    public static final String U2 = "13800000002";

    private static WatchServer server;

    public static WatchServer server() throws Exception {
        if (server == null) {
            server = WatchServer.start(0);
            System.setProperty("babywatch.server", "http://127.0.0.1:" + server.getPort());
        }
        server.reset();
        return server;
    }

    /** Advances the main looper (and its clock) until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void waitFinish(final ResRequest rr) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rr.state == ResRequest.ResRequestState.Finish;
            }
        });
    }

    /** Logs the user in through the model (password abc123) and loads the bound watches. */
    public static void login(String phone) throws Exception {
        server();
        ResRequest rr = new ResRequest();
        AppManager.getInstance().getUserModel().requestResLogin(rr, phone, Encode.encryptUseDES3("abc123", KEY_A), "", "TYW01").subscribe();
        waitFinish(rr);
        assertEquals(10000, rr.finishCode);
        rr = new ResRequest();
        AppManager.getInstance().getWatchManagerModel().requestResGetWatchList(rr).subscribe();
        waitFinish(rr);
    }

    /** Waits for the activity to start another one, checks its class and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        final Intent[] intent = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                intent[0] = shadowOf(from).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }
}
