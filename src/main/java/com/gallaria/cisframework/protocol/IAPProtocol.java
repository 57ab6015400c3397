/*
 * Defines the in-app purchase contract: a registered IIAPProtocol receives purchase, restore and
 * confirm requests, with PurchaseRequest and TransactionInfo arriving as nested JSON objects
 * converted field by field. Since these Receive_ methods return nothing, the outcome of a purchase
 * reaches the game later through Send_OnPurchaseResult.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;

import java.util.HashMap;

public class IAPProtocol {
    public static final String PROTOCOL = "com.gallaria.iap";

    public interface IIAPProtocol extends SDKCoreProtocol.ISDKProtocol {
        /**
         * {"request":{"cisOrderID":"o1","price":6}} arrives with price 6.0; fields absent from the
         * JSON stay null or 0.
         */
        void Receive_PurchaseProduct(PurchaseRequest request);

        void Receive_RestorePurchase();

        void Receive_ConfirmPurchase(TransactionInfo transactionInfo);
    }

    public enum IAPProviderType {
        VIVO
    }

    public enum CISIAPRetCode {
        PurchaseCancel(100), PurchaseFailed(101);

        private final int value;

        CISIAPRetCode(int value) {
            this.value = value;
        }

        /**
         * Put these values in APIResult.code through getValue, since the enum itself would be
         * written as its name.
         */
        public int getValue() {
            return value;
        }
    }

    public static class PurchaseRequest {
        public String cisOrderID;
        public String name;
        public String desc;
        public double price;
        /**
         * Filled with plain HashMaps, ArrayLists and JSON scalars when read from JSON.
         */
        public HashMap extra;
    }

    public static class TransactionInfo {
        public String transactionID;
        /**
         * Read and written as the constant's name.
         */
        public IAPProviderType ptype;
        public PurchaseRequest purchaseRequest;
    }

    public static void RegisterProtocol(String protocol, IIAPProtocol handler) {
        CISApiDispatcher.RegisterProtocol(protocol, handler);
    }

    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap data) {
        SDKCoreProtocol.Send_SDKInitResult(PROTOCOL, sdkId, success, data);
    }

    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId) {
        return SDKCoreProtocol.Ret_GetSDKIdRet(PROTOCOL, sdkId);
    }

    public static void Send_OnPurchaseResult(APIResult result) {
        SDKCoreProtocol.Send(PROTOCOL, "OnPurchaseResult", "result", result);
    }
}
