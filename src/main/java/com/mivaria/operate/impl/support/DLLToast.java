/*
 * Shows a toast from a string resource through ActivityExt.toast.
 */
package com.mivaria.operate.impl.support;

import com.mivaria.operate.support.ActivityExt;

public class DLLToast {

    public static void show(int messageRes) {
        ActivityExt.toast(messageRes);
    }
}
