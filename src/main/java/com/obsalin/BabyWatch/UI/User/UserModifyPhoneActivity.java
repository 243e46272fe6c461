/*
 * Lets the user change the account phone number: the phone field is checked before either request,
 * the get-code button sends the number 3DES-encrypted and starts a countdown on success, and the
 * toolbar tick checks the SMS code and submits phone and code. Both requests follow one pattern: a
 * fresh ResRequest goes to the user model, and each StateChanged event reads its state to show the
 * shared loadingDialog while Getting and close it on Finish, where finishCode 10000 counts as
 * success. A thrown error closes the dialog and reports code 11, which RequestDialogUtil shows as
 * a network error.
 */
package com.obsalin.BabyWatch.UI.User;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

import rx.Observable;
import rx.functions.Action1;

/**
 * 修改手机号界面: 新手机号 + 短信验证码
 */
public class UserModifyPhoneActivity extends BaseActivity {

    // This 3DES key encrypts the phone number sent with the SMS code request.
    private static final String DES_KEY = "DES3_KEY_PLACEHOLDER_24B";

    private EditText etPhoneNumber;
    private EditText etSmsCode;
    /**
     * Shared by both requests. showDialog is given the current dialog and its result is stored
     * back here, so the later closeDialog calls act on the one being shown.
     */
    private LoadingDialog loadingDialog;
    /**
     * Wraps the get-code button. It is started only after a successful code request, not on the
     * click itself.
     */
    private CustomCountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_modify_phone_activity);
        setToolbarTitle(R.string.edit_phone);

        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        etSmsCode = (EditText) findViewById(R.id.et_sms_code);
        countDownTimer = new CustomCountDownTimer((Button) findViewById(R.id.btn_get_sms_code));

        ImageView ivConfirm = (ImageView) findViewById(R.id.iv_toolbar_confirm);
        ivConfirm.setVisibility(View.VISIBLE);
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failure, each showing its own hint: phone first, then
                // an empty code, a code with non-digits, and a code longer than 4. A 3-digit code
                // such as "123" passes, since only the upper bound is checked.
                if (!checkPhone()) {
                    return;
                }
                String smsCode = etSmsCode.getText().toString();
                if (TextUtils.isEmpty(smsCode)) {
                    RequestDialogUtil.showCheck(UserModifyPhoneActivity.this, R.string.sms_code_cannot_be_empty);
                } else if (!InputCheck.isNumber(smsCode)) {
                    RequestDialogUtil.showCheck(UserModifyPhoneActivity.this, R.string.sms_code_must_be_number);
                } else if (smsCode.length() > 4) {
                    RequestDialogUtil.showCheck(UserModifyPhoneActivity.this, R.string.sms_code_cannot_over_4);
                } else {
                    // The phone is read again from the field. It goes to the model as typed,
                    // without Encode, unlike in requestGetSmsCode.
                    requestModifyPhone(etPhoneNumber.getText().toString(), smsCode);
                }
            }
        });
    }

    /**
     * Nothing in this class sets a listener on the get-code button. Its public (View) signature is
     * the form a layout click attribute calls by name.
     */
    public void onClickBtnGetSmsCode(View view) {
        if (checkPhone()) {
            requestGetSmsCode();
        }
    }

    /**
     * Returns true only for 2 to 11 digits, showing a hint otherwise. For example, "13800000009"
     * (11 digits) passes, "1380000000a" fails the digit check, and "138000000001" (12 digits)
     * fails the length check.
     */
    private boolean checkPhone() {
        String phoneNum = etPhoneNumber.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_cannot_be_empty);
            return false;
        }
        if (!InputCheck.isNumber(phoneNum)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_be_number);
            return false;
        }
        if (phoneNum.length() < 2 || phoneNum.length() > 11) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_within_2_11);
            return false;
        }
        return true;
    }

    /**
     * Sends the phone encrypted with DES_KEY and the fixed argument "2". On finishCode 10000 the
     * countdown disables the button; any other code shows get_smscode_fail with that code.
     */
    private void requestGetSmsCode() {
        final ResRequest rr = new ResRequest();
        String phone = Encode.encryptUseDES3(etPhoneNumber.getText().toString(), DES_KEY);
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResGetMsmCode(rr, phone, "2");
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        // Getting comes before Finish. The returned dialog replaces the field so
                        // that Finish closes this same one.
                        loadingDialog = LoadingDialogUtil.showDialog(UserModifyPhoneActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        if (rr.finishCode == 10000) {
                            countDownTimer.startWithButtonDisabled();
                        } else {
                            RequestDialogUtil.show(UserModifyPhoneActivity.this, R.string.get_smscode_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // 11 is the code RequestDialogUtil maps to the network-error message.
                RequestDialogUtil.show(UserModifyPhoneActivity.this, R.string.get_smscode_fail, 11);
            }
        });
    }

    /**
     * On success the screen only finishes and sets no result for its caller.
     */
    private void requestModifyPhone(String phone, String smsCode) {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResModifyPhone(rr, phone, smsCode);
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(UserModifyPhoneActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        if (rr.finishCode == 10000) {
                            finish();
                        } else {
                            RequestDialogUtil.show(UserModifyPhoneActivity.this, R.string.modify_phone_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                RequestDialogUtil.show(UserModifyPhoneActivity.this, R.string.modify_phone_fail, 11);
            }
        });
    }
}
