/*
 * Reads the device's build fields into an EmulatorInfo that is built anew on each call. The
 * restricted-device check is just its emulator flag.
 */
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
        return emulatorInfo().isEmulator;
    }

    public static EmulatorInfo emulatorInfo() {
        EmulatorInfo info = new EmulatorInfo();
        info.isArch64 = Build.SUPPORTED_64_BIT_ABIS.length > 0;
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase();
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase();
        // Guesses from text markers in the fingerprint, hardware and model. String.valueOf turns a
        // null build field into "null", so none of these checks throws.
        info.isEmulator = fingerprint.startsWith("generic") || fingerprint.contains("emulator") || hardware.contains("goldfish")
                || hardware.contains("ranchu") || hardware.contains("vbox") || String.valueOf(Build.MODEL).contains("Emulator");
        info.brand = Build.BRAND;
        info.displayName = Build.MANUFACTURER + " " + Build.MODEL;
        return info;
    }
}
