/*
 * Exposes three annotated methods to page JavaScript. Each call, with its arguments captured, is
 * reposted onto a Handler bound to the main looper, where CISWebView.Instance handles it.
 */
package com.gallaria.webview;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The page's "CIS" object. The page calls it on the web view's own thread, so each call is handed
 * to the main thread before it reaches CISWebView.
 */
public class WebAppInterface {
    private final Handler m_handler;

    public WebAppInterface(Context context) {
        // Bound to the context's main looper, so each posted call runs after the JavaScript call
        // has already returned.
        m_handler = new Handler(context.getMainLooper());
    }

    @JavascriptInterface
    public void SendJSCallback(final String res) {
        m_handler.post(() -> CISWebView.Instance.SendJSCallback(res));
    }

    @JavascriptInterface
    public void SetStatusBtnPos(final int x, final int y, final int width, final int height) {
        m_handler.post(() -> CISWebView.Instance.SetStatusBtnPos(x, y, width, height));
    }

    @JavascriptInterface
    public void OnWebQuit(final boolean isHttpsError) {
        m_handler.post(() -> CISWebView.Instance.OnWebQuit(isHttpsError));
    }
}
