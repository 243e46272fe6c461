/*
 * Feedback screen where the toolbar confirm icon, made visible here, sends the typed text through
 * requestResPostFeedBack. A loading dialog covers the request. Finish code 10000 closes the
 * screen, and any other code or a thrown error shows a failure dialog.
 */
package com.obsalin.BabyWatch.UI.Setting;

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

import rx.Observable;
import rx.functions.Action1;

/**
* @brief 反馈页面
*
*/
public class FeedBackActivity extends BaseActivity {
    private EditText etFeedBack;    /**< 输入框*/
    /**
     * Reused across requests, because showDialog takes the previous instance and returns the one
     * to keep.
     */
    private LoadingDialog loadingDialog;    /**< 加载对话框*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back_activity);
        setToolbarTitle(R.string.feedback);
        etFeedBack = (EditText)findViewById(R.id.et_feed_back);
        ImageView ivConfirm = (ImageView)findViewById(R.id.iv_toolbar_confirm);
        // The icon is shown and given the send action. Each tap reads the current text and starts
        // a new request.
        ivConfirm.setVisibility(View.VISIBLE);
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etFeedBack.getText().toString();
                requestFeedBack(content);
            }
        });
    }

    /**
     * @brief 发送反馈
     * @param content 内容
     */
    private void requestFeedBack(String content) {
        // Only a zero-length text is rejected, so whitespace alone is still sent.
        if (TextUtils.isEmpty(content)) {
            RequestDialogUtil.showCheck(this, R.string.content_cannot_be_empty);
        } else {
            // A fresh ResRequest per send. The callback reads its state and finishCode.
            ResRequest rr = new ResRequest();
            Observable<ResManager.Event> signal = AppManager.getInstance().getConfigState().requestResPostFeedBack(this, rr, content);
            signal.subscribe(new Action1<ResManager.Event>() {
                @Override
                public void call(ResManager.Event event) {
                    if (event == ResManager.Event.StateChanged) {
                        // The Getting state shows the loading dialog, and Finish closes it before
                        // the result is acted on.
                        if (rr.state == ResRequest.ResRequestState.Getting) {
                            loadingDialog = LoadingDialogUtil.showDialog(FeedBackActivity.this, loadingDialog);
                        } else if (rr.state == ResRequest.ResRequestState.Finish) {
                            LoadingDialogUtil.closeDialog(loadingDialog);
                            // Success closes the screen. Any other code shows it in the failure
                            // dialog and keeps the typed text.
                            if (rr.finishCode == 10000) {
                                finish();
                            } else {
                                RequestDialogUtil.show(FeedBackActivity.this, R.string.feed_back_fail, rr.finishCode);
                            }
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    LoadingDialogUtil.closeDialog(loadingDialog);
                    // A thrown error is reported with the fixed code 11 instead of a server code.
                    RequestDialogUtil.show(FeedBackActivity.this, R.string.feed_back_fail, 11);
                }
            });
        }
    }
}
