/*
 * Defines the supply category's side of the game protocol: the interfaces a plug-in implements to
 * receive rating, web view, config and image requests, the enums and frame type those requests
 * carry, and static builders for the answers. A plug-in registers itself under a protocol name
 * through RegisterProtocol, and the dispatcher then calls its Receive_ methods. The plug-in
 * answers either by returning a Ret_ message as a synchronous reply or by calling a Send_ method
 * later. Every builder here stamps PROTOCOL on the message, whatever name the handler registered
 * under.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;

import java.util.HashMap;

public class SupplyProtocol {
    /**
     * Answers carry this name even for handlers registered under another. In the CISVivoOL test,
     * an SDKInit sent to com.gallaria.rating is answered under this name.
     */
    public static final String PROTOCOL = "com.gallaria.supply";

    /**
     * Extending ISDKProtocol gives a supply handler SDKInit and GetSDKId; the web view, config and
     * image interfaces do not extend it.
     */
    public interface ISupplyProtocol extends SDKCoreProtocol.ISDKProtocol {
    }

    public interface ISupplyRatingProtocol extends ISupplyProtocol {
        void Receive_Rating_LaunchInGameRating(String param, RatingPlatform platform);

        void Receive_Rating_LaunchPlatformRating(String param, RatingPlatform platform);

        CISApiDispatcher.CISApiMessage Receive_Rating_IsSupportInGameRating(RatingPlatform platform);
    }

    public interface ISupplyWebViewProtocol {
        void Receive_WebView_Open(String url, HashMap options, WebViewFrameConfig frameInfo);

        void Receive_WebView_Hide();

        void Receive_WebView_Show(WebViewFrameConfig frameConfig);

        void Receive_WebView_CallJS(String js);

        CISApiDispatcher.CISApiMessage Receive_WebView_IsSupported();

        CISApiDispatcher.CISApiMessage Receive_WebView_GetScreenSize();
    }

    public interface ISDKConfigProtocol {
        void Receive_SetSDKConfig(HashMap<String, String> config);

        CISApiDispatcher.CISApiMessage Receive_GetSDKConfig(String key);
    }

    public interface ISupplyImageProtocol {
        void Receive_Image_SaveImage(String filePath);
    }

    public enum SupplementarySDKEnum {
        RatingSupplementarySDKInfo, WebViewSupplementarySDKInfo
    }

    public enum RatingPlatform {
        Default
    }

    /**
     * Enum values travel by name: the CISVivoOL test reads status as the string "AppRequired".
     */
    public enum RatingQueryStatus {
        Success, AppRequired, Failed
    }

    public enum WebViewStyle {
        FullScreen, Custom
    }

    /** A web view's place on the screen, in pixels; only the Custom style applies it to a dialog or activity. */
    public static class WebViewFrameConfig {
        public WebViewStyle style;
        /**
         * CISWebViewFragment truncates these floats to whole pixels, and x and y become the left
         * and top margins.
         */
        public float x;
        public float y;
        public float width;
        public float height;
    }

    /** The handler implements one or more of this class's interfaces. */
    public static void RegisterProtocol(String protocol, Object handler) {
        CISApiDispatcher.RegisterProtocol(protocol, handler);
    }

    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap data) {
        SDKCoreProtocol.Send_SDKInitResult(PROTOCOL, sdkId, success, data);
    }

    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId) {
        return SDKCoreProtocol.Ret_GetSDKIdRet(PROTOCOL, sdkId);
    }

    public static void Send_Rating_LaunchPlatformRatingRet(RatingQueryStatus status) {
        SDKCoreProtocol.Send(PROTOCOL, "Rating_LaunchPlatformRatingRet", "status", status);
    }

    public static CISApiDispatcher.CISApiMessage Ret_Rating_IsSupportInGameRatingRet(boolean supported) {
        return SDKCoreProtocol.Ret(PROTOCOL, "Rating_IsSupportInGameRatingRet", "supported", supported);
    }

    public static void Send_WebView_OnClose(HashMap data) {
        SDKCoreProtocol.Send(PROTOCOL, "WebView_OnClose", "data", data);
    }

    public static void Send_WebView_JSCall(String result) {
        SDKCoreProtocol.Send(PROTOCOL, "WebView_JSCall", "result", result);
    }

    public static CISApiDispatcher.CISApiMessage Ret_WebView_IsSupportedRet(boolean supported) {
        return SDKCoreProtocol.Ret(PROTOCOL, "WebView_IsSupportedRet", "supported", supported);
    }

    /**
     * A synchronous reply with two props, width and height, under the id of the request being
     * answered.
     */
    public static CISApiDispatcher.CISApiMessage Ret_WebView_GetScreenSizeRet(int width, int height) {
        return SDKCoreProtocol.Ret(PROTOCOL, "WebView_GetScreenSizeRet", "width", width, "height", height);
    }

    public static void Send_Image_SaveImageRet(APIResult result) {
        SDKCoreProtocol.Send(PROTOCOL, "Image_SaveImageRet", "result", result);
    }
}
