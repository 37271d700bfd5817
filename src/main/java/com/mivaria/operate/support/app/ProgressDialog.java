/*
 * Wraps the platform progress dialog with a static helper that sets the message from a resource
 * id, turns off cancelling and shows the dialog at once.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.support.Res;

/**
 * A spinner with a message while the SDK waits.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog show(Activity activity, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(Res.getString(messageRes));
        // With cancelling off, the caller must dismiss the returned dialog itself.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
