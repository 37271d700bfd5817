/*
 * Builds a frame that fills itself with a WebView, with JavaScript and DOM storage on. It reports
 * load errors of the top page through a listener and mirrors loading progress on an optional bar.
 * errorListener and progressBar are plain public fields read when each callback fires, so they may
 * be set after construction. Page functions are called by building a script text and evaluating it
 * through the main handler, while the remaining methods pass straight through to the inner
 * WebView.
 */
package com.mivaria.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * The SDK's web view: a frame holding the native WebView (thee_native_webview), with JavaScript
 * bridges and calls into the page.
 */
public class AlWebView extends FrameLayout {

    public interface OnErrorListener {
        void onUrlError(String url, String description);
    }

    public final WebView webView;
    public OnErrorListener errorListener;
    /** Shows the page's loading progress, and hides when it has loaded. */
    public ProgressBar progressBar;

    public AlWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(Res.id("thee_native_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main frame reach the listener, so a failing image or script
                // inside the page is ignored.
                if (request.isForMainFrame() && errorListener != null) {
                    errorListener.onUrlError(request.getUrl().toString(), String.valueOf(error.getDescription()));
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // At 100 the bar is hidden, and any lower value, as when a new page starts,
                    // shows it again.
                    progressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object bridge, String name) {
        webView.addJavascriptInterface(bridge, name);
    }

    /**
     * Calls a function of the page with text arguments, on the main thread.
     */
    public void invokeJsMethod(String method, String... args) {
        StringBuilder script = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            // JSONObject.quote turns each argument into a quoted, escaped JS string, so method
            // show with args a and b"c gives show("a","b\"c").
            script.append(i == 0 ? "" : ",").append(JSONObject.quote(args[i]));
        }
        String js = script.append(')').toString();
        AlLog.v("[WEB] invoke js: %s", js);
        // evaluateJavascript has to run on the WebView's thread, so the call is always posted and
        // runs later even when invoked from the main thread. The result callback is null, so
        // anything the page function returns is dropped.
        AlContext.mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public String getUrl() {
        return webView.getUrl();
    }
}
