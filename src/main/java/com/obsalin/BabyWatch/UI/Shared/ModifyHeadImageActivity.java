/*
 * Offers the head image picker of UserSelectHeadImageActivity with the current user's image
 * preselected, and on a tap sends a modify request through the user model. The returned observable
 * signals state changes on a ResRequest. In the Getting state a shared loading dialog is shown. In
 * the Finish state the dialog is closed, and the page either closes on code 10000 or shows a
 * failure dialog with the code.
 */
package com.obsalin.BabyWatch.UI.Shared;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.User.UserSelectHeadImageActivity;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;

import rx.Observable;
import rx.functions.Action1;

/**
 * 修改用户自己的头像: 点击头像后保存到服务器
 */
public class ModifyHeadImageActivity extends UserSelectHeadImageActivity {

    /**
     * Kept so that the dialog shown at Getting is the same one closed at Finish or on error;
     * showDialog reuses it once it has been created.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected String getSelectedHeadImageUrl() {
        return AppManager.getInstance().getUserModel().getCurrentUserInfo().getHeadImage();
    }

    @Override
    protected void onHeadImageClick(String url) {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResModifyHeadImage(rr, url);
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(ModifyHeadImageActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // 10000 is the only code that ends the page; any other code is shown to
                        // the user and the page stays open.
                        if (rr.finishCode == 10000) {
                            finish();
                        } else {
                            RequestDialogUtil.show(ModifyHeadImageActivity.this, R.string.modify_head_image_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // An error from the observable shows the fixed code 11 in place of a request
                // finish code.
                RequestDialogUtil.show(ModifyHeadImageActivity.this, R.string.modify_head_image_fail, 11);
            }
        });
    }
}
