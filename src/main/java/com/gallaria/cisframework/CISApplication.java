/*
 * Starts the framework when the process starts: it resets the dispatcher, reads the plug-in
 * configuration from the app's assets, and creates each listed plug-in by class name before
 * calling its onCreate. The parsed settings stay in static fields that plug-ins query through
 * GetConfigData and getSDKDbg, and the created plug-ins are kept in s_sdks, which CISGameActivity
 * walks to pass on activity events. The logging helpers need nothing, but getSharedPrefernce and
 * NativeImpl use the application saved here, so they work only after onCreate.
 */
package com.gallaria.cisframework;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * The app's Application. On create it reads the config shipped in assets/cis_config.json
 * ({"Debug": bool, "SDKs": {pluginClassName: {key: value}}}), creates every plug-in it lists, in
 * order, and calls their onCreate.
 */
public class CISApplication extends Application {
    private static final String TAG = "CISApplication";
    private static final String CONFIG_FILE = "cis_config.json";

    private static CISApplication s_app;
    static JSONObject s_config = new JSONObject();
    private static boolean s_debug = false;
    static final List<ICIScustomSDK> s_sdks = new ArrayList<>();

    public static final NativeImpl nativeImpl = new NativeImpl();

    @Override
    public void onCreate() {
        super.onCreate();
        s_app = this;
        // Clearing the plug-ins and the dispatcher before reading the config keeps a second start
        // in the same process from reaching old plug-ins or old registrations.
        s_sdks.clear();
        CISApiDispatcher.Reset();
        try (InputStream in = getAssets().open(CONFIG_FILE)) {
            // The \A delimiter makes next() return the whole stream as one token.
            JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            s_debug = config.optBoolean("Debug");
            s_config = config.getJSONObject("SDKs");
        } catch (IOException | JSONException e) {
            // On failure s_config and s_debug keep their earlier values; on the first start that
            // is an empty object, so no plug-in is created.
            LogE(TAG, "cannot read " + CONFIG_FILE, e);
        }
        // Plug-ins are created in the key order of the SDKs object; one that fails to load is
        // logged and skipped while the rest continue.
        for (Iterator<String> names = s_config.keys(); names.hasNext(); ) {
            String name = names.next();
            try {
                ICIScustomSDK sdk = (ICIScustomSDK) Class.forName(name).getDeclaredConstructor().newInstance();
                // Added before its onCreate runs, so a plug-in is in the list that receives
                // activity events from then on.
                s_sdks.add(sdk);
                sdk.onCreate(this);
            } catch (ReflectiveOperationException e) {
                LogE(TAG, "cannot create " + name, e);
            }
        }
    }

    public static Application getApplication() {
        return s_app;
    }

    public static SharedPreferences getSharedPrefernce() {
        return s_app.getSharedPreferences("CISSDK", Context.MODE_PRIVATE);
    }

    /** The value of key in the config of the plug-in className, or null. */
    public static String GetConfigData(String className, String key) {
        JSONObject sdkConfig = s_config.optJSONObject(className);
        // An absent plug-in or key gives null; other values come back as text, so {"id": 7} yields
        // "7".
        return sdkConfig == null ? null : sdkConfig.optString(key, null);
    }

    public static boolean getSDKDbg() {
        return s_debug;
    }

    public static void Log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void LogE(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /** Opens URLs that the web view does not load itself, through whatever app on the phone takes them. */
    public static class NativeImpl {
        public boolean CanOpenURL(String url) {
            // True when some installed activity handles a view intent for the URL.
            return ViewIntent(url).resolveActivity(s_app.getPackageManager()) != null;
        }

        public void OpenURL(String url, boolean concurrent) {
            LogD(TAG, "OpenURL:" + url);
            s_app.startActivity(ViewIntent(url));
        }

        private static Intent ViewIntent(String url) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
