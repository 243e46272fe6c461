/*
 * Logs a user in with a phone number and a one-time SMS code, and on success opens
 * UserSetNewPasswordActivity with both values. onCreate pre-fills the phone field with the current
 * user's phone and wraps the get-code button in a CustomCountDownTimer. The two button handlers
 * validate input and then call requestGetSmsCode or requestSmsCodeLogin. Each of those subscribes
 * to a user-model request, drives the shared loadingDialog field from the ResRequest state, and
 * registers the subscription under this activity's toString key. onDestroy releases those
 * subscriptions and the dialog together.
 */
package com.obsalin.BabyWatch.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.ActivityCollector;
import com.obsalin.BabyWatch.UI.Shared.CustomCountDownTimer;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.Encode;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import rx.Observable;
import rx.functions.Action1;

/**
 * 短信验证登录界面, 用户可以在此界面输入验证码并登录
 */

public class UserSmsCodeLoginActivity extends BaseActivity {
    private EditText etPhoneNumber;
    private EditText etSmsCode;

    //倒计时按钮. 当点击获取验证码按钮后, 按钮显示倒计时并不可点击, 只有当倒计时结束时才可再次点击
    private CustomCountDownTimer countDownTimer;
    /**
     * Shared by both requests. It is passed back into showDialog on each Getting state and closed
     * on Finish, on a stream error, and in onDestroy.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_sms_code_login_activity);
        setToolbarTitle(R.string.smscode_login);

        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        etSmsCode = (EditText) findViewById(R.id.et_sms_code);

        //设置手机号默认为当前已登录用户的手机号
        etPhoneNumber.setText(AppManager.getInstance().getUserModel().getCurrentUserInfo().getPhone());
        // Puts the cursor after the pre-filled number so the user edits from its end.
        etPhoneNumber.setSelection(etPhoneNumber.length());

        Button btnSmsCode = (Button) findViewById(R.id.btn_get_sms_code);
        //设置定时器
        countDownTimer = new CustomCountDownTimer(btnSmsCode);
    }

    @Override
    protected void onDestroy() {
        // Requests still running no longer reach this screen.
        SubscriptionUtility.remove(this.toString());
        // Closing here covers a request still in Getting when the screen goes away, because that
        // request's Finish callback will no longer close the dialog.
        LoadingDialogUtil.closeDialog(loadingDialog);
        super.onDestroy();
    }

    /**
     * Validates the phone, then the code, stopping at the first failure. The phone must pass
     * InputCheck.isNumber and be 2 to 11 characters long. The code must be non-empty, pass
     * InputCheck.isNumber and be at most 4 characters, so "123" passes but "12345" is rejected.
     * Apart from being non-empty, the code has no lower length bound.
     */
    public void onClickBtnLogin(View view) {
        String phoneNum = etPhoneNumber.getText().toString();
        String smsCode = etSmsCode.getText().toString();
        //检查手机号是否合法
        if (TextUtils.isEmpty(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_cannot_be_empty);
        } else if (!InputCheck.isNumber(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_be_number);
        } else if (phoneNum.length() < 2 || phoneNum.length() > 11) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_within_2_11);
        } else if (TextUtils.isEmpty(smsCode)) {
            RequestDialogUtil.showCheck(this, R.string.sms_code_cannot_be_empty);
        } else if (!InputCheck.isNumber(smsCode)) {
            RequestDialogUtil.showCheck(this, R.string.sms_code_must_be_number);
        } else if (smsCode.length() > 4) {
            RequestDialogUtil.showCheck(this, R.string.sms_code_cannot_over_4);
        } else {
            requestSmsCodeLogin();
        }
    }

    public void onClickIvPhoneClearInput(View view) {
        etPhoneNumber.setText("");
    }

    /**
     * Runs the same three phone checks as onClickBtnLogin and ignores the code field.
     */
    public void onClickBtnGetSmsCode(View view) {
        String phoneNum = etPhoneNumber.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_cannot_be_empty);
        } else if (!InputCheck.isNumber(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_be_number);
        } else if (phoneNum.length() < 2 || phoneNum.length() > 11) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_within_2_11);
        } else {
            requestGetSmsCode();
        }
    }

    /**
     * Unlike the login request, this one DES3-encrypts the phone number before sending it, and
     * type is always the string "4". On success the countdown starts and disables the button. On
     * failure the button is left as it was, so the user can retry at once.
     */
    private void requestGetSmsCode() {
        final ResRequest rr = new ResRequest();
        String phone = Encode.encryptUseDES3(etPhoneNumber.getText().toString(), "DES3_KEY_PLACEHOLDER_000");
        String type = "4";
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResGetMsmCode(rr, phone, type);

        // The returned subscription is stored under this instance's string key, so onDestroy can
        // remove every request started here in one call.
        SubscriptionUtility.add(this.toString(), signal.subscribe(
                new Action1<ResManager.Event>() {
                    @Override
                    public void call(ResManager.Event event) {
                        if (event.equals(ResManager.Event.StateChanged)) {
                            if (rr.state == ResRequest.ResRequestState.Getting) {
                                loadingDialog = LoadingDialogUtil.showDialog(UserSmsCodeLoginActivity.this, loadingDialog);
                            }
                            else if (rr.state == ResRequest.ResRequestState.Finish) {
                                LoadingDialogUtil.closeDialog(loadingDialog);
                                if (rr.finishCode == 10000) {
                                    countDownTimer.startWithButtonDisabled();
                                } else {
                                    RequestDialogUtil.show(UserSmsCodeLoginActivity.this, R.string.get_smscode_fail, rr
                                            .finishCode);
                                }
                            }
                        }
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // A stream error uses the fixed code 11, since no server finishCode is
                        // available.
                        RequestDialogUtil.show(UserSmsCodeLoginActivity.this, R.string
                                .get_smscode_fail, 11);
                    }
                }
        ));
    }

    /**
     * Sends the phone and code as typed, without encryption. It also sends the device id saved
     * under "did" in shared preferences, or an empty string if none is stored.
     */
    private void requestSmsCodeLogin() {
        final ResRequest rr = new ResRequest();
        String phone = etPhoneNumber.getText().toString();
        String smsCode = etSmsCode.getText().toString();
        String did = SharedPreferenceUtil.getString("did", "");
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResSmsCodeLogin(rr,
                phone, smsCode, did);

        SubscriptionUtility.add(this.toString(), signal.subscribe(
                new Action1<ResManager.Event>() {
                    @Override
                    public void call(ResManager.Event event) {
                        if (event.equals(ResManager.Event.StateChanged)) {
                            if (rr.state == ResRequest.ResRequestState.Getting) {
                                loadingDialog = LoadingDialogUtil.showDialog(UserSmsCodeLoginActivity.this, loadingDialog);
                            }
                            else if (rr.state == ResRequest.ResRequestState.Finish) {
                                LoadingDialogUtil.closeDialog(loadingDialog);
                                if (rr.finishCode == 10000) {
                                    // ActivityCollector.removeAll is called before the
                                    // new-password screen starts. That screen's extras are read
                                    // from the fields at callback time, not taken from the values
                                    // validated in onClickBtnLogin.
                                    ActivityCollector.removeAll();
                                    Intent intentSetNewPassword = new Intent(UserSmsCodeLoginActivity.this,
                                            UserSetNewPasswordActivity.class);
                                    intentSetNewPassword.putExtra("INTENT_KEY_PHONE", etPhoneNumber.getText()
                                            .toString());
                                    intentSetNewPassword.putExtra("INTENT_KEY_SMS_CODE", etSmsCode.getText().toString());
                                    startActivity(intentSetNewPassword);
                                } else {
                                    // Any finishCode other than 10000 leaves the user here and
                                    // shows the code with the login-failed message.
                                    RequestDialogUtil.show(UserSmsCodeLoginActivity.this, R.string.login_fail,
                                            rr.finishCode);
                                }
                            }
                        }
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Mirrors the success path's cleanup, then reports the fixed code 11 with
                        // the login-failed message.
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        RequestDialogUtil.show(UserSmsCodeLoginActivity.this, R.string
                                .login_fail, 11);
                    }
                }
        ));
    }

}
