/*
 * Shows a full-screen web page in OperateActivity and bridges it to native code through a
 * JavaScript object named basicNativeApi. The static show turns a JSON request into builder
 * options. Once the view exists, onViewCreated registers the fragment as a provider observer and
 * wires back-key handling and a keyboard monitor; onActivityFinish undoes the registration and
 * releases the monitor. Any update from the observed provider closes the page.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.main.PublicEvent;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.xbus.XBus;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class GeneralHtmlFragment extends HtmlFullScreenFragment implements Observer {

    public KeyboardMonitor keyboardMonitor;
    public BasicJsInterface jsInterface;

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_component_general_html_fragment");
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();

        // Reports window focus as regained to the provider's focus listener as the page goes away.
        OperateProvider.getInstance().windowFocusListener().onWindowFocusChanged(true);

        if (keyboardMonitor != null) {
            keyboardMonitor.release();
            keyboardMonitor = null;
        }

        // Pairs with the registration in onViewCreated, so provider updates stop reaching a
        // finished fragment.
        OperateProvider.getInstance().unregisterObserver(this);
        XBus.singleton().post(PublicEvent.obtain(3));
    }

    @Override
    public boolean onBackPressed() {
        AlLog.v("[FAB] #### onBackPressed");
        // Order matters: an interception closes the page outright, and only otherwise may the page
        // consume the event through a registered e_back_pressed handler before the default
        // handling runs.
        if (needInterceptBackPressed()) {
            dismiss();
            return true;
        } else if (jsInterface != null && jsInterface.handleEvent("e_back_pressed")) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideNavigationIfLandscape();
    }

    @Override
    public void onUrlError(String url, String description) {
        super.onUrlError(url, description);
        // Looks up the close button in rootView after the superclass handling and makes it dismiss
        // the fragment.
        rootView.findViewById(Res.id("thee_webview_error_view_close")).setOnClickListener(v -> dismiss());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        OperateProvider.getInstance().registerObserver(this);

        // A back key-down while the native web view has focus goes through onBackPressed, so the
        // same three-step order applies; key-ups and other keys are left to the view.
        webView.findViewById(Res.id("thee_native_webview")).setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                return onBackPressed();
            }
            return false;
        });
        super.onViewCreated(view, savedInstanceState);

        // Assigned before the keyboard monitor is created, so the keyboard callback below finds
        // jsInterface set; a page call to dismiss closes this fragment.
        jsInterface = new BasicJsInterface(getActivity(), webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                AlLog.v("[FAB] #### onBackPressed");
                closeFragment(GeneralHtmlFragment.this);
            }
        };
        webView.addJsInterface(jsInterface, "basicNativeApi");

        // Read once here and captured by the callback, so the choice is fixed for the fragment's
        // view.
        boolean useKeyboard = shouldUseKeyboard();
        AlLog.v("[FAB] GeneralHtmlFragment keyboard monitor useKeyboard: %s", useKeyboard);

        if (getActivity() != null && getActivity().getWindow() != null) {
            boolean forcePortrait = isForcePortrait();
            keyboardMonitor = new KeyboardMonitor(getActivity().getWindow(), forcePortrait);
            AlLog.v("[FAB] GeneralHtmlFragment keyboard monitor id: %s, forcePortrait: %s", keyboardMonitor.hashCode(), forcePortrait);

            // With useKeyboard, the native side shifts the web view by the keyboard height.
            // Otherwise the change goes to the page only when it registered e_keyboard_changed,
            // and is dropped if not.
            keyboardMonitor.setOnKeyboardChangedListener((show, keyboardHeight) -> {
                boolean handleCloseEvent = jsInterface.isEventRegistered("e_keyboard_changed");
                AlLog.v("[FAB] ## GeneralHtmlFragment use keyboard: %s, %s, %s", show, keyboardHeight, handleCloseEvent);

                if (useKeyboard) {
                    setWebViewBottomMargin(show, keyboardHeight);
                } else if (handleCloseEvent) {
                    jsInterface.onKeyboardChanged(show, keyboardHeight);
                }
            });
        }
        // Re-applied on every global layout pass, so the navigation bar stays hidden in landscape
        // after layout changes.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideNavigationIfLandscape());
    }

    /**
     * True when the launch arguments ask for portrait or sensor portrait. A missing key reads as
     * -1, and any other value, an explicit landscape included, falls back to the global options.
     */
    public boolean isForcePortrait() {
        Bundle extras = getArguments();
        if (extras != null) {
            int orientation = extras.getInt("AbsActivity.KEY_SCREEN_ORIENTATION", -1);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                AlLog.v("[FAB] GeneralHtmlFragment activity orientation: %s", orientation);
                return true;
            }
        }
        return TheeOperate.getOptions().isPortrait();
    }

    /**
     * False when there are no arguments or the key is absent.
     */
    public boolean shouldUseKeyboard() {
        Bundle extras = getArguments();
        if (extras != null) {
            boolean need = extras.getBoolean("HtmlFragment.KEY_USE_KEYBOARD", false);
            AlLog.v("[FAB] GeneralHtmlFragment use keyboard: %s", need);
            return need;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        dismiss();
    }

    private void hideNavigationIfLandscape() {
        TheeOptions options = TheeOperate.getOptions();
        if (options != null && !options.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getActivity());
        }
    }

    public static void closeFragment(GeneralHtmlFragment fragment) {
        fragment.dismiss();
    }

    /**
     * The container's layout params must be LinearLayout params, as the cast requires. For
     * example, show=true with keyboardHeight 600 sets a bottom margin of 600, a hide event
     * restores 0, and nothing happens if the container is not found.
     */
    public final void setWebViewBottomMargin(boolean show, int keyboardHeight) {
        int id = Res.id("thee_webview_parent");
        View webViewContainer = findView(id);
        if (webViewContainer != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webViewContainer.getLayoutParams();
            layoutParams.bottomMargin = show ? keyboardHeight : 0;
            webViewContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Maps the request's string options onto the numeric codes the builder takes. For example,
     * {"navigation":"inside","progress":"circle"} gives navigation 1 and progress 1. Leaving both
     * out gives 2 and 0, because navigation defaults to "none" and a missing progress reads as an
     * empty string.
     */
    public static void show(Activity activity, JSONObject params) {
        AlLog.v("[FAB] open general html fragment: %s", params);
        String title = params.optString("title", "");
        String url = params.optString("url");

        // 0: landscape, 1: portrait
        int orientation = TheeOperate.getOptions().getOrientation();
        String paramOrientation = params.optString("orientation");
        // An orientation other than landscape or portrait keeps the value from the global options.
        if ("landscape".equals(paramOrientation)) {
            orientation = 0;
        } else if ("portrait".equals(paramOrientation)) {
            orientation = 1;
        }

        // 0: outside, 1: inside, 2: none
        int navigationMode = 2;
        String paramNavigation = params.optString("navigation", "none");
        if ("inside".equals(paramNavigation)) {
            navigationMode = 1;
        } else if ("outside".equals(paramNavigation)) {
            navigationMode = 0;
        }

        // 0: default, 1: circle, 2: none
        int progressType = 0;
        String paramProgress = params.optString("progress");
        if ("circle".equals(paramProgress)) {
            progressType = 1;
        } else if ("none".equals(paramProgress)) {
            progressType = 2;
        }

        // transparent also picks the theme: the translucent style when true, the platform light
        // full-screen theme otherwise.
        boolean transparent = params.optBoolean("transparent");
        int theme;
        if (transparent) {
            theme = Res.style("thee.Operate.Theme.Activity.Translucent");
        } else {
            theme = android.R.style.Theme_Light_NoTitleBar_Fullscreen;
        }

        boolean useTransition = params.optBoolean("useTransition", true);
        boolean useKeyboard = params.optBoolean("useKeyboard", false);
        HtmlFragment.Creator()
                .clazz(GeneralHtmlFragment.class)
                .title(title)
                .url(url)
                .orientation(orientation)
                .navigation(navigationMode)
                .transparent(transparent)
                .theme(theme)
                .useTransition(useTransition)
                .useKeyboard(useKeyboard)
                .progress(progressType)
                .start(activity, OperateActivity.class);
    }
}
