/*
 * Hosts a WebView in its own activity, either full screen or, for the Custom style, in a window at
 * a set position and size. Callers use the static OpenURL, Show and Hide. These share the static
 * Instance, IsShow and m_url with the running activity, and together decide whether an intent must
 * carry the URL again. onCreate sets up the WebView, toolbar and frame, then loads the "CISURL"
 * extra; onNewIntent loads later URLs into the same view. Long-pressing an image offers a save
 * item, which either downloads an http(s) image on a background thread or decodes a base64 data
 * URI. In both cases the result goes to CISWebView.Instance.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CISWebViewActivity extends AppCompatActivity implements View.OnCreateContextMenuListener {

    private WebView m_webview;
    private CISWebChromeClient m_chromeClient;
    /**
     * Static, so it outlives the activity: Show reopens this URL and OpenURL compares against it
     * to skip resending an unchanged page.
     */
    private static String m_url = null;
    /**
     * Set true once a page is requested or created and false in Hide; Instance stays non-null
     * until onDestroy, so OpenURL needs this flag to tell a hidden, finishing activity from a
     * shown one.
     */
    public static boolean IsShow = false;

    private static final String TAG = "CISWebViewActivity";

    /**
     * Assigned in onCreate and cleared in onDestroy; the static Hide and OpenURL act on whichever
     * activity it holds.
     */
    public static CISWebViewActivity Instance;

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Instance = this;
        super.onCreate(savedInstanceState);

        // create new view
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // VERSION_CODES.Q is API 29; the toolbar on 29 and above may recolour its back arrow
            // in SetUpToolbar.
            setContentView(R.layout.activity_cistoolbar_view);
        } else {
            setContentView(R.layout.activity_cistoolbar_view_below_10);
        }
        m_webview = findViewById(R.id.webview);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setDomStorageEnabled(true);
        m_webview.getSettings().setAllowContentAccess(true);
        String webViewInfo = m_webview.getSettings().getUserAgentString();
        // Keeps the WebView's default user agent and appends the same token the dialog adds, so
        // pages see one string from both hosts.
        m_webview.getSettings().setUserAgentString(webViewInfo + " Coconut");
        m_webview.setWebViewClient(new CISWebViewClient());
        // Page JavaScript reaches WebAppInterface as window.CIS; onDestroy removes it again.
        m_webview.addJavascriptInterface(new WebAppInterface(this), "CIS");
        // The toolbar text view first shows the URL (see SetUpToolbar) and is replaced by the page
        // title once one is received; the null check covers a title arriving before SetUpToolbar
        // has run.
        m_chromeClient = new CISWebChromeClient(this) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (mTitleTextView != null) {
                    mTitleTextView.setText(title);
                }
            }
        };
        m_webview.setWebChromeClient(m_chromeClient);
        m_webview.setOnCreateContextMenuListener(this);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so focused page inputs stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent i = getIntent();
        String url = i.getStringExtra("CISURL");
        CISApplication.LogD("CISWebView", "activity onCreate url:" + url);
        SetUpToolbar("", url);

        // Frame用于Style=Custom的样式
        SetFrame(CISWebView.m_activity_webview_config);

        CISApplication.Log(TAG, "CISWebViewActivity webview version:" + m_webview.getSettings().getUserAgentString());
        // With no URL nothing is loaded, yet IsShow still becomes true below.
        if (url != null){
            CISApplication.LogD("CISWebView", "webView load url:" + url);
            m_url = url;
            m_webview.loadUrl(url);
        }
        IsShow = true;
    }

    @Override
    public void onBackPressed() {
        if (m_webview == null) {
            return;
        }
        // Back first walks the page history; only on the first page does it close, unless s_config
        // maps "KeepOpen" to exactly "True" (case-sensitive, so "true" still closes).
        if (m_webview.canGoBack()) {
            m_webview.goBack();
        } else {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file chooser request is handled; a cancelled pick or an empty result passes
        // null to uploadFileResult, which still answers the pending upload.
        if (requestCode == CISWebChromeClient.FILECHOOSER_RESULTCODE) {
            Uri uri = null;
            if (data != null && resultCode == RESULT_OK) {
                uri = data.getData();
            }
            Uri[] results = uri != null ? new Uri[]{uri} : null;
            m_chromeClient.uploadFileResult(results);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_webview.removeJavascriptInterface("CIS");
        Instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        String url = intent.getStringExtra("CISURL");
        CISApplication.LogD("CISWebView", "activity newIntent url:" + url);
        // OpenURL leaves the extra out when the shown page already has this URL, so a null here
        // keeps the current page and history.
        if (url != null && m_webview != null){
            m_webview.loadUrl(url);
            CISApplication.LogD("CISWebView", "webView load url:" + url);
            m_url = url;
            IsShow = true;
        }
    }

    /**
     * Gravity LEFT|TOP makes lp.x and lp.y offsets from the screen's top-left; the float fields
     * are truncated, e.g. x 10.9 becomes 10. Other styles keep the layout's window.
     */
    public void SetFrame(SupplyProtocol.WebViewFrameConfig config) {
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

    public static void OpenURL(Activity activity, String url){
        Intent intent = new Intent(activity, CISWebViewActivity.class);
        // Example: shown with m_url "a": OpenURL("a") and OpenURL(null) send no extra,
        // OpenURL("b") sends "b". After Hide, IsShow is false, so "a" is sent again.
        if (Instance == null || !IsShow || (url != null && !url.equals(m_url))) {
            // A new activity, or one created while a hidden one is finishing, receives the URL. A
            // shown one gets it in onNewIntent only when it changes, else it is just brought back
            intent.putExtra("CISURL", url);
        }
        activity.startActivity(intent);
    }

    public static void Show(Activity activity) {
        // Reopens the last requested page; if none was ever set, m_url is null and the activity
        // opens without loading anything.
        CISWebViewActivity.OpenURL(activity, m_url);
    }
    /**
     * Does nothing without a live instance. Clearing the config means the next onCreate passes
     * null to SetFrame and keeps the default window.
     */
    public static void Hide() {
        if (Instance != null) {
            Instance.finish();
            IsShow = false;
            // Reset the activity config after Hide
            CISWebView.m_activity_webview_config = null;
        }
    }

    /**
     * title goes to the Toolbar's own title, while url fills the separate text view that
     * onReceivedTitle later overwrites.
     */
    public void SetUpToolbar(String title, String url) {
        Toolbar tb = findViewById(R.id.ciswebview_toolbar);
        tb.setTitleTextColor(Color.WHITE);
        tb.setTitle(title);

        mTitleTextView = findViewById(R.id.toolbar_title);
        mTitleTextView.setText(url);

        setSupportActionBar(tb);

        // 在actionbar上显示返回按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 在SDK 29 UI 在浅色模式下修改返回按钮为黑色
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Masks uiMode to its night bits; only an explicit NIGHT_NO tints the arrow, so an
            // undefined night mode keeps the default colour.
            if ((getApplication().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_NO) {
                // Dark mode is off, so let's change the color of the back arrow to dark.
                tb.getNavigationIcon().setTint(Color.BLACK);
            }
        }
        // back arrow hides the web view
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Hide();
            }
        });
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        CISApplication.Log(TAG, "hit test result = " + m_webview.getHitTestResult().getType());
        WebView.HitTestResult result = m_webview.getHitTestResult();
        // menu.add with only a string resource gives the item id Menu.NONE, which is the case
        // onContextItemSelected matches.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            // website does not have title for image, use String resource instead.
            menu.add(R.string.menu_item_save_image);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menu.NONE is the id of the save-image item added in onCreateContextMenu; any other item
        // falls through to super.
        switch (item.getItemId()) {
            case Menu.NONE: {
                Message msg = new Message();

                // requestImageRef puts the image's "url", "src" and "title" into the message's
                // data bundle, which TrySaveImage reads from this same message.
                msg.setTarget(new android.os.Handler());
                m_webview.requestImageRef(msg);
                TrySaveImage(msg.getData());
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    private void TrySaveImage(Bundle data) {

        String url = data.getString("url");
        String src = data.getString("src");
        String title = data.getString("title");

        CISApplication.Log(TAG, "url = " + url);
        CISApplication.Log(TAG, "src = " + src);
        CISApplication.Log(TAG, "title = " + title);

        // The link URL wins; src is the fallback, and if both are null or empty the save is logged
        // and dropped.
        if (url == null || url.isEmpty()) {
            url = src;
        }
        if (url == null || url.isEmpty()){
            CISApplication.LogE(TAG, "image url and src are both null");
            return;
        }
        if (url.startsWith("https://") || url.startsWith("http://")) {
            final String finalUrl = url;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL imageUrl = new URL(finalUrl);
                        // A millisecond timestamp names each file so repeated saves don't
                        // overwrite one another; the ".jpg" suffix is fixed whatever the format.
                        final String cachePath = getExternalCacheDir().getAbsolutePath() + "/downloaded_" + System.currentTimeMillis() + ".jpg";
                        try (FileOutputStream fos = new FileOutputStream(cachePath);
                             InputStream is = imageUrl.openStream()) {
                            // Copies in 1024-byte chunks until read returns -1; try-with-resources
                            // closes both streams even when the copy throws, and the outer catch
                            // logs any failure.
                            byte[] b = new byte[1024];
                            int byteRead;
                            while (-1 != (byteRead = is.read(b))) {
                                fos.write(b, 0, byteRead);
                            }
                        }

                        // The download runs off the main thread, but the saved path is handed back
                        // on the UI thread.
                        CISWebViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CISWebView.Instance.ProtocolCallSaveImage(cachePath);
                            }
                        });

                    } catch (Exception e) {
                        CISApplication.LogE(TAG, "Get data from " + finalUrl + " failed.", e);
                    }
                }
            }).start();
        } else if (url.startsWith("data:image")) {
            // parse the data as base64 data with prefix
            int pos = url.indexOf("base64,") + "base64,".length();
            // Example: "data:image/png;base64,XYZ" has "base64," at index 15, so pos is 22 and the
            // payload is "XYZ".
            String base64String = url.substring(pos);

            byte[] pureBytes = base64String.getBytes(StandardCharsets.UTF_8);
            // A null result means the payload was not valid base64; the error was already logged,
            // so the save stops quietly.
            pureBytes = DecodeAsBase64Data(pureBytes);
            if (pureBytes == null){
                return;
            }
            // No network is involved here, so the decoded bytes are handed over directly on the
            // calling thread.
            CISWebView.Instance.SaveImageDataToTempFolder(pureBytes);
        } else {
            CISApplication.LogE(TAG, "Unknown Data Type");
        }
    }

    /**
     * API 26 and above use java.util.Base64's basic decoder, older releases use
     * android.util.Base64 with DEFAULT flags; any decode exception is logged and turned into null.
     */
    private byte[] DecodeAsBase64Data(byte[] bytes) {
        try {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                return Base64.getDecoder().decode(bytes);
            } else {
                return android.util.Base64.decode(bytes, android.util.Base64.DEFAULT);
            }
        } catch (Exception e) {
            CISApplication.LogE(TAG, "DecodeAsBase64Data", e);
        }
        return null;
    }
}
