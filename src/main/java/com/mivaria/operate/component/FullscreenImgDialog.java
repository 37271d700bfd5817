package com.mivaria.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import java.net.URL;

/**
 * An image of a page shown over the whole screen; a tap closes it. A relative image path is read
 * against the page's url.
 */
public class FullscreenImgDialog extends Dialog {

    public final String imageUrl;

    public FullscreenImgDialog(Activity activity, String pageUrl, String image) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        imageUrl = resolve(pageUrl, image);
        WebView view = new WebView(activity);
        view.loadUrl(imageUrl);
        view.setOnClickListener(v -> dismiss());
        setContentView(view);
    }

    static String resolve(String pageUrl, String image) {
        try {
            return new URL(new URL(pageUrl), image).toString();
        } catch (Exception e) {
            return image;
        }
    }
}
