/*
 * Routes the page's file-input requests to the system content picker and carries the picked URI
 * back. onShowFileChooser stores the page's callback and launches a chooser for images on the
 * given activity with FILECHOOSER_RESULTCODE. The activity's result handler later calls
 * uploadFileResult, which answers and clears that stored callback. Console messages from the page
 * are logged.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gallaria.cisframework.CISApplication;

public class CISWebChromeClient extends WebChromeClient {
    private Activity activity;

    public CISWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pending callback from the page, null when no request is open; it is cleared after delivery,
     * so each callback is answered at most once.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    public static final int FILECHOOSER_RESULTCODE = 4932;

    /**
     * A null results array is passed through unchanged, which tells the page that nothing was
     * chosen.
     */
    public void uploadFileResult(Uri[] results) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        CISApplication.LogD("CISWebView", "onConsoleMessage:"+consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onShowFileChooser(
            WebView view, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {

        CISApplication.LogD("CISWebView", "show file chooser");
        mUploadMessage = filePathCallback;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                activity.startActivityForResult(
                        Intent.createChooser(i, "Image Chooser"),
                        FILECHOOSER_RESULTCODE);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the picker, the stored callback is dropped and false
                // reports the request as not handled.
                mUploadMessage = null;
                CISApplication.LogD("CISWebView", "Cannot open file chooser");
                return false;
            }
            CISApplication.LogD("CISWebView", "choose file true");
            return true;
        }else{
            CISApplication.LogD("CISWebView", "choose file false");
            return false;
        }
    }
}
