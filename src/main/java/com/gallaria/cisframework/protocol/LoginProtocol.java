/*
 * Defines the login contract: ILoginProtocol is the interface a login plug-in registers, and the
 * three extension interfaces add actions that the dispatcher also reaches by name when the same
 * handler implements them. Sign-in and real-name results are pushed later through the Send_
 * helpers, while the user-data queries answer synchronously with a returned message.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;

import java.util.HashMap;

public class LoginProtocol {
    public static final String PROTOCOL = "com.gallaria.login";

    public interface ILoginProtocol extends SDKCoreProtocol.ISDKProtocol {
        /**
         * Arrives as a plain HashMap with nested objects as maps and arrays as lists; a missing
         * prop gives null.
         */
        void Receive_LoginRequest(HashMap loginParams);

        void Receive_Logout();

        CISApiDispatcher.CISApiMessage Receive_GetLoginUserData(HashMap params);
    }

    /**
     * Not part of ILoginProtocol, so dispatch finds these only on a handler that also implements
     * this interface, and their parameter names are then read from here.
     */
    public interface ILoginExtProtocol {
        void Receive_ReportUserInfo(HashMap data);

        void Receive_NotifyUserAgreed();

        void Receive_AntiAddictionConfirm(HashMap params);
    }

    public interface IRealNameExtProtocol {
        void Receive_GetRealNameUserInfo();

        void Receive_RequestRealNameVerify();
    }

    public interface IAutoLoginExtProtocol {
        /**
         * Return the message built by Ret_GetAutoLoginUserDataRet to answer synchronously.
         */
        CISApiDispatcher.CISApiMessage Receive_GetAutoLoginUserData(HashMap params);
    }

    public enum CISLoginRetCode {
        SDK_USER_CANCEL(200);

        private final int value;

        CISLoginRetCode(int value) {
            this.value = value;
        }

        /**
         * Put in APIResult.code through getValue, e.g. 200 when the user cancels.
         */
        public int getValue() {
            return value;
        }
    }

    public static class CISLoginUserData {
        public String username;
        public String token;
        public String userid;
        public String ptype;
    }

    public static class RealNameUserInfo {
        /**
         * When read from JSON, fields the JSON lacks keep the defaults 0 and false.
         */
        public int age;
        public boolean isAdult;
        public boolean isVerified;
    }

    public static void RegisterProtocol(String protocol, ILoginProtocol handler) {
        CISApiDispatcher.RegisterProtocol(protocol, handler);
    }

    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap data) {
        SDKCoreProtocol.Send_SDKInitResult(PROTOCOL, sdkId, success, data);
    }

    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId) {
        return SDKCoreProtocol.Ret_GetSDKIdRet(PROTOCOL, sdkId);
    }

    public static void Send_LoginRequestResult(APIResult result) {
        SDKCoreProtocol.Send(PROTOCOL, "LoginRequestResult", "result", result);
    }

    /**
     * Pairs with Receive_GetRealNameUserInfo, which returns nothing and so answers only through
     * this message.
     */
    public static void Send_GetRealNameUserInfoResult(APIResult result) {
        SDKCoreProtocol.Send(PROTOCOL, "GetRealNameUserInfoResult", "result", result);
    }

    public static void Send_RequestRealNameVerifyRet(APIResult result) {
        SDKCoreProtocol.Send(PROTOCOL, "RequestRealNameVerifyRet", "result", result);
    }

    public static CISApiDispatcher.CISApiMessage Ret_GetAutoLoginUserDataRet(APIResult result) {
        return SDKCoreProtocol.Ret(PROTOCOL, "GetAutoLoginUserDataRet", "result", result);
    }
}
