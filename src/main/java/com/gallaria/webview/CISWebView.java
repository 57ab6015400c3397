/*
 * Bridges a protocol dispatcher to an in-app web view that appears in one of three containers: a
 * dialog (concurrent mode, the default), a fragment, or a separate activity. Protocol calls such
 * as open, show, hide and JS calls are posted to the activity's UI thread, where the current mode
 * picks the container. onActivityCreated must run first, because the activity and chrome client it
 * stores are used by every container and by screen sizing. Frame rectangles are kept as ratios of
 * the real screen size so they can be rescaled on configuration changes. File-chooser results and
 * image-save replies are routed back through the same object.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.SDKCoreProtocol;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CISWebView extends CISCustomSDK implements SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyWebViewProtocol, SupplyProtocol.ISDKConfigProtocol, CISApiDispatcher.IInternalReceiver {
    private static final String PROTOCOL = "com.gallaria.webview";
    public static final String KEY_URL = "CISURL";
    public static final String KEY_IS_H5APP = "CISH5App";
    public static final String KEY_SCREEN_ORI = "CISWebScreenOrientation";
    public static final String KEY_CONTEXT_JSON = "CISContextJSON";
    public boolean CISH5App = false;
    private Activity m_activity;

    private int m_width;
    private int m_height;
    private CISWebChromeClient m_chromeClient;
    private CISWebViewDialog m_webviewDialog = null;
    private CISWebViewFragment m_webviewFragment = null;

    public static SupplyProtocol.WebViewFrameConfig m_activity_webview_config;
    private SupplyProtocol.WebViewFrameConfig m_statusBtnConfig;

    /**
     * Static, so it is shared by every instance; holds config set through Receive_SetSDKConfig.
     */
    static Hashtable<String, String> s_config = new Hashtable<>();
    /**
     * Maps a page's base URL (its open URL with "/index.html" removed) to the context JSON passed
     * on open; read by GetCISContentJson.
     */
    static Hashtable<String, String> s_CISContextJson = new Hashtable<>();

    private static void Log(String msg) {
        CISApplication.LogD(TAG, msg);
    }

    @Override
    public void onCreate(Application application) {
        // Runs before registration and before any WebView is built, since a data-directory suffix
        // only takes effect if set before the first WebView in the process.
        SetWebviewPrefix();
        Log("register");
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
        CISApiDispatcher.RegistNativeReceiver("com.gallaria.supply", this);
        // Instance is set only here, so static callers see null until onCreate has run.
        Instance = this;
    }

    // Gives each process its own WebView data directory (required on API 28+ for multi-process use).
    private void SetWebviewPrefix() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int pid = android.os.Process.myPid();
                String prefix = Application.getProcessName() + "-" + pid;

                if (prefix != null) {
                    Log("WebView SetDataDirectorySuffix:" + prefix);
                    WebView.setDataDirectorySuffix(prefix);
                }
            }
        }
        catch (Error error) {
        }
    }

    /**
     * Creates the dialog lazily from the current activity and chrome client, so it needs
     * onActivityCreated first; Receive_WebView_Hide drops it, and the next call builds a fresh
     * one.
     */
    private CISWebViewDialog getWebViewDialog() {
        if(m_webviewDialog == null){
            CISApplication.LogD(TAG, "getWebViewDialog is null");
             m_webviewDialog = new CISWebViewDialog(m_activity, m_chromeClient);
        }
        CISApplication.LogD(TAG, "getWebViewDialog"+m_webviewDialog);
        return m_webviewDialog;
    }
    private void HideWebViewDialog()
    {
        m_webviewDialog = null;
    }

    /**
     * Creates the fragment lazily with the current chrome client; opens and H5 hides drop it, and
     * the next call builds a new one.
     */
    private CISWebViewFragment getWebViewFragment() {
        if(m_webviewFragment == null){
            CISApplication.LogD(TAG, "getWebViewFragment is null");
            m_webviewFragment = new CISWebViewFragment(m_chromeClient);
        }
        CISApplication.LogD(TAG, "getWebViewFragment"+m_webviewFragment);
        return m_webviewFragment;
    }
    /**
     * A non-H5 fragment is only hidden and kept for a later show; for an H5 app it is removed from
     * the activity and dropped.
     */
    private void HideWebViewFragment()
    {
        if(!CISH5App) {
            getWebViewFragment().hide(m_activity);
        }
        else
        {
            getWebViewFragment().remove(m_activity);
            m_webviewFragment = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Every container and refreshScreenSize use this activity, so this must come before any
        // protocol call that opens or sizes a web view.
        m_activity = activity;
        refreshScreenSize();
        // A new chrome client per created activity keeps file-chooser launches on the activity
        // whose onActivityResult receives them.
        m_chromeClient = new CISWebChromeClient(activity);

    }
    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // On resume, a dialog that still reports showing is shown again; in activity mode, the web
        // view activity is brought back if it is marked shown.
        if (m_modeConcurrent) {
            if (getWebViewDialog().isShowing())
                getWebViewDialog().show();
        } else if (CISWebViewActivity.IsShow)
            CISWebViewActivity.Show(activity);
    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory protocol) {
        if (protocol != Defines.ProtocolCategory.Supply)
            return;
        Log("SDKInit");
        SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.WebViewSupplementarySDKInfo.name(), true, null);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocol) {
        return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.WebViewSupplementarySDKInfo.name());
    }

    @Override
    public void onActivityResult( Activity activity, int requestCode , int resultCode , Intent data) {
        // Only the chooser request code is handled; a cancel, a null intent or a missing data URI
        // sends null, which still completes and clears the page's pending callback.
        if (requestCode == CISWebChromeClient.FILECHOOSER_RESULTCODE){
            Uri[] results = null;
            if (data != null && resultCode == Activity.RESULT_OK){
                Uri dataUri = data.getData();
                if (dataUri != null) {
                    results = new Uri[]{dataUri};
                }
            }
            m_chromeClient.uploadFileResult(results);
        }
    }

    @Override
    public void Receive_WebView_Open(final String url, final HashMap options, final SupplyProtocol.WebViewFrameConfig frameInfo) {
        // Cleared so a failed or activity-mode open leaves no stale frame for
        // onConfigurationChanged.
        m_activity_webview_config = null;
        // Concurrent mode is the default for an open unless the options say otherwise; each option
        // flag must be stored as a Boolean or the cast throws.
        boolean concurrent = false;
        if (options != null) {
            if (options.containsKey("CISConcurrent"))
                concurrent = (boolean) options.get("CISConcurrent");

            if(options.containsKey(KEY_CONTEXT_JSON))
            {
                String cisJsonString = options.get(KEY_CONTEXT_JSON).toString();
                String baseURL = url.replace("/index.html","");

                CISApplication.LogD(TAG, "Receive_WebView_Open:"+baseURL+" jsData:"+cisJsonString);
                s_CISContextJson.put(baseURL, cisJsonString);
            }
        }

        // Both flags are recomputed on every open, so an open without them falls back to
        // non-fragment, non-H5 behaviour.
        m_modeFragment = options != null && options.containsKey(KEY_CISFRAGMENT) && (boolean) options.get(KEY_CISFRAGMENT);
        CISH5App = options != null && options.containsKey(KEY_IS_H5APP) && (boolean) options.get(KEY_IS_H5APP);
        final boolean finalConcurrent = concurrent;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the mode changes, the container of the old mode is hidden first, so it does
                // not stay up beside the new one.
                if (finalConcurrent != m_modeConcurrent) {
                    Log("switch webview mode:" + finalConcurrent);
                    if (m_modeConcurrent) {
                        if (getWebViewDialog().isShowing())
                            getWebViewDialog().Hide();
                    } else {
                        if (CISWebViewActivity.IsShow)
                            CISWebViewActivity.Hide();
                    }
                    m_modeConcurrent = finalConcurrent;
                }

                // Any fragment from an earlier open is removed and dropped before each open; one
                // is created here if none exists.
                if(getWebViewFragment() != null){
                    Log("set webview fragment to null");
                    getWebViewFragment().remove(m_activity);
                    m_webviewFragment = null;
                }

                Log("openWebView:" + url);
                // Only http and https URLs go to an in-app container; other schemes go to the
                // native layer when it reports it can open them, and are otherwise ignored.
                if (url.startsWith("https://") || url.startsWith("http://")) {

                    if (m_modeFragment) {
                        // In fragment mode, a frame that fails IsFrameConfigValid aborts the open
                        // unless this is an H5 app; the stored frame then stays null, so no
                        // rescaling follows.
                        if(!IsFrameConfigValid(frameInfo) && !CISH5App)
                        {
                            CISApplication.LogD(TAG, "Frame is not valid");
                            return;
                        }
                        m_activity_webview_config = frameInfo;
                        SetFrameRatio(frameInfo);
                    }
                    // Concurrent mode is checked before fragment mode, so with both flags set the
                    // dialog is used, and fragment mode only adds the frame check.
                    if (m_modeConcurrent) {
                        // A dialog's frame is rescaled on configuration changes, like a shown one.
                        m_activity_webview_config = frameInfo;
                        SetFrameRatio(frameInfo);
                        getWebViewDialog().setFrame(frameInfo);
                        getWebViewDialog().openURL(url);
                    } else {
                        if(m_modeFragment) {
                            getWebViewFragment().openURL(m_activity, frameInfo, url);
                        } else {
                            // Activity mode gets no frame here; its frame comes from later shows
                            // and configuration changes.
                            CISWebViewActivity.OpenURL(m_activity, url);
                        }
                    }
                } else if  (CISApplication.nativeImpl.CanOpenURL(url))
                    CISApplication.nativeImpl.OpenURL(url, m_modeConcurrent);
            }
        });
    }


    @Override
    public void Receive_WebView_Hide() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log("hide");
                // Hides whichever container the current mode uses, then reports the close even if
                // nothing was showing.
                if (!m_modeConcurrent) {
                    if(m_modeFragment) {
                        HideWebViewFragment();
                    } else {
                        CISWebViewActivity.Hide();
                    }
                } else {
                    getWebViewDialog().Hide();
                    // Dropping the dialog means the next open or show builds a fresh one.
                    m_webviewDialog = null;
                }
                SupplyProtocol.Send_WebView_OnClose(null);
            }
        });
    }

    @Override
    public void Receive_WebView_Show(final SupplyProtocol.WebViewFrameConfig frameConfig) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log("show");
                // The shown frame becomes the reference for later rescaling in
                // onConfigurationChanged.
                m_activity_webview_config = frameConfig;
                SetFrameRatio(frameConfig);
                if (!m_modeConcurrent) {
                    if(m_modeFragment) {
                        getWebViewFragment().show(m_activity, frameConfig, true);
                    } else {
                        CISWebViewActivity.Show(m_activity);
                    }
                } else {
                    getWebViewDialog().setFrame(frameConfig);
                    getWebViewDialog().Show();
                }
            }
        });
    }

    @Override
    public void Receive_WebView_CallJS(final String js) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JS is delivered only to a showing fragment; in dialog or activity mode, or while
                // the fragment is hidden, the call is dropped.
                if (m_webviewFragment != null && m_webviewFragment.IsShow) {
                    m_webviewFragment.CallJS(js);
                }
            }
        });
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_WebView_IsSupported() {
        return SupplyProtocol.Ret_WebView_IsSupportedRet(true);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_WebView_GetScreenSize() {
        // Re-read on each request so the size matches the current orientation.
        refreshScreenSize();
        return SupplyProtocol.Ret_WebView_GetScreenSizeRet(m_width, m_height);
    }

    @Override
    public void Receive_SetSDKConfig(final HashMap<String, String> config) {
        for (Map.Entry<String, String> entry : config.entrySet()) {
            String key = entry.getKey();
            String v = entry.getValue();
            // A null or empty value deletes the key instead of storing it.
            if (v == null || v.isEmpty())
                s_config.remove(key);
            else
                s_config.put(key, v);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKConfig(String key) {
        String value = null;
        if (s_config.containsKey(key))
            value = s_config.get(key);
        // A missing key yields a null value in the reply.
        return SDKCoreProtocol.Ret_GetSDKConfigRet(value, PROTOCOL);
    }

    public String GetCISContentJson(String baseURL)
    {
        baseURL = baseURL.replace("/index.html","");
        CISApplication.LogD(TAG, "GetCISContentJson:"+baseURL);
        for (Map.Entry<String, String> entry : s_CISContextJson.entrySet()) {
            if(entry.getKey().contains(baseURL))
                return entry.getValue();
        }
        return null;
    }

    public static final String TAG = "CISWebView";
    public static CISWebView Instance;
    /**
     * Starts true, so the dialog container is used until an open passes CISConcurrent as false.
     */
    private boolean m_modeConcurrent = true;
    private boolean m_modeFragment = false;

    public static final String KEY_CISFRAGMENT = "CISFragment";
    /**
     * Frame position and size as fractions of the real screen size; set by SetFrameRatio and read
     * by onConfigurationChanged.
     */
    private float widthRatio;
    private float heightRatio;
    private float xRatio;
    private float yRatio;

    /**
     * Writes the bytes to a timestamped .jpg in the external cache, then asks the image module to
     * save that file; if the write fails, the failure toast is shown and nothing is sent.
     */
    void SaveImageDataToTempFolder(byte[] readBuffer){
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String cachedPath = m_activity.getExternalCacheDir().getAbsolutePath() + "/downloaded_" + timeStamp + ".jpg";
        CISApplication.Log(TAG, "cached Path: " + cachedPath);
        if (saveImageToTempFolder(readBuffer, cachedPath))
            ProtocolCallSaveImage(cachedPath);
        else
            Toast.makeText(m_activity, R.string.save_image_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds an Image_SaveImage message and stores its id so processMessage knows a save is
     * pending, then feeds the message straight into the dispatcher as JSON.
     */
    void ProtocolCallSaveImage(String cachedPath){
        CISApiDispatcher.CISApiMessage builder = CISApiDispatcher.CISApiMessage.create("com.gallaria.image","Image_SaveImage");
        builder.putProperty("filePath", cachedPath);
        saveMsgId = builder.MessageId;
        CISApiDispatcher.CISAPIProtocol_Receive(builder.convertToJson());
    }

    private boolean saveImageToTempFolder(byte[] imageData, String cachedImageFilePath) {
        File imageFile = new File(cachedImageFilePath);
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(imageData);
            fos.flush();
            return true;
        } catch (IOException e) {
            // A failed write is logged and reported, and no save request is sent.
            e.printStackTrace();
            return false;
        }
    }

    private Long saveMsgId = null;
    @Override
    public boolean processMessage(String action, CISApiDispatcher.CISApiMessage m) {
        if(action.equals("Image_SaveImageRet")) {
            if (saveMsgId != null) {
                APIResult callRet = m.getProperty("result", APIResult.class);
                if (callRet.success) {
                    Toast.makeText(m_activity, R.string.save_image_succeeded, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(m_activity, R.string.save_image_failed, Toast.LENGTH_SHORT).show();
                }
                saveMsgId = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Application application, Configuration newConfig) {
        // Rescaling needs a stored frame, which comes only from a fragment or dialog open or from
        // a show.
        if (m_activity_webview_config == null)
            return;

        refreshScreenSize();
        CISApplication.LogD(TAG, "onConfigurationChanged");
        // Rescale the stored frame ratios to the new screen size.
        SupplyProtocol.WebViewFrameConfig config = new SupplyProtocol.WebViewFrameConfig();
        config.style = m_activity_webview_config.style;
        // Example: a frame at x 540 on a 1080-wide screen gives xRatio 0.5, and after rotation to
        // a 2340-wide screen x becomes 1170.
        config.x = m_width * xRatio;
        config.y = m_height * yRatio;
        config.width = m_width * widthRatio;
        config.height = m_height * heightRatio;

        // Fragment mode does not follow configuration changes, and activity mode relies on
        // CISWebViewActivity.Instance existing.
        if (m_modeConcurrent) {
            CISApplication.LogD(TAG, "concurrent is mode true");
            getWebViewDialog().setFrame(config);
        } else {
            if(m_modeFragment) {
                CISApplication.LogD(TAG, "fragment mode skip onConfigureationChanged");
            } else {
                CISWebViewActivity.Instance.SetFrame(config);
            }
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        // The default back handling runs first, then a showing fragment is told to go back.
        super.onBackPressed(activity);
        if (m_modeFragment && m_webviewFragment != null && m_webviewFragment.IsShow) {
            m_webviewFragment.Back();
        }
    }

    /**
     * A null frame counts as valid. Otherwise, after the screen size is refreshed, x and y must
     * lie from 0 to the screen width and height, and width and height must be positive and no
     * larger than the screen; for example, a frame 1200 wide fails on a 1080x2340 screen. All
     * bounds are skipped when isHarmonyOs returns true.
     */
    public boolean IsFrameConfigValid(SupplyProtocol.WebViewFrameConfig frameConfig){
        boolean isValid = true;
        if (frameConfig != null) {
            refreshScreenSize();
            if(!isHarmonyOs()) {
                if (frameConfig.x < 0 || frameConfig.x > m_width || frameConfig.y < 0 || frameConfig.y > m_height ||
                        frameConfig.width <= 0 || frameConfig.width > m_width || frameConfig.height <= 0 || frameConfig.height > m_height) {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Reads the OS brand by reflection on a vendor build class; any failure, including a missing
     * class, yields false.
     */
    private boolean isHarmonyOs(){
        try{
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equalsIgnoreCase(osBrand.toString());
        }catch (Throwable e){
        }
        return false;
    }

    /**
     * Divides by the freshly read screen size, so the ratios are relative to the current
     * orientation; a null frame leaves the previous ratios unchanged.
     */
    public void SetFrameRatio(SupplyProtocol.WebViewFrameConfig frameInfo){
        if (frameInfo == null)
            return;
        refreshScreenSize();

        xRatio = frameInfo.x / m_width;
        yRatio = frameInfo.y / m_height;
        widthRatio = frameInfo.width / m_width;
        heightRatio = frameInfo.height / m_height;
        CISApplication.LogD(TAG, "xr:"+xRatio + " yr:"+yRatio + " wr:"+widthRatio + " hr:"+heightRatio);
    }

    public void SendJSCallback(String res) {
        // JS results are forwarded only while some container is showing; otherwise they are
        // dropped.
        if (CISWebViewActivity.IsShow || (m_webviewDialog != null && m_webviewDialog.isShowing()) || (m_webviewFragment != null && m_webviewFragment.IsShow)) {
            SupplyProtocol.Send_WebView_JSCall(res);
        }
    }

    private void refreshScreenSize() {
        WindowManager windowManager = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        // getRealSize includes system bars, so width and height cover the full display and swap on
        // rotation.
        defaultDisplay.getRealSize(outPoint);
        m_width = outPoint.x;
        m_height = outPoint.y;
    }

    /**
     * Shows a tip dialog with error text for HTTPS failures or quit text otherwise, then hides the
     * web view, which also sends the close event; any exception is logged instead of thrown.
     */
    public void OnWebQuit(boolean isHttpsError) {
        try {
            int errorInfo = R.string.webview_quit;
            if(isHttpsError) {
                errorInfo = R.string.webview_error;
            }
            CISApplication.LogD(TAG, "OnHttpsError:"+CISH5App);
            new AlertDialog.Builder(m_activity).setTitle(R.string.webview_tip).setMessage(errorInfo).show();
            Receive_WebView_Hide();
        } catch(Exception e) {
            CISApplication.LogE(TAG, e);
        }
    }

    public void SetStatusBtnPos(int x, int y, int width, int height) {
        m_statusBtnConfig = new SupplyProtocol.WebViewFrameConfig();
        m_statusBtnConfig.x = x;
        m_statusBtnConfig.y = y;
        m_statusBtnConfig.width = width;
        m_statusBtnConfig.height = height;
    }

    /**
     * Returns the position last set by SetStatusBtnPos as a JSON object string, or "{}" if none
     * was set.
     */
    public String GetStatusBtnPos() {
        if (m_statusBtnConfig == null)
            return "{}";
        return "{\"x\":" + m_statusBtnConfig.x + ",\"y\":" + m_statusBtnConfig.y + ",\"width\":" + m_statusBtnConfig.width + ",\"height\":" + m_statusBtnConfig.height + "}";
    }
}
