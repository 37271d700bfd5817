/*
 * Tracks the last shown selector in a static field. Each show replaces it, and closeExisting
 * dismisses it if it is still up and then forgets it.
 */
package com.mivaria.operate.account.accountslector;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A dialog to pick an account; one shows at a time.
 */
public abstract class BaseAccountsSelectorDialog extends AlertDialog {

    private static BaseAccountsSelectorDialog showing;

    protected BaseAccountsSelectorDialog(Context context) {
        super(context);
    }

    public static void closeExisting(Context context) {
        if (showing != null && showing.isShowing()) {
            showing.dismiss();
        }
        showing = null;
    }

    @Override
    public void show() {
        showing = this;
        super.show();
    }
}
