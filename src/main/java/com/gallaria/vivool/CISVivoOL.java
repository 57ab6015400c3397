/*
 * Adapts the vivo union SDK to the framework's login, in-app purchase, real-name, message-dispatch
 * and rating protocols. Framework calls arrive through the Receive_ methods. Each asynchronous
 * request saves the dispatcher's current message id in a field, and the matching vivo callback
 * restores it with SetNextSendMsgId, sends the result and clears it, so a newer request of the
 * same kind replaces the stored id. onActivityCreated must run first, since it stores the activity
 * and registers the protocols, and Receive_SDKInit installs the result-reporting account callback
 * once. A delayed runnable answers a still-pending login with a user cancel after the activity
 * resumes or gets a new intent.
 */
package com.gallaria.vivool;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.IAPProtocol;
import com.gallaria.cisframework.protocol.LoginProtocol;
import com.gallaria.cisframework.protocol.SupplyProtocol;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoConstants;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CISVivoOL extends CISCustomSDK
        implements
        LoginProtocol.ILoginProtocol,
        IAPProtocol.IIAPProtocol,
        CISApiDispatcher.CISApiProtocol,
        LoginProtocol.IRealNameExtProtocol,
        LoginProtocol.ILoginExtProtocol,
        LoginProtocol.IAutoLoginExtProtocol,
        SupplyProtocol.ISupplyRatingProtocol {
    private static String TAG = "CISVivoOL";
    /**
     * Name under which this class registers with the IAP and Login protocols and the dispatcher;
     * it is also the sender of SDKQuitGame replies and the value stored under the quit-game
     * preference key.
     */
    private static final String PROTOCOL = "com.gallaria.vivool";
    /**
     * Separate registration name used only for SupplyProtocol, so rating calls are routed apart
     * from PROTOCOL.
     */
    public static final String RATING_PROTOCOL = "com.gallaria.rating";

    /**
     * Assigned in onActivityCreated; every vivo call that takes an activity uses it, so Receive_
     * methods depend on that call having happened.
     */
    private Activity activity;
    /**
     * Request of the pending purchase, copied into the success TransactionInfo and cleared
     * together with m_PurchaseMsgID.
     */
    IAPProtocol.PurchaseRequest m_PurchaseReq;

    /**
     * vivo user id from the latest login, reset to empty on vivo logout; sent as the ext uid of
     * each payment.
     */
    private String openID = "";
    public static String appId;

    public static final String QSTRING_EQUAL = "=";
    public static final String QSTRING_SPLIT = "&";
    /**
     * SIGN_METHOD and SIGNATURE are the keys paraFilter drops, compared ignoring case.
     */
    public static final String SIGN_METHOD = "signMethod";
    public static final String SIGNATURE = "signature";


    /**
     * Null means no login is pending; the success, cancel and timer paths reply only while it is
     * set and clear it afterwards.
     */
    private Long m_LoginMsgID;
    /**
     * Null means no purchase is pending, in which case the pay callback sends nothing.
     */
    private Long m_PurchaseMsgID;
    /**
     * Both real-name ids are held until vivo's callback so each reply goes out under its own
     * request's id.
     */
    private Long m_RealNameVerifyMsgID;
    private Long m_RealNameGetInfoMsgID;

    private VivoPayInfo mVivoPayInfo;
    /**
     * Makes Receive_SDKInit register the vivo callbacks only on its first run, though it is called
     * once per protocol category.
     */
    private boolean m_Init = false;
    /**
     * True until the first Receive_LoginRequest; afterwards logins arriving with no pending
     * request are no longer stored as auto-login data, and nothing shown sets it back.
     */
    private boolean m_autoLoginValid = true;
    /**
     * Login data captured before any manual login; Receive_GetAutoLoginUserData hands it out once
     * and then clears it.
     */
    private LoginProtocol.CISLoginUserData m_autoLoginUserData;

    @Override
    public void onCreate(Application application) {
        // The preference below records PROTOCOL under the quit-game key; apply() writes it
        // asynchronously.
        SharedPreferences prefs = CISApplication.getSharedPrefernce();
        // for sdk inner quitgame call

        prefs.edit().putString("com.gallaria.sdk.quitgame.proto", PROTOCOL).apply();
        CISApplication.LogD(TAG, "init sdk with quitGame");

        // APP_ID is looked up under this class's fully qualified name and later set as the app id
        // of every payment.
        appId = CISApplication.GetConfigData(this.getClass().getName(), "APP_ID");

        CISApplication.LogD(TAG, "init sdk:" + appId);

        // The handlers registered here only log; the callback that reports login results is
        // registered in Receive_SDKInit.
        VivoUnionSDK.registerAccountCallback(activity, new VivoAccountCallback() {
            public void onVivoAccountLogin(String username, String userid, String token) {
                CISApplication.LogD(TAG, "Vivo account login.");
            }

            public void onVivoAccountLogout(int code) {
                CISApplication.LogD(TAG, "Vivo account logout.");
            }

            public void onVivoAccountLoginCancel() {
                CISApplication.LogD(TAG, "Vivo account login canceled..");
            }
        });
    }

    @Override
    public void onActivityCreated(final Activity activity) {
        // Stored before registering, so calls routed through the protocols find the activity set.
        this.activity = activity;

        IAPProtocol.RegisterProtocol(PROTOCOL, this);
        LoginProtocol.RegisterProtocol(PROTOCOL, this);
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        SupplyProtocol.RegisterProtocol(RATING_PROTOCOL, this);
    }


    /**
     * Non-null from the moment a cancel timer is armed until Receive_LoginRequest clears it, even
     * after the timer has fired.
     */
    Handler resume_handler = null;
    /**
     * Runs on the main looper once the delay passes; if the login request is still pending it is
     * answered as SDK_USER_CANCEL, so a login that received no vivo callback still gets a reply,
     * and if the result was already sent it does nothing.
     */
    Runnable loginCancelRunnable = new Runnable() {
        @Override
        public void run() {
            if(m_LoginMsgID!=null) {
                CISApiDispatcher.SetNextSendMsgId(m_LoginMsgID);
                LoginProtocol.Send_LoginRequestResult(APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue(), "User cancel"));
                m_LoginMsgID = null;
            }
        }
    };

    /**
     * Arms the timer only while no handler exists, so later calls neither restart nor shorten a
     * pending delay. The handler is cleared only in Receive_LoginRequest, so after
     * loginCancelRunnable fires no new timer is armed until the next login request.
     */
    private void postDelayCancel(int delay_millis) {
        if(resume_handler == null) {
            resume_handler = new Handler(Looper.getMainLooper());
            resume_handler.postDelayed(loginCancelRunnable, delay_millis);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CISApplication.Log(TAG, "onActivityResumed user cancel");
        // After Receive_LoginRequest clears the handler, the first resume arms a 10000 ms timer; a
        // vivo login result within those 10 seconds clears m_LoginMsgID, so the runnable later
        // sends nothing.
        postDelayCancel(10000);
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
        super.onActivityNewIntent(activity, intent);

        // If onActivityResumed already armed its 10000 ms timer, the 500 ms request below is
        // ignored; only when the new intent arrives first does the shorter delay take effect.
        CISApplication.Log(TAG, "onActivityNewIntent user cancel");

        // may receive new intent before resume send cancel msg
        // reduce the delay
        postDelayCancel(500);
    }

    @Override
    public void Receive_SDKInit(HashMap params, final Defines.ProtocolCategory init_category) {
        // Runs on the UI thread; the registration block runs only the first time, but every call
        // sends the init result for its own category.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(!m_Init) {
                    VivoUnionSDK.registerAccountCallback(activity, new VivoAccountCallback() {
                        @Override
                        public void onVivoAccountLogin(String username, String userid, String token) {
                            // openID is updated before the branch below, so an auto login also
                            // sets the ext uid used by later payments.
                            openID = userid;
                            CISApplication.LogD(TAG, "login openId: " + userid);

                            LoginProtocol.CISLoginUserData loginUserData = new LoginProtocol.CISLoginUserData();
                            loginUserData.username = username;
                            loginUserData.token = token;
                            loginUserData.userid = userid;
                            loginUserData.ptype = "vivo";

                            // No pending request means the login came without
                            // Receive_LoginRequest; it is kept as auto-login data only while
                            // m_autoLoginValid holds, and no result is sent.
                            if(m_LoginMsgID == null) {
                                // auto login
                                if(m_autoLoginValid) {
                                    m_autoLoginUserData = loginUserData;
                                    CISApplication.LogD(TAG, "get auto login data openId: " + loginUserData.userid);
                                }

                                return;
                            }

                            // Restoring the saved id makes the result a reply to that login
                            // request rather than to whatever message is current.
                            CISApiDispatcher.SetNextSendMsgId(m_LoginMsgID);
                            LoginProtocol.Send_LoginRequestResult(APIResult.Success(loginUserData));

                            m_LoginMsgID = null;
                        }

                        @Override
                        public void onVivoAccountLoginCancel() {
                            CISApplication.LogD(TAG, "Login cancel");
                            // A cancel with no pending request is ignored, as is a second cancel
                            // after the first cleared the id.
                            if(m_LoginMsgID == null) {
                                return;
                            }

                            CISApiDispatcher.SetNextSendMsgId(m_LoginMsgID);
                            LoginProtocol.Send_LoginRequestResult(APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue(), "User cancel"));

                            m_LoginMsgID = null;
                        }

                        @Override
                        public void onVivoAccountLogout(int i) {
                            CISApplication.LogD(TAG, "Logout");
                            // Only openID is reset; a pending login request is left as it is.
                            openID = "";
                        }
                    });

                    // Missed orders are only logged; nothing is reported to the framework.
                    VivoUnionSDK.registerMissOrderEventHandler(activity, new MissOrderEventHandler() {
                        public void process(List missOrderList) {
                            CISApplication.LogD(TAG, "handle missing order");
                        }
                    });


                    m_Init = true;
                }

                // Only IAP, Login and Supply get an init result; any other category gets no reply.
                if(init_category == Defines.ProtocolCategory.IAP) {
                    IAPProtocol.Send_SDKInitResult(Defines.IAPSDKEnum.VivoOLIAPSDKInfo.toString(), true, null);
                }
                else if(init_category == Defines.ProtocolCategory.Login) {
                    LoginProtocol.Send_SDKInitResult(Defines.LoginSDKEnum.VivoOLLoginSDKInfo.toString(), true, null);
                }
                else if(init_category == Defines.ProtocolCategory.Supply) {
                    SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.RatingSupplementarySDKInfo.name(), true, null);
                }

            }
        });
    }


    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory init_category) {
        // Maps each category to the same SDK id the init results use; any other category returns
        // null.
        switch (init_category) {
            case Login:
                return LoginProtocol.Ret_GetSDKIdRet(Defines.LoginSDKEnum.VivoOLLoginSDKInfo.toString());
            case IAP:
                return IAPProtocol.Ret_GetSDKIdRet(Defines.IAPSDKEnum.VivoOLIAPSDKInfo.toString());
            case Supply:
                return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.RatingSupplementarySDKInfo.name());
            default:
                return null;
        }
    }

    /**
     * Maps vivo's pay code: 0 is success, -1 is PurchaseCancel, and -100 or any other code is
     * PurchaseFailed; error results carry the raw code as their third argument.
     */
    private VivoPayCallback mVivoPayCallback = new VivoPayCallback() {
        public void onVivoPayResult(int payResult, OrderResultInfo orderInfo) {
            CISApplication.LogD(TAG, "onVivoPayResult: " + payResult+" "+orderInfo.toString());

            APIResult ret;
            switch (payResult) {
                case 0:
                    // 支付成功
                    IAPProtocol.TransactionInfo txInfo = new IAPProtocol.TransactionInfo();
                    // The success result carries only the provider type and the original request.
                    txInfo.ptype = IAPProtocol.IAPProviderType.VIVO;
                    txInfo.purchaseRequest = m_PurchaseReq;

                    ret = APIResult.Success(txInfo);
                    break;
                case -1:
                    // 取消支付
                    ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseCancel.getValue(), "取消支付", payResult);
                    break;
                case -100:
                    // 未知状态，请查询订单
                    ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), "未知状态，请查询订单", payResult);
                    break;
                default:
                    ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), "Unknown issue", payResult);
                    break;
            }

            // Both fields are cleared after sending, so a repeated callback for the same purchase
            // sends nothing.
            if(m_PurchaseMsgID!=null) {
                CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
                IAPProtocol.Send_OnPurchaseResult(ret);

                m_PurchaseMsgID = null;
                m_PurchaseReq = null;
            }
        }
    };


    @Override
    public void Receive_PurchaseProduct(IAPProtocol.PurchaseRequest request) {
        // Overwrites any earlier pending purchase id, so the pay callback always replies under the
        // latest request's id.
        m_PurchaseMsgID = CISApiDispatcher.MsgCtx().MessageId;
        m_PurchaseReq = request;
        CISApplication.LogD(TAG, "Start buy item:"+openID);

        // Price is scaled by 100 and rounded to the nearest cent, e.g. price 19.99 gives amount
        // 1999, sent as the string "1999".
        long amount = Math.round(request.price * 100.0);

        // Both values come from request.extra; a value that is not a String throws
        // ClassCastException here.
        String accessKey = (String) request.extra.get("accessKey");
        String notifyUrl = (String) request.extra.get("notifyUrl");

        // cisOrderID is the cp order number and the ext info, and the amount is the cent value as
        // a decimal string.
        mVivoPayInfo = new VivoPayInfo.Builder()
                .setAppId(appId)
                .setCpOrderNo(request.cisOrderID)
                .setProductName(request.name)
                .setProductDesc(request.desc)
                .setOrderAmount("" + amount)
                .setVivoSignature(accessKey)
                .setExtUid(openID)
                .setExtInfo(request.cisOrderID)
                .setNotifyUrl(notifyUrl)
                .setExtInfo(request.cisOrderID)
                .build();

        // The outcome arrives asynchronously in mVivoPayCallback.
        VivoUnionSDK.payV2(activity, mVivoPayInfo, mVivoPayCallback);
    }

    @Override
    public void Receive_RestorePurchase() {

    }


    @Override
    public void Receive_ConfirmPurchase(IAPProtocol.TransactionInfo transactionInfo) {
        // A null transaction is ignored without a reply.
        if(transactionInfo==null) {
            return;
        }
        CISApplication.LogD(TAG, "confirm purchase:"+transactionInfo.transactionID);
        // Reports the single transaction id as completed through a one-element list.
        List<String> callbackSuccessList = new ArrayList<String>();
        callbackSuccessList.add(transactionInfo.transactionID);
        VivoUnionSDK.reportOrderComplete(callbackSuccessList, false);
    }

    /*
            key                 description
            需要上传的参数如下：
        "USER_STR_ROLE_ID"            角色Id（字符串）
        "USER_LONG_ROLE_LEVEL"        角色等级（整型）
        "USER_STR_ROLE_NAME"          角色名称
        "USER_STR_ZONE_ID"            服务器 id
        "USER_STR_ZONE_NAME"          服务器名称
     */
    @Override
    public void Receive_ReportUserInfo(HashMap data) {
        CISApplication.LogD(TAG, "ReportUserInfo" + data.toString());

        // Every key must be present: a missing key makes get return null and toString throw
        // NullPointerException; numbers are sent as text, so a level of 12 becomes "12".
        String roleid = data.get("USER_STR_ROLE_ID").toString();
        String roleLevel = data.get("USER_LONG_ROLE_LEVEL").toString();
        String roleName = data.get("USER_STR_ROLE_NAME").toString();
        String zoneId = data.get("USER_STR_ZONE_ID").toString();
        String zoneName = data.get("USER_STR_ZONE_NAME").toString();
        VivoRoleInfo vivoRoleInfo = new VivoRoleInfo(roleid, roleLevel, roleName, zoneId, zoneName);
        VivoUnionSDK.reportRoleInfo(vivoRoleInfo);
    }

    @Override
    public void Receive_NotifyUserAgreed() {
        CISApplication.LogD(TAG, "privacy user agree");
        // Forwards the privacy consent to vivo using the stored activity.
        VivoUnionSDK.onPrivacyAgreed(activity);
    }

    @Override
    public void Receive_LoginRequest(HashMap loginParams) {
        CISApplication.LogD(TAG, "Start login");
        // Vivo login request
        m_LoginMsgID = CISApiDispatcher.MsgCtx().MessageId;

        // Removes any armed cancel timer and nulls the handler so the next resume arms a fresh
        // 10000 ms timer for this login.
        if(resume_handler!=null) {
            resume_handler.removeCallbacks(loginCancelRunnable);
            resume_handler = null;
        }

        // login manually, do not use auto login data;
        m_autoLoginValid = false;
        // Any stored auto-login data is discarded, and because m_autoLoginValid stays false, later
        // logins with no pending request are dropped too.
        m_autoLoginUserData = null;
        // The result comes through the account callback registered in Receive_SDKInit, or from the
        // cancel timer.
        VivoUnionSDK.login(activity);
    }



    @Override
    public void Receive_GetRealNameUserInfo() {
        m_RealNameGetInfoMsgID = CISApiDispatcher.MsgCtx().MessageId;

        VivoUnionSDK.getRealNameInfo(activity, new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoSucc(boolean isVerified, int age) {
                LoginProtocol.RealNameUserInfo realNameUserInfo = new LoginProtocol.RealNameUserInfo();
                realNameUserInfo.age = age;
                // Age 18 or more counts as adult: 18 gives true, 17 gives false.
                realNameUserInfo.isAdult = age >= 18;
                realNameUserInfo.isVerified = isVerified;

                CISApiDispatcher.SetNextSendMsgId(m_RealNameGetInfoMsgID);
                LoginProtocol.Send_GetRealNameUserInfoResult(APIResult.Success(realNameUserInfo));

                m_RealNameGetInfoMsgID = null;
            }

            @Override
            public void onGetRealNameInfoFailed() {
                CISApiDispatcher.SetNextSendMsgId(m_RealNameGetInfoMsgID);
                LoginProtocol.Send_GetRealNameUserInfoResult(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "failed"));

                m_RealNameGetInfoMsgID = null;
            }
        });
    }

    @Override
    public void Receive_RequestRealNameVerify() {
        m_RealNameVerifyMsgID = CISApiDispatcher.MsgCtx().MessageId;

        // Verification reuses getRealNameInfo: a verified user maps to status 1, while an
        // unverified user or a failed query maps to -1.
        VivoUnionSDK.getRealNameInfo(activity, new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoSucc(boolean isVerified, int age) {
                onRealNameStatus(isVerified ? 1 : -1);
            }

            @Override
            public void onGetRealNameInfoFailed() {
                onRealNameStatus(-1);
            }

            // Status 1 or 0 gives success; any other value gives OperationFailed carrying the
            // status, and the two callbacks above pass only 1 or -1.
            public void onRealNameStatus(int result) {
                APIResult apiResult = null;
                switch (result) {
                    case 1:
                        apiResult = APIResult.Success();
                        break;
                    case 0:
                        apiResult = APIResult.Success();
                        break;
                    default: {
                        apiResult =APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "failed", result);
                        break;
                    }
                }
                CISApplication.LogD(TAG, "RequestRealNameVerify:"+apiResult);

                // Replies under the stored verify id and then clears it.
                CISApiDispatcher.SetNextSendMsgId(m_RealNameVerifyMsgID);
                LoginProtocol.Send_RequestRealNameVerifyRet(apiResult);

                m_RealNameVerifyMsgID = null;
            }

        });
    }

    @Override
    public void Receive_Logout() {

    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetLoginUserData(HashMap params) {
        // Always returns null.
        return null;
    }

    @Override
    public void Receive_AntiAddictionConfirm(HashMap params) {

    }


    @Override
    public void processMessage(String action, CISApiDispatcher.CISApiMessage message) {
        // Only SDKQuitGame and OpenForum are handled; any other action is ignored.
        switch (action) {
            case "SDKQuitGame":
                CISApplication.LogD(TAG, "SDKQuitGame");
                Exit(message);
                break;
            case "OpenForum":
                OpenForum();
                break;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String action, CISApiDispatcher.CISApiMessage message) {
        // Returns null for every action.
        return null;
    }


    // The exit game page to call and wait for user to confirm.
    public void Exit(final CISApiDispatcher.CISApiMessage message) {
        // No reply is sent here; SendExitRet answers later from vivo's exit callback.
        CISApplication.LogD(TAG, "Exit VivoUnionSDK");

        // Confirming sends quit true and cancelling sends quit false, both under the original
        // message's id.
        VivoUnionSDK.exit(activity, new VivoExitCallback() {
            @Override
            public void onExitCancel() {
                SendExitRet(message, false);
            }

            @Override
            public void onExitConfirm() {
                SendExitRet(message, true);
            }
        });
    }

    public void OpenForum() {
        CISApplication.LogD(TAG, "Vivo OpenForum");
        // Opens vivo's forum page; no reply message is sent.
        VivoUnionSDK.jumpTo(VivoConstants.JumpType.FORUM);
    }


    private void SendExitRet(CISApiDispatcher.CISApiMessage message, boolean confirm) {
        CISApplication.LogD(TAG, "Exit shouldQuit: " + confirm);
        // A new SDKQuitGame message is built under PROTOCOL, and copying the incoming id lets the
        // caller match the reply to its request.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKQuitGame");
        msg.SetMsgId(message.MessageId);
        msg.putProperty("quit", confirm);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Returns a new map and leaves the input untouched; for example, {a=1, b="", Signature=x,
     * signMethod=MD5} gives {a=1}.
     */
    public static Map<String, String> paraFilter(Map<String, String> sArray) {

        Map<String, String> paraFilter = new HashMap<String, String>();
        // A null or empty input returns an empty map, never null.
        if ((sArray == null) || (sArray.size() <= 0)) {

            return paraFilter;
        }

        for (String key : sArray.keySet()) {
            String value = sArray.get(key);
            if ((value == null) || value.equals("") || key.equalsIgnoreCase(SIGNATURE)
                    || key.equalsIgnoreCase(SIGN_METHOD)) {
                continue;
            }
            paraFilter.put(key, value);
        }

        return paraFilter;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetAutoLoginUserData(HashMap params) {
        // Answers synchronously; the first call after an auto login returns the data and clears
        // it, so a second call returns NotFound.
        CISApplication.LogD(TAG, "get autologin data");
        APIResult apiResult = null;
        if(m_autoLoginUserData != null) {
            apiResult = APIResult.Success(m_autoLoginUserData);
            m_autoLoginUserData = null;
        } else {
            apiResult = APIResult.Error(Defines.APICommonError.NotFound.getValue(), "no autologin data");
        }
        return LoginProtocol.Ret_GetAutoLoginUserDataRet(apiResult);
    }

    @Override
    public void Receive_Rating_LaunchInGameRating(String param, SupplyProtocol.RatingPlatform platform) {

    }

    @Override
    public void Receive_Rating_LaunchPlatformRating(String param, SupplyProtocol.RatingPlatform platform) {
        try {
            String packageName = activity.getPackageName();
            // The market URI carries this app's package name, and setPackage below limits the
            // intent to a single store app.
            Uri uri = Uri.parse(String.format("market://details?id=%s&th_name=%s", packageName, "need_comment" ));

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.setPackage("com.bbk.appstore");
            // When no activity can handle the intent, AppRequired is reported and nothing is
            // launched.
            if (goToMarket.resolveActivity(activity.getPackageManager()) == null) {
                // store app not installed
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.AppRequired);
            }
            else {
                activity.startActivity(goToMarket);
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Success);
            }
        }
        catch (Exception e) {
            CISApplication.LogE(TAG, e.toString());
            SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Failed);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_Rating_IsSupportInGameRating(SupplyProtocol.RatingPlatform platform) {
        // Always reports that in-game rating is not supported.
        return SupplyProtocol.Ret_Rating_IsSupportInGameRatingRet(false);
    }

}
