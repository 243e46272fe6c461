package com.obsalin.BabyWatch.UI.Shared;

import android.app.ProgressDialog;
import android.content.Context;

import com.obsalin.BabyWatch.R;

/**
 * 加载对话框: "please wait", cannot be cancelled by the user.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.please_wait));
        setCancelable(false);
    }
}
