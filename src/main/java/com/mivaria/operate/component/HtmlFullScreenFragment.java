package com.mivaria.operate.component;

import android.os.Bundle;
import android.view.WindowManager;

import com.mivaria.operate.support.app.HtmlFragment;

/**
 * A web page that covers the whole screen when it says it is full screen.
 */
public abstract class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullScreen() && getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
