/*
 * Tests the online plug-in that serves the login, IAP and rating protocols, driven through
 * GameHost. VivoUnionSDK calls are checked through their log tag and steered by the SDK's setters.
 * Covered are per-category init and ids, login results and the user-cancel fallbacks, auto-login
 * data, purchases, order and user reports, real-name queries, the quit dialog, platform rating and
 * the parameter filter. Asynchronous answers are read after idling the main looper and must carry
 * the id of the request that caused them.
 */
package com.gallaria.vivool;

import static com.gallaria.cisframework.GameHost.logged;
import static com.gallaria.cisframework.GameHost.props;
import static com.gallaria.cisframework.GameHost.result;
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

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CISVivoOLTest {
    private static final String OL = "com.gallaria.vivool";
    private static final String RATING = "com.gallaria.rating";
    /**
     * The log tag under which the SDK calls record their arguments, matched with GameHost.logged.
     */
    private static final String SDK = "VivoUnionSDK";

    /**
     * Inits the Login category, chooses how the next login ends, and sends LoginRequest with id 9
     * without idling, so each caller controls the timing.
     */
    private static GameHost loginHost(VivoUnionSDK.LoginAction action) throws Exception {
        GameHost host = new GameHost();
        host.send(1, OL, "SDKInit", "category", "Login");
        VivoUnionSDK.setNextLoginAction(action);
        host.send(9, OL, "LoginRequest", "loginParams", new JSONObject());
        return host;
    }

    private static void assertUserCancel(GameHost host) throws Exception {
        assertEquals(9, host.last("LoginRequestResult").getLong("msgId"));
        // The explicit cancel and both timeout paths below all end in this same answer.
        assertEquals(200, result(host.last("LoginRequestResult")).getInt("code"));
    }

    @Test
    public void onCreateStoresTheQuitGameProtocolAndReadsTheAppId() {
        new GameHost();
        // At app start, with no request sent, the plug-in has already stored its protocol name in
        // shared preferences under the quit-game key and read the app id.
        assertEquals(OL, CISApplication.getSharedPrefernce().getString("com.gallaria.sdk.quitgame.proto", null));
        assertEquals("app-cis-0001", CISVivoOL.appId);
    }

    @Test
    public void sdkInitAndGetSDKIdAnswerPerCategory() throws Exception {
        GameHost host = new GameHost();
        // IAP init answers under com.gallaria.iap rather than OL, where it was sent, so answers
        // follow the category.
        host.send(1, OL, "SDKInit", "category", "IAP");
        assertEquals("com.gallaria.iap", host.last("SDKInitResult").getString("protocol"));
        assertEquals("VivoOLIAPSDKInfo", props(host.last("SDKInitResult")).getString("sdkId"));
        host.send(2, OL, "SDKInit", "category", "Login");
        assertEquals("VivoOLLoginSDKInfo", props(host.last("SDKInitResult")).getString("sdkId"));
        host.send(3, RATING, "SDKInit", "category", "Supply");
        assertEquals("com.gallaria.supply", host.last("SDKInitResult").getString("protocol"));

        assertEquals("VivoOLLoginSDKInfo", props(host.send(4, OL, "GetSDKId", "category", "Login")).getString("sdkId"));
        assertEquals("RatingSupplementarySDKInfo", props(host.send(6, RATING, "GetSDKId", "category", "Supply")).getString("sdkId"));
        // OL serves no AD category, so this GetSDKId gets no reply.
        assertNull(host.send(7, OL, "GetSDKId", "category", "AD"));
    }

    @Test
    public void loginRequestSignsInWithTheRequestsId() throws Exception {
        GameHost host = loginHost(VivoUnionSDK.LoginAction.SIGN_IN);
        // SIGN_IN answers within 10 ms under the login's id.
        host.idle(10);
        assertEquals(9, host.last("LoginRequestResult").getLong("msgId"));
        JSONObject user = result(host.last("LoginRequestResult")).getJSONObject("data");
        assertEquals("vivo", user.getString("ptype"));
        assertEquals("local", user.getString("username"));
        assertFalse(user.getString("userid").isEmpty() || user.getString("token").isEmpty());
    }

    @Test
    public void cancelledLoginAnswersUserCancel() throws Exception {
        GameHost host = loginHost(VivoUnionSDK.LoginAction.CANCEL);
        host.idle(10);
        assertUserCancel(host);
    }

    @Test
    public void unansweredLoginIsCancelledTenSecondsAfterResume() throws Exception {
        GameHost host = loginHost(VivoUnionSDK.LoginAction.CLOSE);
        // CLOSE gives no SDK answer. After the game resumes, the plug-in cancels the login itself
        // once ten seconds pass: nothing at 9.9 s, the cancel by 10.1 s.
        host.pauseResume();
        host.idle(9900);
        assertNull(host.last("LoginRequestResult"));
        host.idle(200);
        assertUserCancel(host);
    }

    @Test
    public void unansweredLoginIsCancelledHalfASecondAfterANewIntent() throws Exception {
        GameHost host = loginHost(VivoUnionSDK.LoginAction.CLOSE);
        // A new intent takes the shorter path and cancels within 600 ms.
        host.game.newIntent(new Intent());
        host.idle(600);
        assertUserCancel(host);
    }

    @Test
    public void autoLoginDataIsHandedOutOnceAndOnlyBeforeAManualLogin() throws Exception {
        GameHost host = new GameHost();
        host.send(1, OL, "SDKInit", "category", "Login");
        VivoUnionSDK.autoLogin();
        // An auto-login before any LoginRequest sends no LoginRequestResult; its data is kept for
        // GetAutoLoginUserData.
        host.idle(10);
        assertNull(host.last("LoginRequestResult"));
        JSONObject auto = host.send(2, OL, "GetAutoLoginUserData");
        assertEquals("vivo", result(auto).getJSONObject("data").getString("ptype"));
        // The data is handed out once; the second query answers code 2.
        assertEquals(2, result(host.send(3, OL, "GetAutoLoginUserData")).getInt("code"));

        // After a manual LoginRequest, data from a later auto-login is not handed out.
        host.send(4, OL, "LoginRequest");
        VivoUnionSDK.autoLogin();
        host.idle(10);
        assertFalse(result(host.send(5, OL, "GetAutoLoginUserData")).getBoolean("success"));
    }

    /**
     * Buys "Gems" at 19.99 with order id "order-<msgId>", idles 10 ms, and returns the result of
     * the OnPurchaseResult sent under that id.
     */
    private static JSONObject purchase(GameHost host, long msgId) throws Exception {
        JSONObject extra = new JSONObject().put("accessKey", "sig-1").put("notifyUrl", "https://pay.example/n");
        host.send(msgId, OL, "PurchaseProduct", "request", new JSONObject().put("cisOrderID", "order-" + msgId)
                .put("name", "Gems").put("desc", "60 gems").put("price", 19.99).put("extra", extra));
        host.idle(10);
        assertEquals(msgId, host.last("OnPurchaseResult").getLong("msgId"));
        return result(host.last("OnPurchaseResult"));
    }

    @Test
    public void purchaseIsUnpaidUnlessTheUserPays() throws Exception {
        GameHost host = new GameHost();
        // No pay result was set, so the purchase goes unpaid and answers code 101.
        JSONObject unpaid = purchase(host, 11);
        assertEquals(101, unpaid.getInt("code"));
        // The logged payV2 call shows the mapping: price 19.99 becomes orderAmount 1999, the order
        // id fills both cpOrderNo and extInfo, accessKey becomes vivoSignature, and extUid is
        // empty.
        assertTrue(logged(SDK, "payV2: appId=app-cis-0001 cpOrderNo=order-11 productName=Gems productDesc=60 gems"
                + " orderAmount=1999 vivoSignature=sig-1 extUid= extInfo=order-11 notifyUrl=https://pay.example/n"));

        VivoUnionSDK.setNextPayResult(VivoUnionSDK.PAY_SUCCESS);
        JSONObject paid = purchase(host, 12);
        // A paid result carries ptype "VIVO", in upper case unlike login's "vivo", and echoes the
        // purchase request with its order id.
        assertEquals("VIVO", paid.getJSONObject("data").getString("ptype"));
        assertEquals("order-12", paid.getJSONObject("data").getJSONObject("purchaseRequest").getString("cisOrderID"));

        VivoUnionSDK.setNextPayResult(VivoUnionSDK.PAY_CANCEL);
        // A cancelled payment answers code 100, which differs from the unpaid 101.
        assertEquals(100, purchase(host, 13).getInt("code"));
    }

    @Test
    public void confirmReportAndConsentReachTheSdk() throws Exception {
        GameHost host = new GameHost();
        host.send(1, OL, "ConfirmPurchase", "transactionInfo", new JSONObject().put("transactionID", "tx-1"));
        // The transaction id reaches reportOrderComplete as a one-element list.
        assertTrue(logged(SDK, "reportOrderComplete: [tx-1]"));
        host.send(2, OL, "ReportUserInfo", "data", new JSONObject().put("USER_STR_ROLE_ID", "r1").put("USER_LONG_ROLE_LEVEL", 12)
                .put("USER_STR_ROLE_NAME", "Hero").put("USER_STR_ZONE_ID", "z1").put("USER_STR_ZONE_NAME", "North"));
        // The role and zone keys of ReportUserInfo map onto the SDK's role and zone fields.
        assertTrue(logged(SDK, "roleId=r1 roleLevel=12 roleName=Hero zoneId=z1 zoneName=North"));
        host.send(3, OL, "NotifyUserAgreed");
        assertTrue(logged(SDK, "onPrivacyAgreed"));
    }

    @Test
    public void realNameInfoAndVerify() throws Exception {
        GameHost host = loginHost(VivoUnionSDK.LoginAction.SIGN_IN);
        host.idle(10);
        // Logging out in the SDK after a sign-in makes the next real-name query answer code 1
        // under its id 2.
        VivoUnionSDK.logout();
        host.send(2, OL, "GetRealNameUserInfo");
        host.idle(10);
        assertEquals(2, host.last("GetRealNameUserInfoResult").getLong("msgId"));
        assertEquals(1, result(host.last("GetRealNameUserInfoResult")).getInt("code"));

        host.send(3, OL, "LoginRequest");
        // Set after the LoginRequest and before both queries, so the info reads age 17, not adult
        // and not verified, and the verify request fails with error -1 under id 5.
        VivoUnionSDK.setRealNameInfo(false, 17);
        host.send(4, OL, "GetRealNameUserInfo");
        host.send(5, OL, "RequestRealNameVerify");
        host.idle(10);
        JSONObject info = result(host.last("GetRealNameUserInfoResult")).getJSONObject("data");
        assertEquals(17, info.getInt("age"));
        assertFalse(info.getBoolean("isAdult") || info.getBoolean("isVerified"));
        assertEquals(5, host.last("RequestRealNameVerifyRet").getLong("msgId"));
        assertEquals(-1, result(host.last("RequestRealNameVerifyRet")).getInt("errorCode"));

        // With an adult profile the info reports isAdult and verification succeeds.
        VivoUnionSDK.setRealNameInfo(true, 18);
        host.send(6, OL, "GetRealNameUserInfo");
        host.send(7, OL, "RequestRealNameVerify");
        host.idle(10);
        assertTrue(result(host.last("GetRealNameUserInfoResult")).getJSONObject("data").getBoolean("isAdult"));
        assertTrue(result(host.last("RequestRealNameVerifyRet")).getBoolean("success"));
    }

    /**
     * Sends SDKQuitGame, clicks one button of the dialog it opens, and returns the props of the
     * SDKQuitGame message sent back under OL with the same id.
     */
    private static JSONObject quit(GameHost host, long msgId, int button) throws Exception {
        host.send(msgId, OL, "SDKQuitGame");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        host.idle(10);
        assertEquals(OL, host.last("SDKQuitGame").getString("protocol"));
        assertEquals(msgId, host.last("SDKQuitGame").getLong("msgId"));
        return props(host.last("SDKQuitGame"));
    }

    @Test
    public void quitGameAnswersWhatTheUserChoseAndOpenForumJumps() throws Exception {
        GameHost host = new GameHost();
        // The positive button answers quit true and the negative false; each dialog is answered
        // under its own request id.
        assertTrue(quit(host, 21, AlertDialog.BUTTON_POSITIVE).getBoolean("quit"));
        assertFalse(quit(host, 22, AlertDialog.BUTTON_NEGATIVE).getBoolean("quit"));
        host.send(23, OL, "OpenForum");
        // OpenForum is checked only through the SDK's jumpTo log.
        assertTrue(logged(SDK, "jumpTo: FORUM"));
    }

    @Test
    public void platformRatingOpensTheStoreOnlyWhenItIsInstalled() throws Exception {
        GameHost host = new GameHost();
        host.send(1, RATING, "Rating_LaunchPlatformRating", "param", "", "platform", "Default");
        // With no activity to handle the store's view intent, the request answers AppRequired.
        assertEquals("AppRequired", props(host.last("Rating_LaunchPlatformRatingRet")).getString("status"));

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.bbk.appstore";
        info.activityInfo.name = "com.bbk.appstore.Detail";
        // Registers an activity in the store package for the rating view intent, so the next
        // request answers Success and starts that activity.
        shadowOf(host.game.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.gallaria.cisframework&th_name=need_comment")).setPackage("com.bbk.appstore"), info);
        host.send(2, RATING, "Rating_LaunchPlatformRating", "param", "", "platform", "Default");
        assertEquals("Success", props(host.last("Rating_LaunchPlatformRatingRet")).getString("status"));
        assertEquals("com.bbk.appstore", shadowOf(host.game.get()).getNextStartedActivity().getPackage());
        // In-game rating stays unsupported even with the store installed.
        assertFalse(props(host.send(3, RATING, "Rating_IsSupportInGameRating")).getBoolean("supported"));
    }

    @Test
    public void paraFilterDropsEmptyValuesAndSignatureKeys() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", "a1");
        params.put("empty", "");
        params.put("none", null);
        params.put("Signature", "s");
        params.put("SIGNMETHOD", "MD5");
        // Empty and null values and the Signature and SIGNMETHOD keys are dropped, leaving only
        // appId.
        assertEquals(Map.of("appId", "a1"), CISVivoOL.paraFilter(params));
        // The input map is left untouched.
        assertEquals(5, params.size());
        // A null map gives an empty result rather than failing.
        assertTrue(CISVivoOL.paraFilter(null).isEmpty());
    }
}
