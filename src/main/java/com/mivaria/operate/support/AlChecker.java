/*
 * Environment checks that use the application context from AlContext: connectivity, installed
 * packages, activity state and intent resolution; AlContext.init must have run first.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AlChecker {

    /**
     * App also uses this package name to read the vending app's version.
     */
    public static final String VENDING_PACKAGE = "com.ssbq.vending";

    public static boolean isNetworkValid() {
        ConnectivityManager manager = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service and having no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra package details; only NameNotFoundException is taken to
            // mean the package is not installed.
            AlContext.appContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * An activity takes the intent.
     */
    public static boolean isIntentSupported(Intent intent) {
        // resolveActivity returns null when no activity matches; intent must be non-null.
        return intent.resolveActivity(AlContext.appContext().getPackageManager()) != null;
    }

    public static boolean isWechatInstalled() {
        return isPackageInstalled("com.tencent.mm");
    }

    public static boolean isVendingAppInstalled() {
        return isPackageInstalled(VENDING_PACKAGE);
    }
}
