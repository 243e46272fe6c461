/*
 * Changes the user's password. The toolbar confirm icon reads the old and new passwords and checks
 * each one. It then encrypts both with Encode.encryptUseDES3 and DES_KEY and sends them through
 * the user model. The request reports progress through a ResRequest. Its Getting state shows a
 * loading dialog; its Finish state closes it, then closes the page on code 10000 or shows the
 * failing code.
 */
package com.obsalin.BabyWatch.UI.User;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.Encode;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;

import rx.Observable;
import rx.functions.Action1;

/**
 * 修改密码界面: 旧密码 + 新密码
 */
public class UserModifyPasswordActivity extends BaseActivity {

    // This 3DES key encrypts the passwords sent to the server.
    private static final String DES_KEY = "DES3_KEY_PLACEHOLDER_24B";

    private EditText etOldPassword;
    private EditText etNewPassword;
    /**
     * Created at the first Getting state and reused afterwards, so the dialog closed at Finish or
     * on error is the one that was shown.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_modify_password_activity);
        setToolbarTitle(R.string.edit_password);

        etOldPassword = (EditText) findViewById(R.id.et_old_password);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);

        ImageView ivConfirm = (ImageView) findViewById(R.id.iv_toolbar_confirm);
        ivConfirm.setVisibility(View.VISIBLE);
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = etOldPassword.getText().toString();
                String newPassword = etNewPassword.getText().toString();
                // && stops at the first failing field, so only one message shows. The old password
                // is checked first, and the new one only if the old one passes.
                if (checkPassword(oldPassword) && checkPassword(newPassword)) {
                    requestModifyPassword(Encode.encryptUseDES3(oldPassword, DES_KEY), Encode.encryptUseDES3(newPassword, DES_KEY));
                }
            }
        });
    }

    /**
     * Returns true only when the text is non-empty, is accepted by InputCheck.isEnglishOrNumber,
     * and is 6 to 16 characters long. Each failure shows its own message and returns false, so the
     * caller needs no message of its own.
     */
    private boolean checkPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            RequestDialogUtil.showCheck(this, R.string.password_cannot_be_empty);
            return false;
        }
        if (!InputCheck.isEnglishOrNumber(password)) {
            RequestDialogUtil.showCheck(this, R.string.password_must_be_english_number);
            return false;
        }
        // Both ends are inclusive: 6 and 16 characters pass, 5 and 17 fail.
        if (password.length() < 6 || password.length() > 16) {
            RequestDialogUtil.showCheck(this, R.string.password_must_within_6_16);
            return false;
        }
        return true;
    }

    /**
     * Receives strings that are already encrypted. rr is final so the callbacks can read its state
     * and finishCode after each StateChanged event.
     */
    private void requestModifyPassword(String oldPassword, String newPassword) {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResModifyPassword(rr, oldPassword, newPassword);
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(UserModifyPasswordActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // 10000 is the only code that closes the page; any other code is shown and
                        // the entered passwords stay for another try.
                        if (rr.finishCode == 10000) {
                            finish();
                        } else {
                            RequestDialogUtil.show(UserModifyPasswordActivity.this, R.string.modify_password_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // A stream error shows the fixed code 11 with the same failure message.
                RequestDialogUtil.show(UserModifyPasswordActivity.this, R.string.modify_password_fail, 11);
            }
        });
    }
}
