package com.mivaria.operate.support;

import android.content.pm.ApplicationInfo;

public class App {

    public static ApplicationInfo applicationInfo() {
        return AlContext.appContext() == null ? null : AlContext.appContext().getApplicationInfo();
    }
}
