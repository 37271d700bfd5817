/*
 * Web page fragment. Creator collects the url and display options in a bundle and starts an
 * AbsActivity, which hands that bundle back as the fragment's arguments. onCreateView inflates the
 * layout and hooks up the AlWebView. onViewCreated applies transparency, title, navigation bar and
 * progress view before it loads the url, and load errors reveal the error view. Back steps through
 * the page's history before the activity handles it.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A web page of the SDK's screen: it loads the url its creator gives, with the navigation bar
 * (0 outside, 1 inside, 2 none) and loading progress (0 bar, 1 circle, 2 none) it asks for, and
 * shows the error view when the page fails.
 */
public abstract class HtmlFragment extends AbsFragment implements AlWebView.OnErrorListener {

    public static final String KEY_URL = "HtmlFragment.KEY_URL";
    public static final String KEY_TITLE = "HtmlFragment.KEY_TITLE";
    public static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    public static final String KEY_PROGRESS = "HtmlFragment.KEY_PROGRESS";
    public static final String KEY_TRANSPARENT = "HtmlFragment.KEY_TRANSPARENT";
    public static final String KEY_USE_TRANSITION = "HtmlFragment.KEY_USE_TRANSITION";
    public static final String KEY_USE_KEYBOARD = "HtmlFragment.KEY_USE_KEYBOARD";

    public AlWebView webView;
    public View contentView;

    public static Creator Creator() {
        return new Creator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayoutId and sets rootView, which findView needs.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        webView = findView(Res.id("thee_webview"));
        // Load errors from the web view then reach onUrlError.
        webView.errorListener = this;
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments act like empty ones, which leaves every option at its default.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        if (args.getBoolean(KEY_TRANSPARENT)) {
            webView.webView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (getActivity() != null && args.getString(KEY_TITLE) != null) {
            // Sets the activity's title as well as the navigation bar's.
            getActivity().setTitle(args.getString(KEY_TITLE));
        }
        // Defaults to 2 when unset, so no navigation bar shows unless navigation() was called.
        int navigation = args.getInt(KEY_NAVIGATION, 2);
        if (navigation != 2) {
            View bar = findView(Res.id("thee_webview_nav"));
            ((TextView) findView(Res.id("thee_webview_title"))).setText(args.getString(KEY_TITLE));
            // Close dismisses the page, which finishes its activity.
            findView(Res.id("thee_webview_close")).setOnClickListener(v -> dismiss());
            // For inside (1), the bar is taken from its place in the layout and inserted as the
            // second child of thee_webview_parent; outside (0) keeps the layout's position.
            if (navigation == 1) {
                ((ViewGroup) bar.getParent()).removeView(bar);
                ((ViewGroup) findView(Res.id("thee_webview_parent"))).addView(bar, 1);
            }
            bar.setVisibility(View.VISIBLE);
        }
        // Defaults to 0, unlike navigation, so an unset option shows a bar: with no progress()
        // call, thee_webview_progress is picked.
        int progress = args.getInt(KEY_PROGRESS);
        if (progress != 2) {
            webView.progressBar = findView(Res.id(progress == 1 ? "thee_webview_progress_circle" : "thee_webview_progress"));
            webView.progressBar.setVisibility(View.VISIBLE);
        }
        // A Creator without url() passes null here.
        webView.loadUrl(args.getString(KEY_URL));
    }

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_component_general_html_fragment");
    }

    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onUrlError(String url, String description) {
        // Nothing here hides the error view again.
        findView(Res.id("thee_webview_error_view")).setVisibility(View.VISIBLE);
    }

    /**
     * Back closes the page while its error view shows.
     */
    public boolean needInterceptBackPressed() {
        View error = findView(Res.id("thee_webview_error_view"));
        // True only while the error view exists and is visible.
        return error != null && error.getVisibility() == View.VISIBLE;
    }

    /**
     * Back goes back in the page's history first.
     */
    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            // Returning true tells AbsActivity that the back key was handled.
            return true;
        }
        return false;
    }

    public static class Creator {

        private final Bundle args = new Bundle();
        /**
         * Must be set before start; its name becomes AbsActivity's fragment key.
         */
        private Class<? extends Fragment> clazz;

        public Creator clazz(Class<? extends Fragment> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Creator title(String title) {
            args.putString(KEY_TITLE, title);
            return this;
        }

        public Creator url(String url) {
            args.putString(KEY_URL, url);
            return this;
        }

        public Creator orientation(int orientation) {
            // Stored under AbsActivity's keys because all the arguments also become the intent
            // extras that AbsActivity reads.
            args.putInt(AbsActivity.KEY_SCREEN_ORIENTATION, orientation);
            return this;
        }

        public Creator navigation(int navigation) {
            args.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        public Creator transparent(boolean transparent) {
            args.putBoolean(KEY_TRANSPARENT, transparent);
            return this;
        }

        public Creator theme(int theme) {
            args.putInt(AbsActivity.KEY_THEME, theme);
            return this;
        }

        public Creator useTransition(boolean useTransition) {
            // Read by both Launcher.start and AbsActivity.finish to fade the screen in and out.
            args.putBoolean(KEY_USE_TRANSITION, useTransition);
            return this;
        }

        public Creator useKeyboard(boolean useKeyboard) {
            args.putBoolean(KEY_USE_KEYBOARD, useKeyboard);
            return this;
        }

        public Creator progress(int progress) {
            args.putInt(KEY_PROGRESS, progress);
            return this;
        }

        public void start(Activity activity, Class<? extends AbsActivity> activityClass) {
            // The bundle passes through the Launcher into the intent extras and comes back out as
            // the fragment's arguments.
            AbsActivity.Launcher(activity, activityClass).fragment(clazz).args(args).start();
        }
    }
}
