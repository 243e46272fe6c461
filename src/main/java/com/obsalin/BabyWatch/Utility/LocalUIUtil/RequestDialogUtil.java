package com.obsalin.BabyWatch.Utility.LocalUIUtil;

import android.content.Context;

import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;

public class RequestDialogUtil {

    // Shows why a request failed. Code 11 is a thrown (network) error, 12 a failed request, and any
    // other code is the server's result code.
    public static void show(Context context, int titleRes, int code) {
        int messageRes;
        if (code == 11) {
            messageRes = R.string.error_network;
        } else if (code == 12) {
            messageRes = R.string.error_request_fail;
        } else {
            messageRes = R.string.error_code;
        }
        new ConfirmDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(context.getString(messageRes, code))
                .setNegativeButton(R.string.got_it, null)
                .show();
    }

    // Shows the message of a failed input check.
    public static void showCheck(Context context, int messageRes) {
        new ConfirmDialog.Builder(context)
                .setTitle(R.string.hint)
                .setMessage(messageRes)
                .setNegativeButton(R.string.got_it, null)
                .show();
    }
}
