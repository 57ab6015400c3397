package com.gallaria.vivool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.GameHost;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CISVivoOLTest {
    private static final String OL = "com.gallaria.vivool";
    private static final String RATING = "com.gallaria.rating";

    private static JSONObject result(JSONObject msg) throws Exception {
        return msg.getJSONObject("props").getJSONObject("result");
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VivoUnionSDK")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static GameHost loginHost() throws Exception {
        GameHost host = new GameHost();
        host.send(1, OL, "SDKInit", "category", "Login");
        return host;
    }

    @Test
    public void onCreateStoresTheQuitGameProtocolAndReadsTheAppId() {
        new GameHost();
        assertEquals(OL, CISApplication.getSharedPrefernce().getString("com.gallaria.sdk.quitgame.proto", null));
        assertEquals("app-cis-0001", CISVivoOL.appId);
    }

    @Test
    public void sdkInitAndGetSDKIdAnswerPerCategory() throws Exception {
        GameHost host = new GameHost();
        host.send(1, OL, "SDKInit", "category", "IAP");
        assertEquals("com.gallaria.iap", host.last("SDKInitResult").getString("protocol"));
        assertEquals("VivoOLIAPSDKInfo", host.last("SDKInitResult").getJSONObject("props").getString("sdkId"));
        host.send(2, OL, "SDKInit", "category", "Login");
        assertEquals("VivoOLLoginSDKInfo", host.last("SDKInitResult").getJSONObject("props").getString("sdkId"));
        host.send(3, RATING, "SDKInit", "category", "Supply");
        assertEquals("com.gallaria.supply", host.last("SDKInitResult").getString("protocol"));
        assertTrue(host.last("SDKInitResult").getJSONObject("props").getBoolean("success"));

        assertEquals("VivoOLLoginSDKInfo", host.send(4, OL, "GetSDKId", "category", "Login").getJSONObject("props").getString("sdkId"));
        assertEquals("VivoOLIAPSDKInfo", host.send(5, OL, "GetSDKId", "category", "IAP").getJSONObject("props").getString("sdkId"));
        assertEquals("RatingSupplementarySDKInfo", host.send(6, RATING, "GetSDKId", "category", "Supply").getJSONObject("props").getString("sdkId"));
        assertNull(host.send(7, OL, "GetSDKId", "category", "AD"));
    }

    @Test
    public void loginRequestSignsInWithTheRequestsId() throws Exception {
        GameHost host = loginHost();
        host.send(9, OL, "LoginRequest", "loginParams", new JSONObject());
        host.idle(10);
        JSONObject login = host.last("LoginRequestResult");
        assertEquals(9, login.getLong("msgId"));
        assertTrue(result(login).getBoolean("success"));
        JSONObject user = result(login).getJSONObject("data");
        assertEquals("vivo", user.getString("ptype"));
        assertEquals("local", user.getString("username"));
        assertFalse(user.getString("userid").isEmpty());
        assertFalse(user.getString("token").isEmpty());
    }

    @Test
    public void cancelledLoginAnswersUserCancel() throws Exception {
        GameHost host = loginHost();
        VivoUnionSDK.setNextLoginAction(VivoUnionSDK.LoginAction.CANCEL);
        host.send(9, OL, "LoginRequest");
        host.idle(10);
        assertEquals(9, host.last("LoginRequestResult").getLong("msgId"));
        assertEquals(200, result(host.last("LoginRequestResult")).getInt("code"));
    }

    @Test
    public void unansweredLoginIsCancelledTenSecondsAfterResume() throws Exception {
        GameHost host = loginHost();
        VivoUnionSDK.setNextLoginAction(VivoUnionSDK.LoginAction.CLOSE);
        host.send(9, OL, "LoginRequest");
        host.pauseResume();
        host.idle(9900);
        assertNull(host.last("LoginRequestResult"));
        host.idle(200);
        assertEquals(9, host.last("LoginRequestResult").getLong("msgId"));
        assertEquals(200, result(host.last("LoginRequestResult")).getInt("code"));
    }

    @Test
    public void unansweredLoginIsCancelledHalfASecondAfterANewIntent() throws Exception {
        GameHost host = loginHost();
        VivoUnionSDK.setNextLoginAction(VivoUnionSDK.LoginAction.CLOSE);
        host.send(9, OL, "LoginRequest");
        host.game.newIntent(new Intent());
        host.idle(600);
        assertEquals(200, result(host.last("LoginRequestResult")).getInt("code"));
    }

    @Test
    public void autoLoginDataIsHandedOutOnceAndOnlyBeforeAManualLogin() throws Exception {
        GameHost host = loginHost();
        VivoUnionSDK.autoLogin();
        host.idle(10);
        assertNull(host.last("LoginRequestResult"));
        JSONObject auto = host.send(2, OL, "GetAutoLoginUserData");
        assertEquals("GetAutoLoginUserDataRet", auto.getString("action"));
        assertEquals("vivo", result(auto).getJSONObject("data").getString("ptype"));
        assertEquals(2, result(host.send(3, OL, "GetAutoLoginUserData")).getInt("code"));

        host.send(4, OL, "LoginRequest");
        host.idle(10);
        VivoUnionSDK.autoLogin();
        host.idle(10);
        assertFalse(result(host.send(5, OL, "GetAutoLoginUserData")).getBoolean("success"));
    }

    private static JSONObject purchase(GameHost host, long msgId) throws Exception {
        JSONObject extra = new JSONObject().put("accessKey", "sig-1").put("notifyUrl", "https://pay.example/notify");
        JSONObject request = new JSONObject().put("cisOrderID", "order-" + msgId).put("name", "Gems")
                .put("desc", "60 gems").put("price", 6.0).put("extra", extra);
        host.send(msgId, OL, "PurchaseProduct", "request", request);
        host.idle(10);
        JSONObject ret = host.last("OnPurchaseResult");
        assertEquals(msgId, ret.getLong("msgId"));
        return result(ret);
    }

    @Test
    public void purchaseIsUnpaidUnlessTheUserPays() throws Exception {
        GameHost host = new GameHost();
        host.send(1, OL, "SDKInit", "category", "IAP");
        JSONObject unpaid = purchase(host, 11);
        assertFalse(unpaid.getBoolean("success"));
        assertEquals(101, unpaid.getInt("code"));
        assertTrue(logged("appId=app-cis-0001 cpOrderNo=order-11"));
        assertTrue(logged("orderAmount=600 vivoSignature=sig-1"));
        assertTrue(logged("notifyUrl=https://pay.example/notify"));

        VivoUnionSDK.setNextPayResult(VivoUnionSDK.PAY_SUCCESS);
        JSONObject paid = purchase(host, 12);
        assertTrue(paid.getBoolean("success"));
        assertEquals("VIVO", paid.getJSONObject("data").getString("ptype"));
        assertEquals("order-12", paid.getJSONObject("data").getJSONObject("purchaseRequest").getString("cisOrderID"));

        VivoUnionSDK.setNextPayResult(VivoUnionSDK.PAY_CANCEL);
        JSONObject cancelled = purchase(host, 13);
        assertEquals(100, cancelled.getInt("code"));
        assertEquals(-1, cancelled.getInt("errorCode"));
    }

    @Test
    public void confirmReportAndConsentReachTheSdk() throws Exception {
        GameHost host = new GameHost();
        host.send(1, OL, "ConfirmPurchase", "transactionInfo", new JSONObject().put("transactionID", "tx-1"));
        assertTrue(logged("reportOrderComplete: [tx-1]"));
        JSONObject role = new JSONObject().put("USER_STR_ROLE_ID", "r1").put("USER_LONG_ROLE_LEVEL", 12)
                .put("USER_STR_ROLE_NAME", "Hero").put("USER_STR_ZONE_ID", "z1").put("USER_STR_ZONE_NAME", "North");
        host.send(2, OL, "ReportUserInfo", "data", role);
        assertTrue(logged("roleId=r1 roleLevel=12 roleName=Hero zoneId=z1 zoneName=North"));
        host.send(3, OL, "NotifyUserAgreed");
        assertTrue(logged("onPrivacyAgreed"));
    }

    @Test
    public void realNameInfoAndVerify() throws Exception {
        GameHost host = loginHost();
        VivoUnionSDK.logout();
        host.send(2, OL, "GetRealNameUserInfo");
        host.idle(10);
        assertEquals(2, host.last("GetRealNameUserInfoResult").getLong("msgId"));
        assertEquals(1, result(host.last("GetRealNameUserInfoResult")).getInt("code"));

        host.send(3, OL, "LoginRequest");
        host.idle(10);
        VivoUnionSDK.setRealNameInfo(false, 17);
        host.send(4, OL, "GetRealNameUserInfo");
        host.send(5, OL, "RequestRealNameVerify");
        host.idle(10);
        JSONObject info = result(host.last("GetRealNameUserInfoResult")).getJSONObject("data");
        assertEquals(17, info.getInt("age"));
        assertFalse(info.getBoolean("isAdult"));
        assertFalse(info.getBoolean("isVerified"));
        assertEquals(5, host.last("RequestRealNameVerifyRet").getLong("msgId"));
        assertEquals(-1, result(host.last("RequestRealNameVerifyRet")).getInt("errorCode"));

        VivoUnionSDK.setRealNameInfo(true, 18);
        host.send(6, OL, "GetRealNameUserInfo");
        host.send(7, OL, "RequestRealNameVerify");
        host.idle(10);
        assertTrue(result(host.last("GetRealNameUserInfoResult")).getJSONObject("data").getBoolean("isAdult"));
        assertTrue(result(host.last("RequestRealNameVerifyRet")).getBoolean("success"));
    }

    @Test
    public void quitGameAnswersWhatTheUserChoseAndOpenForumJumps() throws Exception {
        GameHost host = new GameHost();
        host.send(21, OL, "SDKQuitGame");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(10);
        JSONObject quit = host.last("SDKQuitGame");
        assertEquals(OL, quit.getString("protocol"));
        assertEquals(21, quit.getLong("msgId"));
        assertTrue(quit.getJSONObject("props").getBoolean("quit"));

        host.send(22, OL, "SDKQuitGame");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(10);
        assertEquals(22, host.last("SDKQuitGame").getLong("msgId"));
        assertFalse(host.last("SDKQuitGame").getJSONObject("props").getBoolean("quit"));

        host.send(23, OL, "OpenForum");
        assertTrue(logged("jumpTo: FORUM"));
    }

    @Test
    public void platformRatingOpensTheStoreOnlyWhenItIsInstalled() throws Exception {
        GameHost host = new GameHost();
        host.send(1, RATING, "Rating_LaunchPlatformRating", "param", "", "platform", "Default");
        assertEquals("AppRequired", host.last("Rating_LaunchPlatformRatingRet").getJSONObject("props").getString("status"));

        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.gallaria.cisframework&th_name=need_comment")).setPackage("com.bbk.appstore");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.bbk.appstore";
        info.activityInfo.name = "com.bbk.appstore.Detail";
        shadowOf(host.game.get().getPackageManager()).addResolveInfoForIntent(store, info);
        host.send(2, RATING, "Rating_LaunchPlatformRating", "param", "", "platform", "Default");
        assertEquals("Success", host.last("Rating_LaunchPlatformRatingRet").getJSONObject("props").getString("status"));
        assertEquals("com.bbk.appstore", shadowOf(host.game.get()).getNextStartedActivity().getPackage());

        assertFalse(host.send(3, RATING, "Rating_IsSupportInGameRating", "platform", "Default").getJSONObject("props").getBoolean("supported"));
    }

    @Test
    public void paraFilterDropsEmptyValuesAndSignatureKeys() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", "a1");
        params.put("empty", "");
        params.put("none", null);
        params.put("Signature", "s");
        params.put("SIGNMETHOD", "MD5");
        Map<String, String> filtered = CISVivoOL.paraFilter(params);
        assertEquals(1, filtered.size());
        assertEquals("a1", filtered.get("appId"));
        assertEquals(5, params.size());
        assertTrue(CISVivoOL.paraFilter(null).isEmpty());
    }
}
