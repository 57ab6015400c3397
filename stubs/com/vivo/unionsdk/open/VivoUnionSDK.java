/* Stand-in for the vivo union SDK (account, payment, real name, exit; no registry serves it): only what CISVivoOL calls. */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * One local account and no server. Answers come on the main looper. What the user would do on the
 * SDK's screens (cancel a login, close it unanswered, pay) is set by a test's own call; by default
 * a login signs in and a payment stays unpaid.
 */
public class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_CANCEL = -1;
    public static final int PAY_UNPAID = -2;

    /** What the user does on the next login screen. */
    public enum LoginAction {
        SIGN_IN, CANCEL, CLOSE
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static VivoAccountCallback accountCallback;
    private static LoginAction nextLogin = LoginAction.SIGN_IN;
    private static int nextPayResult = PAY_UNPAID;
    private static String openId;
    private static boolean realNameVerified = false;
    private static int realNameAge = 0;

    public static void setNextLoginAction(LoginAction action) {
        nextLogin = action;
    }

    public static void setNextPayResult(int payResult) {
        nextPayResult = payResult;
    }

    public static void setRealNameInfo(boolean verified, int age) {
        realNameVerified = verified;
        realNameAge = age;
    }

    /** The SDK signs the local account in by itself, with no login request. */
    public static void autoLogin() {
        handler.post(VivoUnionSDK::signIn);
    }

    /** The user logs out in the SDK. */
    public static void logout() {
        openId = null;
        accountCallback.onVivoAccountLogout(0);
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    /**
     * The handler is ignored in this stub, so it is never called; the real SDK hands it orders
     * that were paid but not yet confirmed as delivered.
     */
    public static void registerMissOrderEventHandler(Activity activity, MissOrderEventHandler handler) {
        Log.d(TAG, "registerMissOrderEventHandler");
    }

    public static void login(Activity activity) {
        final LoginAction action = nextLogin;
        nextLogin = LoginAction.SIGN_IN;
        Log.d(TAG, "login: " + action);
        handler.post(() -> {
            if (action == LoginAction.SIGN_IN) {
                signIn();
            } else if (action == LoginAction.CANCEL) {
                accountCallback.onVivoAccountLoginCancel();
            }
        });
    }

    private static void signIn() {
        if (openId == null) {
            openId = UUID.randomUUID().toString();
        }
        accountCallback.onVivoAccountLogin("local", openId, UUID.randomUUID().toString());
    }

    public static void payV2(Activity activity, VivoPayInfo info, VivoPayCallback callback) {
        final int payResult = nextPayResult;
        nextPayResult = PAY_UNPAID;
        Log.d(TAG, "payV2: " + info);
        String transNo = payResult == PAY_SUCCESS ? UUID.randomUUID().toString() : null;
        OrderResultInfo order = new OrderResultInfo(info.cpOrderNo, transNo, info.orderAmount);
        handler.post(() -> callback.onVivoPayResult(payResult, order));
    }

    /** Fails while no account is signed in. */
    public static void getRealNameInfo(Activity activity, VivoRealNameInfoCallback callback) {
        handler.post(() -> {
            if (openId == null) {
                callback.onGetRealNameInfoFailed();
            } else {
                callback.onGetRealNameInfoSucc(realNameVerified, realNameAge);
            }
        });
    }

    public static void exit(Activity activity, VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Quit the game?")
                .setCancelable(false)
                .setPositiveButton("Quit", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("Cancel", (dialog, which) -> callback.onExitCancel())
                .show();
    }

    /**
     * This stub only logs; the real SDK reports these transactions to the vivo server as
     * delivered.
     */
    public static void reportOrderComplete(List<String> transNos, boolean autoConfirm) {
        Log.d(TAG, "reportOrderComplete: " + transNos);
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        Log.d(TAG, "reportRoleInfo: " + roleInfo);
    }

    public static void onPrivacyAgreed(Activity activity) {
        Log.d(TAG, "onPrivacyAgreed");
    }

    public static void jumpTo(VivoConstants.JumpType type) {
        Log.d(TAG, "jumpTo: " + type);
    }
}
