package com.mivaria.operate.coupon.couppop;

import android.app.Activity;
import android.app.AlertDialog;

import com.mivaria.operate.support.Res;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupons the user-center page hands the SDK, shown in a popup on request.
 */
public class CouponFloat {

    private static final CouponFloat INSTANCE = new CouponFloat();

    public final List<JSONObject> coupons = new ArrayList<>();

    public static CouponFloat getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the page's coupon ({"id", "name", ...}); a coupon with the same id replaces it.
     */
    public synchronized void addCoupon(Activity activity, JSONObject coupon) {
        if (coupon == null) {
            return;
        }
        coupons.removeIf(kept -> kept.optString("id").equals(coupon.optString("id")));
        coupons.add(coupon);
    }

    public void openCouponPopup(Activity activity, JSONObject args) {
        String[] names;
        synchronized (this) {
            names = new String[coupons.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = coupons.get(i).optString("name");
            }
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(Res.getString(Res.string("thee_ope_coupon_title")))
                .setItems(names, null)
                .setPositiveButton(Res.getString(Res.string("thee_action_close")), null)
                .show());
    }
}
