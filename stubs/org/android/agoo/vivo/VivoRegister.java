/* Stand-in for the vivo channel of the push service (no registry serves it): only what the app calls. */
package org.android.agoo.vivo;

import android.content.Context;
import android.util.Log;

public class VivoRegister {
    /**
     * This stub only logs; the real channel registers the device for vivo push.
     */
    public static void register(Context context) {
        Log.i("VivoRegister", "vivo push channel registered for " + context.getPackageName());
    }
}
