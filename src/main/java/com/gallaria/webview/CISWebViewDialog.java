/*
 * Shows web pages in a Dialog instead of an activity, using the same client, user-agent token and
 * "CIS" JavaScript bridge; the caller supplies the chrome client. openURL loads a page and shows
 * the dialog, while Show and Hide only toggle visibility. Because Hide uses hide() rather than
 * dismiss, the WebView and its history stay alive between showings, and the bridge is removed on
 * hide and added back on show. setFrame applies the Custom style's position and size, as the
 * activity does.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SupplyProtocol;

/**
 * CISWebViewDialog provides a dialog to show web page. Currently only the Custom style
 * changes the frame, which supplies the width, height and left-top position of the window.
 */
public class CISWebViewDialog extends Dialog
{
    private WebView m_webview;

    public CISWebViewDialog(Activity activity, CISWebChromeClient webChromeClient) {
        // Uses the same theme resource as the activity.
        super(activity, R.style.CISWebViewActivity);

        setContentView(R.layout.ciswebview);
        m_webview = findViewById(R.id.ciswebview_dialog);
        m_webview.getSettings().setJavaScriptEnabled(true);
        String webViewInfo = m_webview.getSettings().getUserAgentString();
        m_webview.getSettings().setUserAgentString(webViewInfo + " Coconut");

        // The bridge is set up at construction, so a page loaded before the first Show can already
        // call window.CIS.
        m_webview.addJavascriptInterface(new WebAppInterface(getContext()), "CIS");
        m_webview.setWebViewClient(new CISWebViewClient());
        m_webview.setWebChromeClient(webChromeClient);
    }

    public void setFrame(SupplyProtocol.WebViewFrameConfig config) {
        CISApplication.LogD("CISWebView", "-> setFrame: " + config);
        // The first log records every call, including null or non-Custom configs, which leave the
        // window unchanged.
        if (config != null && config.style == SupplyProtocol.WebViewStyle.Custom){
            CISApplication.LogD("CISWebView", "setFrame: " + config);
            Window wd = getWindow();
            wd.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams lp = wd.getAttributes();
            lp.x = (int)config.x;
            lp.y = (int)config.y;
            wd.setAttributes(lp);
            wd.setLayout((int)config.width, (int)config.height);
        }
    }

    public void openURL(String url) {
        CISApplication.LogD("CISWebView", "openURL:" + url);
        // Hide removes the page's "CIS" interface, so a reopened dialog adds it again, as Show does.
        m_webview.addJavascriptInterface(new WebAppInterface(getContext()), "CIS");
        m_webview.loadUrl(url);
        show();
    }

    @Override
    public void onBackPressed() {
        if (m_webview == null) {
            return;
        }
        if (m_webview.canGoBack()) {
            m_webview.goBack();
        } else {
            // Same back rule as the activity: only an exact "True" for "KeepOpen" keeps the dialog
            // open on the first page.
            boolean keepOpen = false;
            if (CISWebView.s_config.containsKey("KeepOpen")) {
                String keepOpenValue = CISWebView.s_config.get("KeepOpen");
                keepOpen = keepOpenValue.equals("True");
            }
            if (!keepOpen) {
                Hide();
            }
        }
    }

    public void Show() {
        // Adds the bridge back after Hide removed it, and shows again the page and history kept
        // from before.
        m_webview.addJavascriptInterface(new WebAppInterface(getContext()), "CIS");
        show();
    }

    public void Hide() {
        // hide() only makes the dialog invisible; with "CIS" removed, the page cannot reach
        // WebAppInterface until Show or openURL adds it again.
        m_webview.removeJavascriptInterface("CIS");
        hide();
    }
}
