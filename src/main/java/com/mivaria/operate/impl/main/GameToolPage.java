package com.mivaria.operate.impl.main;

import android.app.Activity;
import android.view.ViewGroup;

import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.component.FloatWindowManager;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game-tool page over the game: the tool's page in a web view, with the tool's bridge; the
 * tool's answers run on it as page calls.
 */
public class GameToolPage {

    static GameToolPage showing;

    public final AlWebView webView;

    GameToolPage(Activity activity) {
        webView = new AlWebView(activity);
        IOperateNative bridge = (IOperateNative) DLLImplApk.singleton().invoke("newImplNative", activity);
        webView.addJsInterface(bridge, bridge.name());
        webView.loadUrl(ImplOpeProvider.instance().config().pageUrl);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(webView);
    }

    public static GameToolPage current() {
        return showing;
    }

    /**
     * Opens the page on the activity, or closes it when it shows.
     */
    public static void toggle(Activity activity) {
        if (showing != null) {
            close();
        } else {
            showing = new GameToolPage(activity);
        }
    }

    public static void close() {
        if (showing != null) {
            FloatWindowManager.removeView(showing.webView);
        }
        showing = null;
    }

    /**
     * Runs {"methodName": ..., "args": [...]} on the page.
     */
    public static void run(JSONObject call) {
        if (showing == null) {
            return;
        }
        JSONArray args = call.optJSONArray("args");
        String[] values = new String[args == null ? 0 : args.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(args.opt(i));
        }
        showing.webView.invokeJsMethod(call.optString("methodName"), values);
    }
}
