/*
 * Helpers for channel integrations: padding a price string to two decimals, converting a price to
 * an integer in hundredths, and reading one meta-data value from the application's or the current
 * Activity's manifest entry as a string. Both meta-data readers accept only integer or string
 * values; any other type, a missing key or an empty value yields the caller's default.
 */
package com.norsadex.gamesdk.core.channel;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;

/**
 * 渠道接入通用工具类
 */
public class NorsaDexPlatformUtils {
    public static String formatPrice(String price) {
        // Pads by text only and never rounds or checks the digits: "3" → "3.00", "2." → "2.00",
        // "1.5" → "1.50", "1.234" stays "1.234"; null or empty gives "0.00".
        if (price == null || price.isEmpty()) {
            return "0.00";
        }

        // 检查是否包含小数点
        int dotIndex = price.indexOf('.');
        if (dotIndex == -1) {
            // 整数，补充小数点和两个零
            return price + ".00";
        }

        // 获取小数部分的位数
        int decimalPlaces = price.length() - dotIndex - 1;

        if (decimalPlaces == 0) {
            // 小数点后没有数字，补充两个零
            return price + "00";
        } else if (decimalPlaces == 1) {
            // 小数点后有一个数字，补零
            return price + "0";
        } else {
            // 小数点后已经有两个或更多数字，返回原始值
            return price;
        }
    }

    public static int getFenPrice(String productPrice) {
        // BigDecimal keeps the multiplication exact, so "6.99" × 100 is exactly 699.00; intValue
        // then drops any fraction, so "0.015" → 1.5 → 1. A non-numeric string makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal price = new BigDecimal(productPrice);
        BigDecimal fenPrice = price.multiply(new BigDecimal("100"));
        return fenPrice.intValue();
    }

    public static String getAppMetaValue(Application application, String key, String defaultValue) {
        try {
            ApplicationInfo appInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                Object value = bundle.get(key);
                // 渠道ID可能为int,也可能为string,因此需要判断,都转换成string
                String str;
                // Values of other types, such as a float or boolean meta-data entry, fall to null
                // and therefore to the default.
                if (value instanceof Integer) {
                    str = String.valueOf(value);
                } else if (value instanceof String) {
                    str = (String) value;
                } else {
                    str = null;
                }
                if (TextUtils.isEmpty(str)) {
                    return defaultValue;
                }
                return str;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 忽略错误
        }
        // Reached when the package lookup fails or the key is absent from the meta-data.
        return defaultValue;
    }

    public static String getActivityMetaValue(Activity activity, String key, String defaultValue) {
        try {
            // Reads the meta-data of the calling Activity's own manifest entry rather than the
            // application's; the conversion rules match getAppMetaValue.
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = activityInfo.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                Object value = bundle.get(key);
                String str;
                if (value instanceof Integer) {
                    str = String.valueOf(value);
                } else if (value instanceof String) {
                    str = (String) value;
                } else {
                    str = null;
                }
                if (TextUtils.isEmpty(str)) {
                    return defaultValue;
                }
                return str;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getSplashActivityName", e.getMessage(), e);
        }
        return defaultValue;
    }
}
