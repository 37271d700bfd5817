package com.mivaria.operate.support;

import android.os.Build;

public class Device {

    /**
     * HarmonyOS NEXT, where apps cannot see whether WeChat is there.
     */
    public static boolean isOhNext() {
        String baseOs = Build.VERSION.BASE_OS;
        return baseOs != null && baseOs.toLowerCase().contains("harmony");
    }
}
