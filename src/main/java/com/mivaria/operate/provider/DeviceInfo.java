/*
 * Hands out the device's identifiers: vid and channel id read from the shared vending ids map, the
 * OAID that OperateProvider.init fills in later, and Android's secure-settings id.
 */
package com.mivaria.operate.provider;

import android.provider.Settings;

import com.mivaria.operate.support.AlContext;

/**
 * The device's ids: from the vending ids, the OAID lookup and Android.
 */
public class DeviceInfo {

    /**
     * Empty until the OAID lookup started in init answers; volatile so that a read on another
     * thread sees the callback's write.
     */
    volatile String oaId = "";

    public String getVid() {
        return OperateProvider.getInstance().vendingIds.getIdsMap().get("vid");
    }

    public String getChannelId() {
        return OperateProvider.getInstance().vendingIds.getIdsMap().get("channel_id");
    }

    public String getOaId() {
        return oaId;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(AlContext.appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
