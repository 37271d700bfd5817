/*
 * Shows the user-center page over the game's activity. It uses the config's url, the page bridge
 * and the chat attachment, with a tagged placeholder above the web view until the page hides it.
 * There is one shown page at a time. Opening again on the same activity does nothing, and opening
 * on another activity first closes the provider's handler. The static close acts on the provider's
 * handler rather than on the instance it is called on.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivaria.operate.im.ImCompanionFragment;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.Method;

import java.util.Collections;

/**
 * The user-center page over the game: the server config's page in a web view with its bridge and
 * the chat's, under a placeholder until the page has loaded.
 */
public class UserCenterNewHandler {

    public static final String JS_BRIDGE_NAME = "userCenterNativeApi";

    /**
     * Non-null exactly while the page is attached; isOpen and close go by it.
     */
    FrameLayout window;
    public AlWebView webView;
    String url;
    /**
     * While true, close leaves the page in place.
     */
    boolean dialogShowing;
    Runnable detachChat;

    public void open(Activity activity) {
        if (window != null && window.getContext() == activity) {
            return;
        }
        // Cleared before close so that a stale dialog flag cannot stop the old page from being
        // removed.
        dialogShowing = false;
        close(activity);
        url = OperateProvider.getInstance().config().userCenterUrl;
        window = new FrameLayout(activity);
        webView = new AlWebView(activity);
        window.addView(webView);
        TextView placeholder = new TextView(activity);
        placeholder.setTag("placeholder");
        placeholder.setText(Res.string("thee_ope_loading"));
        placeholder.setBackgroundColor(Color.WHITE);
        placeholder.setTextColor(Color.DKGRAY);
        // Added after the web view, so it draws above it until setPlaceholderVisibility finds it
        // by its tag.
        window.addView(placeholder);
        webView.addJsInterface(new UserCenterJsInterface(activity, webView, window), JS_BRIDGE_NAME);
        // Keeps the chat's detach action, which close runs once the window is removed.
        detachChat = ImCompanionFragment.attachChat(activity, webView);
        webView.loadUrl(url);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(window);
    }

    public boolean isOpen() {
        return window != null;
    }

    public static void close(Activity activity) {
        UserCenterNewHandler handler = OperateProvider.getInstance().getUserCenterHandler();
        // detachChat is always set when window is, since open assigns both together.
        if (handler.window != null && !handler.dialogShowing) {
            ((ViewGroup) handler.window.getParent()).removeView(handler.window);
            handler.window = null;
            handler.detachChat.run();
        }
    }

    public static void setPlaceholderVisibility(View rootView, int visibility) {
        rootView.findViewWithTag("placeholder").setVisibility(visibility);
    }

    public void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    /**
     * Loads the page again, on the part the page names.
     */
    public void updatePage(String page) {
        if (webView != null) {
            // The page name goes into the "page" query parameter of the config url saved at open;
            // nothing happens before the first open.
            webView.loadUrl(Method.joinParams(url, Collections.singletonMap("page", page)));
        }
    }
}
