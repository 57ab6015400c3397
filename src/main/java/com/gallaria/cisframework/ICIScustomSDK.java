/*
 * Declares the calls every plug-in gets: onCreate once per application start with the Application,
 * then the game activity's lifecycle events as CISGameActivity forwards them after the platform's
 * own handling.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;

/** A plug-in: CISApplication creates it from the config and hands it the game activity's lifecycle. */
public interface ICIScustomSDK {
    void onCreate(Application app);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
