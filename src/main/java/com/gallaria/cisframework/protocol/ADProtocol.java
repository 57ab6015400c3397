/*
 * Defines the ad protocol's contract: the game's ad requests arrive at the Receive_ methods of a
 * registered IADProtocol, while the static helpers build the messages going back under the fixed
 * protocol name. Send_ helpers push events whenever the plug-in has them, and Ret_ helpers build
 * the message a Receive_ method returns as its synchronous reply.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;

import java.util.HashMap;

public class ADProtocol {
    public static final String PROTOCOL = "com.gallaria.ad";

    public interface IADProtocol extends SDKCoreProtocol.ISDKProtocol {
        /**
         * Props are matched to these parameter names; {"placements":["a","b"]} becomes a
         * two-element array and a missing list null.
         */
        void Receive_InitPlacements(String[] placements);

        void Receive_LoadVideoAd(String pid);

        /**
         * The returned message becomes the game's synchronous reply; Ret_ShowVideoAdRet builds it.
         */
        CISApiDispatcher.CISApiMessage Receive_ShowVideoAd(String pid);

        CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String pid);
    }

    public enum CISAdResultPhase {
        Load, Show, Finish
    }

    public static class CISAdResultData {
        /**
         * Written and read as the constant's name, e.g. "Show".
         */
        public CISAdResultPhase phase;
        public String pid;
        public String sdkid;
        public String network;
        public String provider;
        public String protocol;
    }

    public static class CISAdShowReqData {
        public String pid;
        public String protocol;
    }

    /**
     * The key may differ from PROTOCOL: incoming messages are matched by this key, while every
     * Send_ and Ret_ here uses PROTOCOL.
     */
    public static void RegisterProtocol(String protocol, IADProtocol handler) {
        CISApiDispatcher.RegisterProtocol(protocol, handler);
    }

    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap data) {
        SDKCoreProtocol.Send_SDKInitResult(PROTOCOL, sdkId, success, data);
    }

    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId) {
        return SDKCoreProtocol.Ret_GetSDKIdRet(PROTOCOL, sdkId);
    }

    public static void Send_OnVideoAdLoad(APIResult result) {
        SDKCoreProtocol.Send(PROTOCOL, "OnVideoAdLoad", "result", result);
    }

    /**
     * The data object is converted by its public fields when it is put into the message.
     */
    public static void Send_OnVideoAdShow(CISAdResultData data) {
        SDKCoreProtocol.Send(PROTOCOL, "OnVideoAdShow", "data", data);
    }

    public static void Send_OnVideoAdFinish(APIResult result) {
        SDKCoreProtocol.Send(PROTOCOL, "OnVideoAdFinish", "result", result);
    }

    public static CISApiDispatcher.CISApiMessage Ret_ShowVideoAdRet(APIResult result) {
        return SDKCoreProtocol.Ret(PROTOCOL, "ShowVideoAdRet", "result", result);
    }

    public static CISApiDispatcher.CISApiMessage Ret_IsVideoAdReadyRet(boolean ready) {
        return SDKCoreProtocol.Ret(PROTOCOL, "IsVideoAdReadyRet", "ready", ready);
    }
}
