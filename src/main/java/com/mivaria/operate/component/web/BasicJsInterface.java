package com.mivaria.operate.component.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.extension.platform.PlatformPay;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The page's basic bridge (basicNativeApi): the page registers handlers for named events, which
 * the SDK then calls; it can close itself and open another page.
 */
public abstract class BasicJsInterface {

    public final Activity activity;
    public final AlWebView webView;
    public final Map<String, String> events = new ConcurrentHashMap<>();
    public final PlatformPay platformPay = new PlatformPay();

    public BasicJsInterface(Activity activity, AlWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void registerEvent(String event, String handler) {
        events.put(event, handler);
    }

    @JavascriptInterface
    public abstract void dismiss();

    /**
     * Opens another general page with the page's options (GeneralHtmlFragment.show).
     */
    @JavascriptInterface
    public void openPage(String params) {
        try {
            JSONObject json = new JSONObject(params);
            activity.runOnUiThread(() -> GeneralHtmlFragment.show(activity, json));
        } catch (JSONException e) {
            AlLog.e(e, "[FAB] bad page params: %s", params);
        }
    }

    /**
     * Pays an order of the page; the results go to the page's functions.
     */
    @JavascriptInterface
    public void pay(String data, String jsMethod, String jsProgressMethod) {
        activity.runOnUiThread(() -> platformPay.pay(activity, data, PlatformPay.createListener(webView, jsMethod, jsProgressMethod)));
    }

    public boolean isEventRegistered(String event) {
        return events.containsKey(event);
    }

    /**
     * Calls the page's handler of the event; false when it has none.
     */
    public boolean handleEvent(String event, String... args) {
        String handler = events.get(event);
        if (handler == null) {
            return false;
        }
        webView.invokeJsMethod(handler, args);
        return true;
    }

    public void onKeyboardChanged(boolean show, int keyboardHeight) {
        try {
            handleEvent("e_keyboard_changed", new JSONObject().put("show", show).put("height", keyboardHeight).toString());
        } catch (JSONException ignored) {
        }
    }
}
