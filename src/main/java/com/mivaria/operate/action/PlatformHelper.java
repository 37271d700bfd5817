package com.mivaria.operate.action;

import com.mivaria.operate.support.AlChecker;

public class PlatformHelper {

    /**
     * The vending app's package when it is installed, else null.
     */
    public static String vendingPackageName() {
        return AlChecker.isVendingAppInstalled() ? AlChecker.VENDING_PACKAGE : null;
    }
}
