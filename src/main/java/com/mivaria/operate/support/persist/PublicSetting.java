package com.mivaria.operate.support.persist;

import android.content.pm.ApplicationInfo;

import com.mivaria.operate.support.App;

/**
 * Switches the game sets in its manifest meta-data.
 */
public class PublicSetting {

    public static int get(String key, int defValue) {
        ApplicationInfo info = App.applicationInfo();
        return info == null || info.metaData == null ? defValue : info.metaData.getInt(key, defValue);
    }
}
