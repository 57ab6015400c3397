/*
 * Tests the video ad plug-in through GameHost, on an app whose device maker VivoPhone sets. It
 * covers the init result, the first load one second after init, readiness checks, showing with
 * answers tied to the request id, and the disabled state after a failed init or on another maker's
 * phone. Delays are driven by idling the main looper.
 */
package com.gallaria.vivoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.GameHost;

import static com.gallaria.cisframework.GameHost.props;
import static com.gallaria.cisframework.GameHost.result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GameHost.VivoPhone.class)
public class CISVivoAdTest {
    private static final String AD = "com.gallaria.vivoad";
    private static final String AD_CLASS = CISVivoAd.class.getName();

    /** Starts the game with a config value changed (key null: as shipped), inits ads and waits for the first load. */
    private static GameHost initedHost(String key, String value) throws Exception {
        GameHost host = new GameHost();
        if (key != null) {
            GameHost.setConfig(AD_CLASS, key, value);
        }
        host.send(1, AD, "SDKInit", "category", "AD");
        // 1100 ms passes the one-second delay before the first load, so callers see its result.
        host.idle(1100);
        return host;
    }

    @Test
    public void initOnVivoPhoneLoadsAVideoAdOneSecondLater() throws Exception {
        GameHost host = new GameHost();
        host.send(1, AD, "SDKInit", "category", "AD");
        // At 10 ms init has answered but the delayed load has not run yet. Another 1000 ms, 1010
        // in all, brings OnVideoAdLoad.
        host.idle(10);
        JSONObject init = props(host.last("SDKInitResult"));
        assertEquals("VivoAdSDKInfo", init.getString("sdkId"));
        assertTrue(init.getBoolean("success"));
        assertNull(host.last("OnVideoAdLoad"));

        host.idle(1000);
        JSONObject load = result(host.last("OnVideoAdLoad"));
        assertTrue(load.getBoolean("success"));
        JSONObject data = load.getJSONObject("data");
        assertEquals("Load", data.getString("phase"));
        assertEquals("video-cis-0001", data.getString("pid"));
        assertEquals("VivoAdSDKInfo", data.getString("sdkid"));
        assertEquals("VivoAds", data.getString("network"));
        assertEquals("Vivo", data.getString("provider"));
        assertEquals(AD, data.getString("protocol"));
    }

    @Test
    @Config(application = CISApplication.class)
    public void initOnAnotherPhoneDisablesAds() throws Exception {
        GameHost host = initedHost(null, null);
        assertFalse(props(host.last("SDKInitResult")).getBoolean("success"));
        assertNull(host.last("OnVideoAdLoad"));
        // Once ads are disabled, requests still get synchronous replies: ShowVideoAd fails with
        // "ad disabled" and IsVideoAdReady answers false.
        assertEquals("ad disabled", result(host.send(2, AD, "ShowVideoAd", "pid", "")).getString("msg"));
        assertFalse(props(host.send(3, AD, "IsVideoAdReady")).getBoolean("ready"));
    }

    @Test
    public void initFailureDisablesAds() throws Exception {
        // An empty MediaId makes init fail, and the same disabled replies follow.
        GameHost host = initedHost("MediaId", "");
        assertFalse(props(host.last("SDKInitResult")).getBoolean("success"));
        assertEquals("ad disabled", result(host.send(2, AD, "ShowVideoAd")).getString("msg"));
    }

    @Test
    public void failedLoadCarriesTheSdkError() throws Exception {
        // With an empty VideoAdId the load fails, and its result keeps the SDK's message and code
        // along with the Load phase.
        GameHost host = initedHost("VideoAdId", "");
        JSONObject load = result(host.last("OnVideoAdLoad"));
        assertFalse(load.getBoolean("success"));
        assertEquals("ad id is empty", load.getString("msg"));
        assertEquals(40201, load.getLong("errorCode"));
        assertEquals("Load", load.getJSONObject("data").getString("phase"));
    }

    @Test
    public void isVideoAdReadyStartsALoadWhenNotReady() throws Exception {
        GameHost host = new GameHost();
        host.send(1, AD, "SDKInit", "category", "AD");
        host.idle(10);
        // At 10 ms no ad is loaded yet, so the query answers false under its own id 2. It also
        // starts a load that finishes within another 10 ms, without the one-second wait.
        JSONObject ready = host.send(2, AD, "IsVideoAdReady", "pid", "");
        assertEquals(2, ready.getLong("msgId"));
        assertFalse(props(ready).getBoolean("ready"));
        host.idle(10);
        assertTrue(result(host.last("OnVideoAdLoad")).getBoolean("success"));
        assertTrue(props(host.send(3, AD, "IsVideoAdReady")).getBoolean("ready"));
    }

    @Test
    public void showVideoAdRepliesShowsAndFinishesAfterTheGameResumes() throws Exception {
        GameHost host = initedHost(null, null);
        JSONObject ret = host.send(7, AD, "ShowVideoAd", "pid", "");
        assertEquals(7, ret.getLong("msgId"));
        assertTrue(result(ret).getBoolean("success"));
        assertEquals("video-cis-0001", result(ret).getJSONObject("data").getString("pid"));

        // Clearing sent leaves only later messages for last(), which shows that OnVideoAdShow and
        // OnVideoAdFinish come after the reply; both carry id 7.
        host.sent.clear();
        host.idle(10);
        JSONObject show = host.last("OnVideoAdShow");
        assertEquals(7, show.getLong("msgId"));
        assertEquals("Show", props(show).getJSONObject("data").getString("phase"));
        assertNull(host.last("OnVideoAdFinish"));

        // The finish arrives only after the game pauses and resumes, as when the ad screen closes,
        // and then between 900 and 1100 ms later; a fresh successful load follows it.
        host.pauseResume();
        host.idle(900);
        assertNull(host.last("OnVideoAdFinish"));
        host.idle(200);
        JSONObject finish = host.last("OnVideoAdFinish");
        assertEquals(7, finish.getLong("msgId"));
        assertTrue(result(finish).getBoolean("success"));
        assertEquals("Finish", result(finish).getJSONObject("data").getString("phase"));
        assertTrue(result(host.last("OnVideoAdLoad")).getBoolean("success"));
    }

    @Test
    public void showVideoAdBeforeTheAdLoadsIsNotReady() throws Exception {
        GameHost host = new GameHost();
        host.send(1, AD, "SDKInit", "category", "AD");
        host.idle(10);
        // Before the first load completes, a show fails as not ready, and the result still echoes
        // the requested pid "p1".
        JSONObject ret = result(host.send(2, AD, "ShowVideoAd", "pid", "p1"));
        assertFalse(ret.getBoolean("success"));
        assertEquals("ad not ready", ret.getString("msg"));
        assertEquals("p1", ret.getJSONObject("data").getString("pid"));
    }

    @Test
    public void getSDKIdNamesTheAdSdk() throws Exception {
        // GetSDKId needs no prior SDKInit and answers synchronously under the request's id.
        JSONObject ret = new GameHost().send(4, AD, "GetSDKId", "category", "AD");
        assertEquals("GetSDKIdRet", ret.getString("action"));
        assertEquals(4, ret.getLong("msgId"));
        assertEquals("VivoAdSDKInfo", props(ret).getString("sdkId"));
    }
}
