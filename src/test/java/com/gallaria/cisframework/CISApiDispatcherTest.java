/*
 * Checks the dispatcher end to end through GameHost. It covers plug-in creation from the shipped
 * config, routing a request to its handler with a synchronous reply, silence on bad input, the
 * one-shot send id, and native receivers that swallow outgoing messages.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallaria.cisframework.protocol.SupplyProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CISApiDispatcherTest {
    @Test
    public void pluginsAreCreatedFromTheShippedConfigInItsOrder() {
        new GameHost();
        // Four plug-ins are created in config order; the first and last are checked by class name.
        assertEquals(4, CISApplication.s_sdks.size());
        assertEquals("com.gallaria.vivoad.CISVivoAd", CISApplication.s_sdks.get(0).getClass().getName());
        assertEquals("com.gallaria.image.CISImageSaver", CISApplication.s_sdks.get(3).getClass().getName());
        assertTrue(CISApplication.getSDKDbg());
    }

    @Test
    public void routesPropsToTheReceiveMethodAndRepliesWithTheRequestsId() throws Exception {
        GameHost host = new GameHost();
        host.send(1, "com.gallaria.webview", "SetSDKConfig", "config", new JSONObject().put("Lang", "en"));
        JSONObject ret = host.send(42, "com.gallaria.webview", "GetSDKConfig", "key", "Lang");
        // The stored config is read back, and the reply takes this request's id, not the earlier
        // 1.
        assertEquals(42, ret.getLong("msgId"));
        assertEquals("en", GameHost.props(ret).getString("value"));
    }

    @Test
    public void unknownOrMalformedMessagesGetNoReply() throws Exception {
        GameHost host = new GameHost();
        assertNull(host.send(1, "com.gallaria.nothing", "GetSDKId"));
        // A known protocol asked with a category it does not serve also answers null.
        assertNull(host.send(2, "com.gallaria.vivoad", "GetSDKId", "category", "Games"));
        assertNull(CISApiDispatcher.CISAPIProtocol_Receive("{not json"));
        assertNull(CISApiDispatcher.MsgCtx());
        // Nothing reached the game listener either.
        assertTrue(host.sent.isEmpty());
    }

    @Test
    public void nextSendMsgIdPairsOnlyTheNextMessage() throws Exception {
        GameHost host = new GameHost();
        CISApiDispatcher.SetNextSendMsgId(77L);
        SupplyProtocol.Send_WebView_JSCall("a");
        SupplyProtocol.Send_WebView_JSCall("b");
        assertEquals(77, host.sent.get(0).getLong("msgId"));
        // SetNextSendMsgId covers a single send: 77 goes on "a", and "b" gets another id.
        assertNotEquals(77, host.sent.get(1).getLong("msgId"));
    }

    @Test
    public void aNativeReceiverThatReturnsTrueConsumesTheMessage() throws Exception {
        GameHost host = new GameHost();
        // The receiver returns true only for WebView_JSCall, so that message stops here and only
        // WebView_OnClose reaches the game listener.
        CISApiDispatcher.RegistNativeReceiver(SupplyProtocol.PROTOCOL, (action, message) -> "WebView_JSCall".equals(action));
        SupplyProtocol.Send_WebView_JSCall("consumed");
        SupplyProtocol.Send_WebView_OnClose(null);
        assertEquals(1, host.sent.size());
        assertEquals("WebView_OnClose", host.sent.get(0).getString("action"));
    }
}
