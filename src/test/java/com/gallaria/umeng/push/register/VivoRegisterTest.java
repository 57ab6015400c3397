/*
 * Starts the app, registers the push channel, and checks the first log line under each of two
 * tags.
 */
package com.gallaria.umeng.push.register;

import static org.junit.Assert.assertEquals;

import com.gallaria.cisframework.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VivoRegisterTest {
    @Test
    public void registerRegistersTheChannelWithTheApplication() {
        new GameHost();
        VivoRegister.register();
        // get(0) relies on these being the first entries logged under each tag in this test.
        assertEquals("vivo push channel registered for com.gallaria.cisframework",
                ShadowLog.getLogsForTag("VivoRegister").get(0).msg);
        assertEquals("Vivo Reigstered", ShadowLog.getLogsForTag("[CISUMengPush]").get(0).msg);
    }
}
