/*
 * Lets a user who has just verified by SMS code choose a new password, sends it to the server, and
 * then returns to the main screen. onCreate reads the phone number and SMS code from the launching
 * Intent and wires the toolbar confirm button. That button validates the typed password before
 * calling requestModifyPwdByPhone. That method encrypts the field's text with DES3, subscribes to
 * the user model's reset request, and drives the shared loadingDialog field from the request's
 * state changes. A successful reset and a back press both end in onBackPressed, which brings
 * MainActivity forward and finishes this screen.
 */
package com.obsalin.BabyWatch.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Home.MainActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.Encode;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;

import rx.Observable;
import rx.functions.Action1;

/**
 * 输入新密码界面, 用户可以在此界面输入新密码
 */

public class UserSetNewPasswordActivity extends BaseActivity {
    private EditText etPassword;
    private ImageView ivPasswordVisibility;
    /**
     * Created by LoadingDialogUtil.showDialog on the Getting state, which receives the previous
     * instance each time; it is closed on Finish and on a stream error.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_set_new_password_activity);
        setToolbarTitle(R.string.set_new_password);

        ImageView ivConfirm = (ImageView) findViewById(R.id.iv_toolbar_confirm);
        etPassword = (EditText) findViewById(R.id.et_password);
        ivPasswordVisibility = (ImageView) findViewById(R.id.iv_password_visibility);

        Intent intent = getIntent();
        // Both extras are put by UserSmsCodeLoginActivity after a successful SMS-code login; if
        // either is absent, getStringExtra returns null and that null is passed on to the request.
        final String phone = intent.getStringExtra("INTENT_KEY_PHONE");

        final String smsCode = intent.getStringExtra("INTENT_KEY_SMS_CODE");
        // The toolbar confirm icon acts as this screen's submit button.
        ivConfirm.setVisibility(View.VISIBLE);
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etPassword.getText().toString();
                // Checks run in order and stop at the first failure, so only one hint dialog
                // appears: empty, then allowed characters, then length. For example "abc12" passes
                // the character check but, at 5 characters, fails the 6 to 16 length check.
                if (TextUtils.isEmpty(password)) {
                    RequestDialogUtil.showCheck(UserSetNewPasswordActivity.this, R.string.password_cannot_be_empty);
                } else if (!InputCheck.isEnglishOrNumber(password)) {
                    RequestDialogUtil.showCheck(UserSetNewPasswordActivity.this, R.string.password_must_be_english_number);
                } else if (password.length() < 6 || password.length() > 16) {
                    RequestDialogUtil.showCheck(UserSetNewPasswordActivity.this, R.string.password_must_within_6_16);
                } else {
                    // The validated string is not passed on; requestModifyPwdByPhone reads the
                    // field again when it builds the request.
                    requestModifyPwdByPhone(phone, smsCode);
                }
            }

        });
    }

    /**
     * Toggles between masked and visible text, using the view's selected state as the current
     * mode. The cursor is put back at the end after each switch, so typing continues after the
     * last character.
     */
    public void onClickIvPasswordVisibility(View view) {
        if (view.isSelected()) {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setSelection(etPassword.length());
            ivPasswordVisibility.setSelected(false);
        } else {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            etPassword.setSelection(etPassword.length());
            ivPasswordVisibility.setSelected(true);
        }
    }

    /**
     * Only the password is DES3-encrypted here; the phone and SMS code go to the user model as
     * received. The model updates rr and emits StateChanged, and the subscriber reads rr.state to
     * decide whether to show or close the loading dialog.
     */
    private void requestModifyPwdByPhone(String phone, String smsCode) {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResResetPwd(rr, phone, smsCode, Encode.encryptUseDES3(etPassword.getText().toString(),
                "DES3_KEY_PLACEHOLDER_000"));

        signal.subscribe(
                new Action1<ResManager.Event>() {
                    @Override
                    public void call(ResManager.Event event) {
                        if (event.equals(ResManager.Event.StateChanged)) {
                            if (rr.state == ResRequest.ResRequestState.Getting) {
                                loadingDialog = LoadingDialogUtil.showDialog(UserSetNewPasswordActivity.this, loadingDialog);
                            }
                            else if (rr.state == ResRequest.ResRequestState.Finish) {
                                LoadingDialogUtil.closeDialog(loadingDialog);
                                // A finishCode of 10000 is the only value treated as success; any
                                // other code is shown in a hint dialog.
                                if (rr.finishCode == 10000) {
                                    onBackPressed();
                                } else {
                                    RequestDialogUtil.show(UserSetNewPasswordActivity.this, R.string
                                            .hint, rr.finishCode);
                                }

                            }
                        }
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On a stream error the dialog is closed, and the hint dialog is shown
                        // with the fixed code 11 instead of a server code.
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        RequestDialogUtil.show(UserSetNewPasswordActivity.this, R.string
                                .hint, 11);
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity in the task forward
        // and drops the activities above it, instead of stacking a new one. Because a successful
        // reset also calls this method, back and success lead to the same place.
        Intent intentMain = new Intent(this, MainActivity.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentMain);
        finish();
    }

}
