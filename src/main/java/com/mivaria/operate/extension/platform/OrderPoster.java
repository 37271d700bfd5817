/*
 * Posts a page's order through the recharge's inherited order post, passing a new empty HashMap as
 * the extra argument, and reports the backend's JSON answer to the listener.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.support.AlListener;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The recharge's order post, for a page's order.
 */
class OrderPoster extends com.mivaria.operate.recharge.order.OrderPoster {

    public void post(Activity activity, PlatformOrder order, AlListener<JSONObject> listener) {
        post(activity, order, new HashMap<>(), listener);
    }
}
