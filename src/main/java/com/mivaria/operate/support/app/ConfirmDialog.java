/*
 * Confirm-or-cancel dialog built from an AbsDialog.Builder, with an optional message from a string
 * resource; without a message only the title and buttons show.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;

import com.mivaria.operate.support.Res;

/**
 * A question to confirm or cancel.
 */
public class ConfirmDialog extends AbsDialog {

    public ConfirmDialog(Activity activity, Builder builder) {
        super(activity, builder, null);
    }

    public ConfirmDialog(Activity activity, Builder builder, int messageRes) {
        super(activity, builder, Res.getString(messageRes));
    }
}
