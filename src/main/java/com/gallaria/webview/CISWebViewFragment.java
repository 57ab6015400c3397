/*
 * Owns one WebView, which openURL creates and lays over the activity's content and which show,
 * hide and remove then act on; IsShow tracks whether it should be visible. Pages get JavaScript,
 * DOM storage and a CIS bridge object. Back steps through page history and falls back to hiding
 * when there is nothing to go back to.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SupplyProtocol;

/** A web view placed over the game activity at a frame, or over the whole screen without one. */
public class CISWebViewFragment {
    private final CISWebChromeClient m_chromeClient;
    private Activity m_activity;
    private WebView m_webview;
    /**
     * Set true by openURL and by a show that finds a view; set false by hide and remove even when
     * there is no view.
     */
    public boolean IsShow = false;

    public CISWebViewFragment(CISWebChromeClient chromeClient) {
        m_chromeClient = chromeClient;
    }

    public void openURL(Activity activity, SupplyProtocol.WebViewFrameConfig frame, String url) {
        CISApplication.LogD(CISWebView.TAG, "fragment openURL:" + url);
        m_activity = activity;
        m_webview = new WebView(activity);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setDomStorageEnabled(true);
        // Appends " Coconut" to the default user agent instead of replacing it.
        m_webview.getSettings().setUserAgentString(m_webview.getSettings().getUserAgentString() + " Coconut");
        m_webview.addJavascriptInterface(new WebAppInterface(activity), "CIS");
        m_webview.setWebViewClient(new CISWebViewClient());
        m_webview.setWebChromeClient(m_chromeClient);
        // addContentView stacks the view over the activity's existing content instead of replacing
        // it.
        activity.addContentView(m_webview, LayoutParams(frame));
        m_webview.loadUrl(url);
        IsShow = true;
    }

    /** Shows the web view again, moved to the frame when setFrame is true and a frame is given. */
    public void show(Activity activity, SupplyProtocol.WebViewFrameConfig frame, boolean setFrame) {
        // Before openURL or after remove this does nothing, and IsShow stays as it was.
        if (m_webview == null) {
            return;
        }
        // Without setFrame or a frame, the view keeps its previous layout params.
        if (setFrame && frame != null) {
            m_webview.setLayoutParams(LayoutParams(frame));
        }
        m_webview.setVisibility(View.VISIBLE);
        IsShow = true;
    }

    public void hide(Activity activity) {
        if (m_webview != null) {
            m_webview.setVisibility(View.GONE);
        }
        IsShow = false;
    }

    public void remove(Activity activity) {
        if (m_webview != null) {
            // Detaches the bridge, takes the view out of its parent and destroys it. Clearing the
            // field then turns later show calls into no-ops.
            m_webview.removeJavascriptInterface("CIS");
            ((ViewGroup) m_webview.getParent()).removeView(m_webview);
            m_webview.destroy();
            m_webview = null;
        }
        IsShow = false;
    }

    public void CallJS(String js) {
        m_webview.evaluateJavascript(js, null);
    }

    /** The page goes back; with no page to go back to, the view hides unless KeepOpen is True. */
    public void Back() {
        if (m_webview.canGoBack()) {
            m_webview.goBack();
        } else if (!"True".equals(CISWebView.s_config.get("KeepOpen"))) {
            hide(m_activity);
        }
    }

    /**
     * With no frame the view fills its parent. Otherwise sizes and offsets are cast to int, which
     * drops fractions: x 10.7, y 20, width 300.9, height 200 gives a 300 by 200 view at left 10,
     * top 20.
     */
    private static FrameLayout.LayoutParams LayoutParams(SupplyProtocol.WebViewFrameConfig frame) {
        if (frame == null) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) frame.width, (int) frame.height);
        params.leftMargin = (int) frame.x;
        params.topMargin = (int) frame.y;
        return params;
    }
}
