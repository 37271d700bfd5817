/*
 * Package queries through AlContext's application context: this app's package name, the installed
 * vending app's version code and name, and this app's ApplicationInfo. The vending queries return
 * 0 or an empty name when that app is absent.
 */
package com.mivaria.operate.support;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class App {

    public static String packageName() {
        return AlContext.appContext().getPackageName();
    }

    /**
     * 0 when the vending app is not installed.
     */
    public static long vendingAppVersionCode() {
        try {
            // getLongVersionCode needs API 28 or later.
            return AlContext.appContext().getPackageManager().getPackageInfo(AlChecker.VENDING_PACKAGE, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String vendingAppVersionName() {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(AlChecker.VENDING_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing vending app gives an empty name.
            return "";
        }
    }

    public static ApplicationInfo applicationInfo() {
        // Null until AlContext.init has run.
        return AlContext.appContext() == null ? null : AlContext.appContext().getApplicationInfo();
    }
}
