package com.obsalin.BabyWatch.UI.Shared;

import android.content.Context;

public class LoadingDialogUtil {

    // Shows the given dialog, or a new one when it is null, and returns the shown one.
    public static LoadingDialog showDialog(Context context, LoadingDialog loadingDialog) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }
        loadingDialog.show();
        return loadingDialog;
    }

    public static void closeDialog(LoadingDialog loadingDialog) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
