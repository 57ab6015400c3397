/*
 * Registers the vivo push channel using the framework's application object, then writes a debug
 * log line saying the registration ran.
 */
package com.gallaria.umeng.push.register;

import com.gallaria.cisframework.CISApplication;

public class VivoRegister {

    public static void register() {
        org.android.agoo.vivo.VivoRegister.register(CISApplication.getApplication());
        CISApplication.LogD("[CISUMengPush]", "Vivo Reigstered");
    }
}
