/*
 * Forwards the game activity's lifecycle and system events to the plug-ins CISApplication created,
 * in the order they were created. Each override first lets the platform handle the event and then
 * calls the plug-ins, so they see the activity already in its new state. Events that ICIScustomSDK
 * does not declare go only to plug-ins extending CISCustomSDK.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.function.Consumer;

/** The game's activity, the app's launcher: it hands its events to every plug-in. */
public class CISGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForEachSDK(sdk -> sdk.onActivityCreated(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        ForEachSDK(sdk -> sdk.onActivityStarted(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForEachSDK(sdk -> sdk.onActivityResumed(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        ForEachSDK(sdk -> sdk.onActivityPaused(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
        ForEachSDK(sdk -> sdk.onActivityStopped(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ForEachSDK(sdk -> sdk.onActivityDestroyed(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ForEachCustomSDK(sdk -> sdk.onActivityNewIntent(this, intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ForEachCustomSDK(sdk -> sdk.onActivityResult(this, requestCode, resultCode, data));
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity by itself; any reaction
        // is left to the plug-ins.
        ForEachCustomSDK(sdk -> sdk.onBackPressed(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ForEachCustomSDK(sdk -> sdk.onConfigurationChanged(getApplication(), newConfig));
    }

    private static void ForEachSDK(Consumer<ICIScustomSDK> event) {
        // Iterates the shared list directly; an exception from one plug-in stops the later ones
        // from getting the event.
        for (ICIScustomSDK sdk : CISApplication.s_sdks) {
            event.accept(sdk);
        }
    }

    private static void ForEachCustomSDK(Consumer<CISCustomSDK> event) {
        ForEachSDK(sdk -> {
            // Plug-ins that only implement ICIScustomSDK are skipped here.
            if (sdk instanceof CISCustomSDK) {
                event.accept((CISCustomSDK) sdk);
            }
        });
    }
}
