/*
 * Collects a phone number, password, SMS code, nickname and head image for a new account and sends
 * them through the user model. The SMS button and the register button each check their inputs in a
 * fixed order and stop at the first failure with a check dialog. Only then do they start a
 * request, and the ResRequest state changes of that request drive a shared loading dialog. Both
 * requests register their subscriptions under this activity's toString() key, so onDestroy can
 * drop them together. Head image selection round-trips through UserSelectHeadImageActivity with
 * request code 18, and a successful registration returns the phone and password to the caller as
 * the activity result.
 */
package com.obsalin.BabyWatch.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsalin.BabyWatch.Framework.AppConst.AppConstUI;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.CustomCountDownTimer;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.Encode;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;
import com.obsalin.BabyWatch.Utility.LocalUtil.Netroid;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import rx.Observable;
import rx.functions.Action1;

public class UserRegistActivity extends BaseActivity {

    // 3DES key for phone number and password sent to the server
    private static final String DES_KEY = "DES3_KEY_PLACEHOLDER_24B";

    private EditText etPhoneNumber;
    private EditText etPassword;
    private EditText etSmsCode;
    private EditText etNickName;

    private ImageView ivPasswordVisibility;
    private ImageView ivHeadImage;

    /**
     * Sent on registration if the user never picks an image; onActivityResult replaces it, and
     * onClickIvHeadImg passes the current value to the picker.
     */
    private String headImageUrl = AppConstUI.SYSTEM_HEADIMAGE_URL[1];

    /**
     * Shared by both requests: LoadingDialogUtil.showDialog receives the current instance and its
     * return value is stored back here, and the finish, error and onDestroy paths close it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Bound to the SMS code button in onCreate, and started only after a successful SMS request.
     */
    private CustomCountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_regist_activity);

        setToolbarTitle(R.string.regist);


        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        etPassword = (EditText) findViewById(R.id.et_password);
        etNickName = (EditText) findViewById(R.id.et_nickname);

        etSmsCode = (EditText) findViewById(R.id.et_sms_code);
        ivPasswordVisibility = (ImageView) findViewById(R.id.iv_password_visibility);
        ivHeadImage = (ImageView) findViewById(R.id.iv_headimg);


        Button btnSmsCode = (Button) findViewById(R.id.btn_get_sms_code);
        countDownTimer = new CustomCountDownTimer(btnSmsCode);
    }

    @Override
    protected void onDestroy() {
        // Requests still running no longer reach this screen.
        SubscriptionUtility.remove(this.toString());
        // Closes any loading dialog still open from a request whose completion callback will no
        // longer run.
        LoadingDialogUtil.closeDialog(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            // Request code 18 must match the one used in onClickIvHeadImg, and the URL comes back
            // under the same extra key that was sent.
            switch (requestCode) {
                // head image selected
                case 18:
                    // Replaces the URL that registration will send, and shows the chosen image at
                    // once.
                    headImageUrl=data.getStringExtra("INTENT_KEY_HEAD_IMAGE_URL");
                    Netroid.displayImage(headImageUrl,ivHeadImage);
                    break;
            }

        }
    }

    public void onClickIvPhoneClearInput(View view){
        etPhoneNumber.setText("");
    }

    /**
     * Runs the same three phone checks as onClickBtnRegist before requesting a code; for example
     * "13800" passes, "1a2" fails the digit check, and a 12-digit number fails the 2 to 11 length
     * check.
     */
    public void onClickBtnGetSmsCode(View view) {

        String phoneNum = etPhoneNumber.getText().toString();

        if (TextUtils.isEmpty(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_cannot_be_empty);
            return;
        }

        if (!InputCheck.isNumber(phoneNum)) {

            RequestDialogUtil.showCheck(this, R.string.phone_number_must_be_number);
            return;
        }

        if (phoneNum.length() < 2 || phoneNum.length() > 11) {

            RequestDialogUtil.showCheck(this, R.string.phone_number_must_within_2_11);
            return;
        }

        requestGetSmsCode();
    }

    /**
     * The selected state of the clicked icon records whether the password is shown: selected means
     * visible, so a click on a selected icon masks the text and the other branch reveals it.
     */
    public void onClickIvPasswordVisibility(View view) {

        if (view.isSelected()) {

            // TYPE_TEXT_VARIATION_NORMAL is zero, so this resolves to text with the password
            // variation, which masks the characters.
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_NORMAL
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // Puts the cursor back at the end of the text after the input type change.
            etPassword.setSelection(etPassword.length());

            ivPasswordVisibility.setSelected(false);

        } else {

            // OR-ing the password bits into the visible-password variation leaves it unchanged, so
            // the text is shown unmasked.
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setSelection(etPassword.length());

            ivPasswordVisibility.setSelected(true);
        }

    }

    /**
     * Opens the picker with the current URL under the extra key that onActivityResult reads back,
     * using request code 18.
     */
    public void onClickIvHeadImg(View view){
        Intent intent =
                new Intent(this,UserSelectHeadImageActivity.class);
        intent.putExtra("INTENT_KEY_HEAD_IMAGE_URL",headImageUrl);
        startActivityForResult(intent,18);
    }

    /**
     * Checks every field in a fixed order and shows only the first failing rule: phone (non-empty,
     * digits, 2 to 11 long), password (non-empty, letters or digits, 6 to 16 long), SMS code
     * (non-empty, digits, at most 4 long), then nickname (non-empty, Chinese, English or digits,
     * at most 12 long). For example, a 5-character password such as "abc12" stops at the length
     * check even when later fields are empty.
     */
    public void onClickBtnRegist(View view) {

        String phoneNum = etPhoneNumber.getText().toString();
        String password = etPassword.getText().toString();
        String smsCode = etSmsCode.getText().toString();
        String nickname = etNickName.getText().toString();

        if (TextUtils.isEmpty(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_cannot_be_empty);
            return;
        }

        if (!InputCheck.isNumber(phoneNum)) {

            RequestDialogUtil.showCheck(this, R.string.phone_number_must_be_number);
            return;
        }

        if (phoneNum.length() < 2 || phoneNum.length() > 11) {

            RequestDialogUtil.showCheck(this, R.string.phone_number_must_within_2_11);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            RequestDialogUtil.showCheck(this, R.string.password_cannot_be_empty);
            return;
        }

        if (!InputCheck.isEnglishOrNumber(password)) {
            RequestDialogUtil.showCheck(this, R.string.password_must_be_english_number);
            return;
        }

        if (password.length() < 6 || password.length() > 16) {

            RequestDialogUtil.showCheck(this, R.string.password_must_within_6_16);
            return;
        }

        if (TextUtils.isEmpty(smsCode)) {
            RequestDialogUtil.showCheck(this, R.string.sms_code_cannot_be_empty);
            return;
        }

        if (!InputCheck.isNumber(smsCode)) {

            RequestDialogUtil.showCheck(this, R.string.sms_code_must_be_number);
            return;
        }

        // Only an upper bound applies here, so a one-digit code such as "7" passes, because the
        // empty case is already rejected above.
        if (smsCode.length() > 4) {

            RequestDialogUtil.showCheck(this, R.string.sms_code_cannot_over_4);
            return;
        }


        if (TextUtils.isEmpty(nickname)) {
            RequestDialogUtil.showCheck(this, R.string.user_nickname_cannot_be_empty);
            return;
        }

        if (!InputCheck.isChineseEnglishOrNumber(nickname)) {
            RequestDialogUtil.showCheck(this, R.string.user_nickname_must_be_chinese_english_number);
            return;
        }

        if (nickname.length() > 12) {

            RequestDialogUtil.showCheck(this, R.string.user_nickname_cannot_over_12);
            return;
        }

        requestRegist();
    }

    /**
     * Reads the fields straight from the views; only the password goes through encryptUseDES3,
     * while phone, nickname, SMS code and headImageUrl are sent as entered.
     */
    private void requestRegist() {

        final ResRequest rr = new ResRequest();
        // Final so that the success callback can return it in the result intent.
        final String phone =etPhoneNumber.getText().toString();
        String pwd = Encode.encryptUseDES3(etPassword.getText().toString(), DES_KEY);
        String userName = etNickName.getText().toString();
        String smsCode = etSmsCode.getText().toString();

        Observable<ResManager.Event> signal =
                AppManager
                        .getInstance()
                        .getUserModel()
                        .requestResRegist(rr, phone,pwd,userName, headImageUrl,smsCode);

        // Stored under this activity's toString() so onDestroy can remove it; events other than
        // StateChanged are ignored.
        SubscriptionUtility.add(this.toString(), signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {

                if (event == ResManager.Event.StateChanged) {
                    // Getting shows the loading dialog or reuses it; Finish closes it and then
                    // branches on finishCode.
                    if (rr.state == ResRequest.ResRequestState.Getting) {

                        loadingDialog = LoadingDialogUtil.showDialog(UserRegistActivity.this,loadingDialog);


                    } else if (rr.state == ResRequest.ResRequestState.Finish) {

                        LoadingDialogUtil.closeDialog(loadingDialog);

                        // Only finishCode 10000 counts as success; any other code is shown in the
                        // failure dialog.
                        if (rr.finishCode == 10000) {

                            Intent intent = new Intent();
                            intent.putExtra("INTENT_KEY_PHONE",phone);
                            // The caller receives the password as typed, read again from the
                            // field, not the encrypted value that was sent.
                            intent.putExtra("INTENT_KEY_PASSWORD",etPassword.getText().toString());
                            setResult(RESULT_OK, intent);

                            UserRegistActivity.this.finish();

                        } else {

                            RequestDialogUtil.show(UserRegistActivity.this, R.string.regist_fail, rr.finishCode);
                        }

                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

                // An error ends the stream without a Finish state, so the dialog is closed here
                // and the fixed code 11 is shown.
                LoadingDialogUtil.closeDialog(loadingDialog);
                RequestDialogUtil.show(UserRegistActivity.this, R.string.regist_fail, 11);

            }
        }));
    }

    /**
     * Encrypts the phone number with DES_KEY and passes it with the type value "1" to the user
     * model; the state handling follows requestRegist.
     */
    private void requestGetSmsCode() {

        final ResRequest rr = new ResRequest();
        String phone = Encode.encryptUseDES3(etPhoneNumber.getText().toString(), DES_KEY);
        String type = "1";

        Observable<ResManager.Event> signal =
                AppManager
                        .getInstance()
                        .getUserModel()
                        .requestResGetMsmCode(rr, phone, type);

        SubscriptionUtility.add(this.toString(), signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {

                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {

                        loadingDialog = LoadingDialogUtil.showDialog(UserRegistActivity.this,loadingDialog);

                    } else if (rr.state == ResRequest.ResRequestState.Finish) {

                        LoadingDialogUtil.closeDialog(loadingDialog);

                        if (rr.finishCode == 10000) {

                            // On success the timer bound to the SMS button starts with that button
                            // disabled; a failure does not touch the button.
                            countDownTimer.startWithButtonDisabled();

                        } else {

                            RequestDialogUtil.show(UserRegistActivity.this, R.string.get_smscode_fail, rr.finishCode);
                        }

                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

                LoadingDialogUtil.closeDialog(loadingDialog);
                RequestDialogUtil.show(UserRegistActivity.this, R.string.get_smscode_fail, 11);

            }
        }));
    }
}
