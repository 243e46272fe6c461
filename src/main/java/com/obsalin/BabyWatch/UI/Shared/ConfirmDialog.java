/*
 * Wraps an AlertDialog.Builder so that each setter forwards to it and returns this Builder. Calls
 * can then be chained before show builds and displays the dialog.
 */
package com.obsalin.BabyWatch.UI.Shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框, a thin chainable wrapper of android.app.AlertDialog.Builder.
 */
public class ConfirmDialog {

    public static class Builder {
        private AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        /**
         * The String overload lets callers pass text built at run time, such as an exception
         * message.
         */
        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /**
         * Returns the dialog that AlertDialog.Builder.show created and displayed, so a caller can
         * keep it and dismiss it later.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
