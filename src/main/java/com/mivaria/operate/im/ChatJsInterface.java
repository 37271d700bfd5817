/*
 * Exposes native chat features to JavaScript running in an AlWebView and calls back into page
 * functions by name. Pages call methods such as uploadFile or openPhotoAlbum and pass the names of
 * their own callback functions, which are later invoked with the result. registerEvent stores a
 * handler name per event in a static map that all instances share. notifyRotateBack, notifyMessage
 * and onKeyboardChanged look up that map to push native events into the page. An event reaches the
 * page only after the page has registered a handler for it.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.component.web.MediaChooser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatJsInterface implements KeyboardMonitor.OnChangedListener {

    public static final String JS_BRIDGE_NAME = "ssbq_chat";

    /**
     * Keys are event names such as the three constants below and values are JavaScript function
     * names; registering the same event again replaces the earlier handler.
     */
    public static final Map<String, String> eventHandlers = new HashMap<>();

    public static final String KEYBOARD_EVENT = "chat_keyboard_event";
    public static final String ROTATE_EVENT = "chat_rotate_event";

    public static final String MSG_EVENT = "chat_msg_event";

    public final AlWebView webView;

    public ChatJsInterface(AlWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void toggleRotate(String tag) {
        // JavascriptInterface methods are called off the UI thread, so the fragment toggle is
        // posted to the activity; if no activity is current the call does nothing.
        final Activity activity = OperateProvider.getInstance().currentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                ImCompanionFragment.toggle(activity, tag);

                // The static listener is reassigned on every toggle, so rotating back reaches this
                // instance's notifyRotateBack.
                ImCompanionFragment.rotateBackListener = () -> notifyRotateBack();
            });
        }
    }


    @JavascriptInterface
    public void uploadFile(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String filePath = object.optString("filePath");
            String localId = object.optString("ext");
            String successFuncName = object.optString("successFuncName");
            String failFuncName = object.optString("failFuncName");

            FileUploader uploader = new FileUploader();
            // The callback picks the success or fail function by the flag and passes info
            // unchanged; if the JSON cannot be parsed, the exception is only printed and neither
            // function is called.
            uploader.upload(filePath, localId, (success, info) -> {
                if (success) {
                    webView.invokeJsMethod(successFuncName, info);
                } else {
                    webView.invokeJsMethod(failFuncName, info);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openPhotoAlbum(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // photoMaxNum defaults to 1 when absent and becomes the chooser's maximum selection
            // count.
            int maxNum = object.optInt("photoMaxNum", 1);
            String successFuncName = object.optString("successFuncName");

            // open MediaChooser
            AbsActivity.Launcher(OperateProvider.getInstance().currentActivity(), OperateActivity.class)
                    .fragment(MediaChooser.class)
                    .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", maxNum)
                    .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                    .start();

            // The chosen listener is a static field, so a later openPhotoAlbum call replaces it;
            // chosen paths reach the page only when successFuncName is non-empty.
            MediaChooser.chosenListener = paths -> {
                if (!TextUtils.isEmpty(successFuncName)) {
                    webView.invokeJsMethod(successFuncName, paths);
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void registerEvent(String event, String handler) {
        AlLog.v("[IMM] ======>>>>>> register event and handler: %s, %s", event, handler);
        // The map is static, so a registration made through one bridge instance is also seen by
        // every other instance.
        eventHandlers.put(event, handler);
    }

    public void notifyRotateBack() {
        String handler = eventHandlers.get(ROTATE_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' back from portrait", ROTATE_EVENT, handler);
        // A handler that is unregistered or empty means the event is dropped without calling the
        // page.
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler);
        }
    }

    public void notifyMessage(String message) {
        String handler = eventHandlers.get(MSG_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive message: %s", MSG_EVENT, handler, message);
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler, message);
        }
    }

    @Override
    public void onKeyboardChanged(boolean visible, int height) {
        String handler = eventHandlers.get(KEYBOARD_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive keyboard changed: %s, %s", KEYBOARD_EVENT, handler, visible, height);
        // Only a missing handler is skipped here; the page receives a JSON string such as
        // {"keyboardVisible":true,"keyboardHeight":840}.
        if (handler != null) {
            JSONStringer out = new JSONStringer();
            try {
                out.object().key("keyboardVisible").value(visible).key("keyboardHeight").value(height).endObject();

                webView.invokeJsMethod(handler, out.toString());
            } catch (JSONException ignored) {

            }
        }
    }
}
