package com.mivaria.operate.impl.support;

import android.os.Build;

/**
 * The device as the game tool sees it.
 */
public class DLLDevice {

    /**
     * Where the vending app's multi-app cannot run: an emulator.
     */
    public static boolean isRestrictedDevice() {
        return a().b;
    }

    public static EmulatorInfo a() {
        EmulatorInfo info = new EmulatorInfo();
        info.a = Build.SUPPORTED_64_BIT_ABIS.length > 0;
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase();
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase();
        info.b = fingerprint.startsWith("generic") || fingerprint.contains("emulator") || hardware.contains("goldfish")
                || hardware.contains("ranchu") || hardware.contains("vbox") || String.valueOf(Build.MODEL).contains("Emulator");
        info.d = Build.BRAND;
        info.e = Build.MANUFACTURER + " " + Build.MODEL;
        return info;
    }
}
