/*
 * Builds a vertical box holding a message and a button, and adds it straight into the activity's
 * content frame. show uses the game activity the provider holds, and returns null when there is
 * none. setText changes the message; close removes the box through FloatWindowManager.
 */
package com.mivaria.operate.impl.support;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.component.FloatWindowManager;
import com.mivaria.operate.dll.DLLImplApk;

/**
 * A message window of the game tool over the game's activity: a text and a button.
 */
public class GameWindow {

    public final View view;
    final TextView text;

    public GameWindow(Activity activity, int messageRes, int buttonRes, boolean blocking, View.OnClickListener onButton) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // A blocking window is darker, takes clicks so touches do not fall through to the game
        // beneath, and fills the full height. A non-blocking one wraps its content.
        box.setBackgroundColor(blocking ? 0xEE000000 : 0xCC263238);
        box.setClickable(blocking);
        text = new TextView(activity);
        text.setText(messageRes);
        text.setTextColor(Color.WHITE);
        box.addView(text);
        Button button = new Button(activity);
        button.setText(buttonRes);
        button.setOnClickListener(onButton);
        box.addView(button);
        view = box;
        // Width is always the parent's full width and gravity puts the box at the bottom; only the
        // height depends on blocking.
        int height = blocking ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(box,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
    }

    /**
     * On the game's activity, when there is one.
     */
    public static GameWindow show(int messageRes, int buttonRes, boolean blocking, View.OnClickListener onButton) {
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        return activity == null ? null : new GameWindow(activity, messageRes, buttonRes, blocking, onButton);
    }

    public void setText(String message) {
        text.setText(message);
    }

    public void close() {
        FloatWindowManager.removeView(view);
    }
}
