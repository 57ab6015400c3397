/*
 * Lets a plug-in override only the events it needs: every ICIScustomSDK callback has an empty
 * default here, and the four extra methods are delivered by CISGameActivity only to subclasses of
 * this class, never to plug-ins that implement the interface directly.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

/** A plug-in that also receives the game activity's other events; each defaults to doing nothing. */
public abstract class CISCustomSDK implements ICIScustomSDK {
    @Override
    public void onCreate(Application app) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Receives an intent delivered to the game activity that is already running.
     */
    public void onActivityNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed(Activity activity) {
    }

    /**
     * Gets the application, as CISGameActivity passes it, together with the new configuration.
     */
    public void onConfigurationChanged(Application application, Configuration newConfig) {
    }
}
