/*
 * Screen for renaming a chat group. onCreate fills the text field from the saved state if there is
 * one, otherwise from the launching intent. The toolbar confirm button checks the input before
 * requestModifyGroupName sends it through the chat model. The request's state changes drive a
 * loading dialog: finish code 10000 closes the screen, while any other code or an error shows a
 * hint dialog. onSaveInstanceState stores the current text under the same key the intent uses, so
 * a recreated screen keeps the edit.
 */
package com.obsalin.BabyWatch.UI.Chat;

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
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;

import rx.Observable;
import rx.functions.Action1;

/**
 * Project：BabyWatch
 * Description：修改群名界面
 */
public class ModifyGroupNameActivity extends BaseActivity {
    private EditText etGroupName;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_group_name_activity);
        setToolbarTitle(R.string.group_name);
        final String groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        String groupName;
        // Saved state takes priority over the intent, so text typed before the activity was
        // recreated is kept instead of being reset to the name it was launched with.
        if (savedInstanceState != null) {
            groupName = savedInstanceState.getString("INTENT_KEY_GROUP_NAME");
        } else {
            groupName = getIntent().getStringExtra("INTENT_KEY_GROUP_NAME");
        }
        etGroupName = (EditText) findViewById(R.id.et_group_name);
        if (!TextUtils.isEmpty(groupName)) {
            etGroupName.setText(groupName);
            // Moves the cursor past the last character; for a 5-character name the selection is
            // set to index 5.
            etGroupName.setSelection(etGroupName.length());
        }
        ImageView ivConfirm = (ImageView) findViewById(R.id.iv_toolbar_confirm);
        // If the layout has no confirm icon, nothing is wired up and the screen has no way to
        // submit.
        if (ivConfirm != null) {
            ivConfirm.setVisibility(View.VISIBLE);
            ivConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String groupName = etGroupName.getText().toString();
                    // The checks run in order and stop at the first failure: empty, then character
                    // set, then length. Only input that passes all three is sent.
                    if (TextUtils.isEmpty(groupName)) {
                        RequestDialogUtil.showCheck(ModifyGroupNameActivity.this, R.string.group_name_cannot_be_empty);
                    } else if (!InputCheck.isChineseOrEnglish(groupName)) {
                        RequestDialogUtil.showCheck(ModifyGroupNameActivity.this, R.string.group_name_must_be_chinese_english);
                    } else if (groupName.length() > 12) {
                        RequestDialogUtil.showCheck(ModifyGroupNameActivity.this, R.string.group_name_cannot_over_12);
                    } else {
                        requestModifyGroupName(groupId, groupName);
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_GROUP_NAME", etGroupName.getText().toString());
    }

    private void requestModifyGroupName(final String groupId, final String groupName) {
        // rr is shared with the callback below, which reads rr.state and rr.finishCode instead of
        // anything carried by the event.
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getChatModel().requestResModifyGroupName(rr, groupId, groupName);
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                // Only StateChanged events are acted on; any other event value is ignored.
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        // The returned dialog is stored, so the Finish branch and the error
                        // handler close the same instance.
                        loadingDialog = LoadingDialogUtil.showDialog(ModifyGroupNameActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // Only finish code 10000 closes the screen; any other code is passed to
                        // the hint dialog and the user stays on the screen to try again.
                        if (rr.finishCode == 10000) {
                            finish();
                        } else {
                            RequestDialogUtil.show(ModifyGroupNameActivity.this, R.string.hint, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The loading dialog is closed first so it does not stay up after a failure; the
                // hint is then shown with the fixed code 11.
                LoadingDialogUtil.closeDialog(loadingDialog);
                RequestDialogUtil.show(ModifyGroupNameActivity.this, R.string.hint, 11);
            }
        });
    }
}
