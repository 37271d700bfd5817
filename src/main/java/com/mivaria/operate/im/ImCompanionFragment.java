/*
 * Shows the chat web page full screen in portrait on the SDK's activity and wires it to the IM:
 * the chat bridge, keyboard changes and pushed messages. A static field holds the open instance,
 * so toggle either dismisses it or starts a new one. onViewCreated records the instance and
 * attaches the chat. onActivityFinish clears the record, undoes the attachment and then tells the
 * static rotate-back listener.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.Method;

import java.util.Collections;

/**
 * The chat in portrait, beside a landscape game: the chat page on the SDK's screen. Toggling
 * opens it, or closes it when it shows; closing tells the rotate-back listener.
 */
public class ImCompanionFragment extends HtmlFullScreenFragment {

    public interface RotateBackListener {
        void onRotateBack();
    }

    public static RotateBackListener rotateBackListener;
    /**
     * Set when the view is created and cleared when the activity finishes; toggle reads it to
     * choose between closing and opening.
     */
    static ImCompanionFragment showing;

    Runnable detach;

    public static void toggle(Activity activity, String tag) {
        if (showing != null) {
            showing.dismiss();
            return;
        }
        // The IM config's chat url gets one extra parameter, tag, set to the caller's tag.
        String url = Method.joinParams(OperateProvider.getInstance().config().im.chatUrl, Collections.singletonMap("tag", tag));
        HtmlFragment.Creator().clazz(ImCompanionFragment.class).url(url)
                .orientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).start(activity, OperateActivity.class);
    }

    /**
     * Makes a web view a chat page: the chat bridge, the window's keyboard and new messages go to
     * it. Returns what undoes that.
     */
    public static Runnable attachChat(Activity activity, AlWebView webView) {
        ChatJsInterface chat = new ChatJsInterface(webView);
        webView.addJsInterface(chat, ChatJsInterface.JS_BRIDGE_NAME);
        KeyboardMonitor keyboard = new KeyboardMonitor(activity.getWindow(), false);
        keyboard.setOnKeyboardChangedListener(chat);
        // Each pushed message's content goes to the page, in the list's order.
        OnMessageReceiverListener messages = list -> {
            for (com.mivaria.operate.im.port.api.PushResult message : list) {
                chat.notifyMessage(message.content);
            }
        };
        InstantMessage im = OperateProvider.getInstance().instantMessage();
        im.addMessageListener(messages);
        // The returned runnable releases the keyboard monitor and removes the message listener; it
        // does not remove the JS interface from the web view.
        return () -> {
            keyboard.release();
            im.removeMessageListener(messages);
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showing = this;
        detach = attachChat(getActivity(), webView);
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        showing = null;
        // detach is null when the view was never created, and then there is nothing to undo.
        if (detach != null) {
            detach.run();
        }
        if (rotateBackListener != null) {
            rotateBackListener.onRotateBack();
        }
    }
}
