/*
 * Handles sign-in: the last phone number is pre-filled, the phone and password are checked
 * locally, and then a login request is sent through the user model. Loading-dialog and result
 * handling follow the request's state changes. Registration is started for result with request
 * code 19, and the phone and password it returns are written into the two fields. Back press asks
 * for confirmation and, when confirmed, clears every collected activity.
 */
package com.obsalin.BabyWatch.UI.User;

import android.content.DialogInterface;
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
import com.obsalin.BabyWatch.UI.Shared.ActivityCollector;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.Encode;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;

import rx.Observable;
import rx.functions.Action1;

public class UserLoginActivity extends BaseActivity {

    private EditText etPhoneNumber = null;
    private EditText etPassword = null;

    private ImageView ivPasswordVisibility = null;

    /**
     * Replaced by the return value of LoadingDialogUtil.showDialog, so the Finish and error
     * callbacks close the same dialog that Getting opened.
     */
    private LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_activity);
        etPhoneNumber = (EditText)findViewById(R.id.et_phone_number);
        etPassword = (EditText)findViewById(R.id.et_password);
        ivPasswordVisibility = (ImageView)findViewById(R.id.iv_password_visibility);
        // 设置上次登录的手机号码
        etPhoneNumber.setText(AppManager.getInstance().getUserModel().getCurrentUserInfo().getPhone());
        // Moves the cursor to the end of the pre-filled number.
        etPhoneNumber.setSelection(etPhoneNumber.length());
    }

    /**
     * Reacts only to RESULT_OK with request code 19, the code onClickTvRegist uses; data is read
     * without a null check on that path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK)
        {
            switch(requestCode)
            {
                case 19:
                    String phone = data.getStringExtra("INTENT_KEY_PHONE");
                    String password = data.getStringExtra("INTENT_KEY_PASSWORD");
                    etPhoneNumber.setText(phone);
                    etPassword.setText(password);
                    etPhoneNumber.setSelection(etPhoneNumber.length());
                    etPassword.setSelection(etPassword.length());
                    break;
                default:
                    break;
            }
        }
    }

    public void onClickBtnLogin(View view) {
        requestLogin();
    }

    public void onClickIvPhoneClearInput(View v){
        etPhoneNumber.setText("");
    }

    /**
     * The tapped view's selected state records whether the password is currently shown. Each tap
     * flips between the hidden and visible password input types, and setSelection puts the cursor
     * back at the end after the type changes.
     */
    public void onClickIvPasswordVisibility(View view) {

        if(view.isSelected())
        {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setSelection(etPassword.length());
            ivPasswordVisibility.setSelected(false);
        }
        else
        {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            etPassword.setSelection(etPassword.length());
            ivPasswordVisibility.setSelected(true);
        }
    }

    public void onClickTvRegist(View view) {
        Intent intentRegist = new Intent(UserLoginActivity.this, UserRegistActivity.class);
        // 19 must match the case in onActivityResult, or the returned phone and password are never
        // filled in.
        startActivityForResult(intentRegist, 19);
    }

    public void onClickTvMsmCodeLogin(View view) {
        Intent intentForgetPass = new Intent(UserLoginActivity.this, UserSmsCodeLoginActivity.class);
        startActivity(intentForgetPass);
    }

    /**
     * Checks run in order, and the first one that fails shows a dialog and sends nothing. The
     * phone must be non-empty, accepted by InputCheck.isNumber and 2 to 11 characters long. The
     * password must be non-empty, accepted by isEnglishOrNumber and 6 to 16 characters long. For
     * example, "abc12" fails only the length rule and shows password_must_within_6_16.
     */
    private void requestLogin() {
        final ResRequest rr = new ResRequest();

        String phone = etPhoneNumber.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_cannot_be_empty);
        } else if (!InputCheck.isNumber(phone)) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_be_number);
        } else if (phone.length() < 2 || phone.length() > 11) {
            RequestDialogUtil.showCheck(this, R.string.phone_number_must_within_2_11);
        } else {
            String password = etPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                RequestDialogUtil.showCheck(this, R.string.password_cannot_be_empty);
            } else if (!InputCheck.isEnglishOrNumber(password)){
                RequestDialogUtil.showCheck(this, R.string.password_must_be_english_number);
            } else if (password.length() < 6 || password.length() > 16) {
                RequestDialogUtil.showCheck(this, R.string.password_must_within_6_16);
            } else {
                // The password goes through Encode.encryptUseDES3 before requestResLogin, so the
                // request carries the transformed value, not the typed text.
                password = Encode.encryptUseDES3(password, "DES3_KEY_PLACEHOLDER_24B");
                // Defaults to an empty string when no "did" value has been stored.
                String did = SharedPreferenceUtil.getString("did", "");
                String factoryType = "TYW01";
                Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResLogin(rr, phone, password, did, factoryType);

                signal.subscribe(new Action1<ResManager.Event>() {
                    @Override
                    public void call(ResManager.Event event) {
                        if(event == ResManager.Event.StateChanged)
                        {
                            if (rr.state == ResRequest.ResRequestState.Getting){

                                loadingDialog = LoadingDialogUtil.showDialog(UserLoginActivity.this, loadingDialog);

                            } else if (rr.state == ResRequest.ResRequestState.Finish){

                                LoadingDialogUtil.closeDialog(loadingDialog);

                                // Only finishCode 10000 counts as success: MainActivity starts and
                                // this screen finishes. Any other code is shown with login_fail.
                                if (rr.finishCode == 10000)
                                {
                                    Intent intentMain = new Intent(UserLoginActivity.this, MainActivity.class);
                                    startActivity(intentMain);
                                    finish();
                                }else{
                                    RequestDialogUtil.show(UserLoginActivity.this, R.string.login_fail, rr.finishCode);
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        LoadingDialogUtil.closeDialog(loadingDialog);

                        // On a stream error, the dialog closes and login_fail is shown with the
                        // code 11.
                        RequestDialogUtil.show(UserLoginActivity.this, R.string.login_fail, 11);

                    }
                });

            }
        }
    }

    /**
     * super.onBackPressed is not called, so Back only opens this dialog; the app is left only
     * through the confirm button, which calls ActivityCollector.removeAll.
     */
    @Override
    public void onBackPressed() {

        new ConfirmDialog.Builder(this)
                .setTitle(R.string.hint)
                .setMessage(getString(R.string.confirm_quit) + getString(R.string.app_name) + "?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCollector.removeAll();
                    }
                })
                .show();
    }
}
