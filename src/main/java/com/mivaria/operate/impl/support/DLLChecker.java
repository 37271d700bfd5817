/*
 * Asks the package manager whether any activity answers a view intent for a link scheme.
 */
package com.mivaria.operate.impl.support;

import android.content.Intent;
import android.net.Uri;

import com.mivaria.operate.support.AlContext;

public class DLLChecker {

    /**
     * An activity takes links of the scheme.
     */
    public static boolean isSchemeSupported(String scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme.contains(":") ? scheme : scheme + "://"));
        return !AlContext.appContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
