/*
 * Shared WebView client for the activity and the dialog: it keeps link navigation inside the same
 * view and logs load errors. On every navigation and finished page it pushes two globals into the
 * page: window.CISContextJSON, looked up by the URL's host and path, and window.CISStatusBtnPos.
 * Both values come from CISWebView.Instance, which must be set before any page loads.
 */
package com.gallaria.webview;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallaria.cisframework.CISApplication;

public class CISWebViewClient extends WebViewClient
{
    /**
     * Loading into the same view and returning true keeps links in this WebView instead of handing
     * them to another app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs again once loading finishes, since values written during shouldOverrideUrlLoading
        // belong to the document being left and the new document needs them.
        String cisJsData = setCISJson(view, Uri.parse(url));
        CISApplication.LogD("CISWebView", "onPageFinished url:" + url + " cisJsData:" + cisJsData);
        SetStatusBtnPos(view);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CISApplication.LogD("CISWebView", "onReceivedError url:" + request.getUrl() + " error:" + error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CISApplication.LogD("CISWebView", "onReceivedHttpError url:" + request.getUrl() + " error:" + response);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String cisJsData = setCISJson(view, request.getUrl());
            CISApplication.LogD("CISWebView", "shouldOverrideUrlLoading url:" + request.getUrl() + " cisJsData:" + cisJsData);
        }
        SetStatusBtnPos(view);
        // super returns false, so the WebView goes on to load the request itself.
        return super.shouldOverrideUrlLoading(view, request);
    }

    private String setCISJson(WebView view, Uri uri) {
        String cisContext = CISWebView.Instance.GetCISContentJson(uri.getHost() + uri.getPath());
        if (cisContext != null && !cisContext.isEmpty()) {
            // escape backslashes first so the JSON survives the JS string literal intact
            cisContext = cisContext.replace("\\", "\\\\").replace("'", "\\'");
            String js = "window.CISContextJSON='" + cisContext + "'";
            view.evaluateJavascript(js, null);
            return cisContext;
        }
        // A null or empty lookup injects nothing and returns "" only for the log line.
        return "";
    }

    private void SetStatusBtnPos(WebView view) {
        // The value is placed inside a single-quoted JS string, so the page reads it as a string.
        String js = "window.CISStatusBtnPos='" + CISWebView.Instance.GetStatusBtnPos() + "'";
        view.evaluateJavascript(js, null);
    }
}
