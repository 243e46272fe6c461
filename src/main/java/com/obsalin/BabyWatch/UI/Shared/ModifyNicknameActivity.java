/*
 * Edits the current user's nickname. The field starts with the stored name, and the toolbar
 * confirm icon checks the text and, if it passes, sends it through the user model. The checks run
 * in the order empty, allowed characters, then length, and only the first failure is shown. The
 * request reports through a ResRequest. Its Getting state shows a loading dialog; its Finish state
 * closes it, then closes the page on code 10000 or shows the failing code.
 */
package com.obsalin.BabyWatch.UI.Shared;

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
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;

import rx.Observable;
import rx.functions.Action1;

/**
 * 修改用户昵称界面
 */
public class ModifyNicknameActivity extends BaseActivity {

    private EditText etNickname;
    /**
     * Created at the first Getting state and reused afterwards, so the dialog closed at Finish or
     * on error is the one that was shown.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_nickname_activity);
        setToolbarTitle(R.string.nickname);

        etNickname = (EditText) findViewById(R.id.et_nickname);
        etNickname.setText(AppManager.getInstance().getUserModel().getCurrentUserInfo().getName());

        ImageView ivConfirm = (ImageView) findViewById(R.id.iv_toolbar_confirm);
        ivConfirm.setVisibility(View.VISIBLE);
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = etNickname.getText().toString();
                // The empty check runs first, so the character check below never sees an empty
                // string.
                if (TextUtils.isEmpty(nickname)) {
                    RequestDialogUtil.showCheck(ModifyNicknameActivity.this, R.string.user_nickname_cannot_be_empty);
                } else if (!InputCheck.isChineseEnglishOrNumber(nickname)) {
                    RequestDialogUtil.showCheck(ModifyNicknameActivity.this, R.string.user_nickname_must_be_chinese_english_number);
                } else if (nickname.length() > 12) {
                    RequestDialogUtil.showCheck(ModifyNicknameActivity.this, R.string.user_nickname_cannot_over_12);
                } else {
                    requestModifyNickname(nickname);
                }
            }
        });
    }

    /**
     * The callbacks read rr directly rather than receiving it: each StateChanged event means
     * rr.state has moved, so they inspect rr.state and rr.finishCode themselves.
     */
    private void requestModifyNickname(String nickname) {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResModifyNickname(rr, nickname);
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(ModifyNicknameActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        if (rr.finishCode == 10000) {
                            finish();
                        } else {
                            RequestDialogUtil.show(ModifyNicknameActivity.this, R.string.modify_nickname_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // A stream error uses the fixed code 11 with the same failure message.
                RequestDialogUtil.show(ModifyNicknameActivity.this, R.string.modify_nickname_fail, 11);
            }
        });
    }
}
