/*
 * Robolectric tests of the account screens against the WatchServer from server(). They cover login
 * with a refused and then an accepted password, registration with the SMS countdown and head-image
 * pick, SMS-code login followed by a new password, a nickname change with logout, and the phone
 * checks made before any request. Screens are driven through their views, results between screens
 * are handed back by hand with receiveResult, and asynchronous outcomes are awaited with waitFor.
 * The private helpers build activities, type and click by view id, fetch the latest dialog that
 * isn't a ProgressDialog, and log in directly through UserModel.
 */
package com.obsalin.BabyWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.User.UserInfo;
import com.obsalin.BabyWatch.Model.User.UserModel;
import com.obsalin.BabyWatch.UI.Home.MainActivity;
import com.obsalin.BabyWatch.UI.Shared.ModifyNicknameActivity;
import com.obsalin.BabyWatch.UI.User.*;
import com.obsalin.BabyWatch.Utility.LocalUtil.Encode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import watchserver.WatchServer;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static com.obsalin.BabyWatch.Framework.AppConst.AppConstUI.SYSTEM_HEADIMAGE_URL;
import static com.obsalin.BabyWatch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    // The screen logs in, and a refused password shows login_fail with the server's code.
    // The token survives a new UserModel, and back asks before it quits.
    @Test
    public void logInScreen() throws Exception {
        // The first password is refused: the server's code 10002 appears in the error_code message
        // under the login_fail title.
        server();
        UserLoginActivity a = start(UserLoginActivity.class);
        type(a, R.id.et_phone_number, U1);
        type(a, R.id.et_password, "abc124");
        click(a, R.id.btn_login);
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.login_fail), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(R.string.error_code, 10002), shadowOf(d).getMessage().toString());
        d.dismiss();
        type(a, R.id.et_password, "abc123");
        click(a, R.id.btn_login);
        next(a, MainActivity.class);
        String token = user().getToken();
        assertFalse(token.isEmpty());
        // A fresh UserModel reads the same token, so login stores it beyond the model instance.
        assertEquals(token, new UserModel().getCurrentUserInfo().getToken());
        a = start(UserLoginActivity.class);
        // Back on login asks before quitting. The positive button finishes the screen only after
        // the main looper runs its queued work.
        a.onBackPressed();
        d = dialog();
        assertEquals(a.getString(R.string.confirm_quit) + a.getString(R.string.app_name) + "?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    // Registering takes an SMS code with its countdown and a head image, then login opens
    // with the fields filled and the new account logs in.
    @Test
    public void register() throws Exception {
        WatchServer s = server();
        UserLoginActivity a = start(UserLoginActivity.class);
        click(a, R.id.tv_regist);
        IntentForResult ir = shadowOf(a).getNextStartedActivityForResult();
        // Request codes 19 (register) and 18 (head image) are checked because the results are
        // routed back by hand with receiveResult on the matching intent.
        assertEquals(19, ir.requestCode);
        UserRegistActivity r = buildActivity(UserRegistActivity.class, ir.intent).setup().visible().get();
        String phone = "13800000009";
        type(r, R.id.et_phone_number, phone);
        Button b = r.findViewById(R.id.btn_get_sms_code);
        CharSequence label = b.getText();
        click(r, R.id.btn_get_sms_code);
        // The button goes disabled showing count_down with 60. After the looper idles 60 seconds,
        // it is enabled again with its original label.
        waitFor(() -> !b.isEnabled() && b.getText().toString().equals(r.getString(R.string.count_down, 60)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(b.isEnabled());
        assertEquals(label, b.getText());

        click(r, R.id.iv_headimg);
        IntentForResult hr = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(18, hr.requestCode);
        UserSelectHeadImageActivity h = buildActivity(UserSelectHeadImageActivity.class, hr.intent).setup().visible().get();
        // Row 1 starts selected, so the URL the register screen passed in equals
        // SYSTEM_HEADIMAGE_URL[1].
        assertTrue(row(h, R.id.rv_head_image, 1).isSelected());
        row(h, R.id.rv_head_image, 3).performClick();
        assertTrue(h.isFinishing());
        assertEquals(RESULT_OK, shadowOf(h).getResultCode());
        shadowOf(r).receiveResult(hr.intent, RESULT_OK, shadowOf(h).getResultIntent());

        // getSmsCode reads from the server the code it issued for this phone, so no real SMS is
        // needed.
        type(r, R.id.et_sms_code, s.getSmsCode(phone));
        type(r, R.id.et_password, "abc123");
        type(r, R.id.et_nickname, "小明");
        click(r, R.id.btn_regist);
        waitFor(r::isFinishing);
        assertEquals(RESULT_OK, shadowOf(r).getResultCode());
        // Login receives register's result and fills phone and password from it. Clearing the
        // started activities drops the earlier register intent, so the following check sees the
        // activity that login starts.
        shadowOf(a).receiveResult(ir.intent, RESULT_OK, shadowOf(r).getResultIntent());
        assertEquals(phone, text(a, R.id.et_phone_number));
        assertEquals("abc123", text(a, R.id.et_password));
        shadowOf(a).clearNextStartedActivities();
        click(a, R.id.btn_login);
        next(a, MainActivity.class);
        assertEquals("小明", user().getName());
        // Tapping row 3 earlier is what makes SYSTEM_HEADIMAGE_URL[3] the new account's head
        // image.
        assertEquals(SYSTEM_HEADIMAGE_URL[3], user().getHeadImage());
    }

    // An SMS-code login is followed by a new password, which logs in where the old one fails
    // now.
    @Test
    public void smsLoginNewPassword() throws Exception {
        WatchServer s = server();
        UserSmsCodeLoginActivity a = start(UserSmsCodeLoginActivity.class);
        type(a, R.id.et_phone_number, U2);
        click(a, R.id.btn_get_sms_code);
        waitFor(() -> !a.findViewById(R.id.btn_get_sms_code).isEnabled());
        type(a, R.id.et_sms_code, s.getSmsCode(U2));
        click(a, R.id.btn_login);
        UserSetNewPasswordActivity p = next(a, UserSetNewPasswordActivity.class);
        type(p, R.id.et_password, "xyz789");
        click(p, R.id.iv_toolbar_confirm);
        next(p, MainActivity.class);
        // logIn skips the UI and returns finishCode: 10002 for the old password and 10000 for the
        // new one.
        assertEquals(10002, logIn(U2, "abc123"));
        assertEquals(10000, logIn(U2, "xyz789"));
    }

    // A new nickname shows in the account list, and logging out opens login with the token
    // gone and the phone kept.
    @Test
    public void account() throws Exception {
        login(U1);
        UserInfoActivity a = start(UserInfoActivity.class);
        // In the user info list, row 0 is the nickname entry and row 5 is logout.
        row(a, R.id.rv_user_info, 0).performClick();
        ModifyNicknameActivity n = next(a, ModifyNicknameActivity.class);
        assertEquals("爸爸", text(n, R.id.et_nickname));
        type(n, R.id.et_nickname, "老爸");
        click(n, R.id.iv_toolbar_confirm);
        waitFor(n::isFinishing);
        // The list updates asynchronously after the edit screen closes, so the row text is polled.
        waitFor(() -> "老爸".equals(((TextView) row(a, R.id.rv_user_info, 0).findViewById(R.id.tv_item_content)).getText().toString()));
        row(a, R.id.rv_user_info, 5).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UserLoginActivity l = next(a, UserLoginActivity.class);
        assertEquals("", user().getToken());
        assertEquals(U1, text(l, R.id.et_phone_number));
    }

    // On login and register (get code, register), an empty phone and then a phone with a letter are
    // refused before any request.
    @Test
    public void inputChecks() throws Exception {
        server();
        Activity a = start(UserLoginActivity.class), r = start(UserRegistActivity.class);
        // Three cases: the login button on login, then the get-code and register buttons on
        // register. Each round clears the phone at the end, so the next round starts empty.
        Activity[] on = {a, r, r};
        int[] btn = {R.id.btn_login, R.id.btn_get_sms_code, R.id.btn_regist};
        for (int i = 0; i < 3; i++) {
            click(on[i], btn[i]);
            assertEquals(a.getString(R.string.phone_number_cannot_be_empty), msg());
            type(on[i], R.id.et_phone_number, "1380000000a");
            click(on[i], btn[i]);
            assertEquals(a.getString(R.string.phone_number_must_be_number), msg());
            type(on[i], R.id.et_phone_number, "");
        }
    }

    private static <T extends Activity> T start(Class<T> c) {
        return buildActivity(c).setup().visible().get();
    }

    private static UserInfo user() {
        return AppManager.getInstance().getUserModel().getCurrentUserInfo();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the RecyclerView has a holder for position i, since its layout may not have run
     * yet.
     */
    private static View row(Activity a, int id, int i) throws Exception {
        RecyclerView rv = a.findViewById(id);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    // This waits for the latest shown dialog that is not the loading one.
    private static AlertDialog dialog() throws Exception {
        // ProgressDialog is excluded because it is also an AlertDialog and may be the latest one
        // shown.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Dismisses before returning, so a later dialog() call doesn't find this one still showing.
     */
    private static String msg() throws Exception {
        AlertDialog d = dialog();
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Encrypts the password with KEY_A and waits for the request to finish, returning its
     * finishCode.
     */
    private static int logIn(String phone, String pwd) throws Exception {
        ResRequest rr = new ResRequest();
        AppManager.getInstance().getUserModel().requestResLogin(rr, phone, Encode.encryptUseDES3(pwd, KEY_A), "", "TYW01").subscribe();
        waitFinish(rr);
        return rr.finishCode;
    }
}
