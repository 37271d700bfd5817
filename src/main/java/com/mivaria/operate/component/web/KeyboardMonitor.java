/*
 * Watches a window's layout to tell when the soft keyboard shows or hides. Construction hooks the
 * monitor onto the decor view's global layouts. Each layout measures how much of the root view
 * lies below the visible frame. Only changes are passed to the listener, and release unhooks it.
 */
package com.mivaria.operate.component.web;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Watches a window for the soft keyboard: shown when the visible frame loses more than a quarter
 * of the screen's height, which is then the keyboard's height.
 */
public class KeyboardMonitor implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnChangedListener {
        void onKeyboardChanged(boolean visible, int height);
    }

    private final View decorView;
    private final boolean forcePortrait;
    public OnChangedListener listener;
    private boolean shown;

    public KeyboardMonitor(Window window, boolean forcePortrait) {
        this.decorView = window.getDecorView();
        this.forcePortrait = forcePortrait;
        // The listener is registered here, so each instance is called on every layout until
        // release removes it.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setOnKeyboardChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = decorView.getRootView().getHeight();
        // With forcePortrait the threshold comes from the longer side, so a landscape root of
        // 1080×2000 gives 2000 / 4 = 500 rather than 270.
        if (forcePortrait) {
            screenHeight = Math.max(screenHeight, decorView.getRootView().getWidth());
        }
        // Example: a root 2000 high with the visible frame ending at 1200 gives 800, which is
        // above 500, so the keyboard counts as shown with height 800.
        int height = decorView.getRootView().getHeight() - visible.bottom;
        boolean show = height > screenHeight / 4;
        // The state only advances while a listener is set, and each transition is reported once; a
        // hidden keyboard reports height 0.
        if (show != shown && listener != null) {
            shown = show;
            listener.onKeyboardChanged(show, show ? height : 0);
        }
    }

    public void release() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
    }
}
