/*
 * Gathers the enums that plug-ins and the game share as names or numeric codes.
 */
package com.gallaria.cisframework;

public class Defines {
    /** The categories a plug-in serves; SDKInit and GetSDKId name one. */
    public enum ProtocolCategory {
        AD, IAP, Login, Supply
    }

    public enum APICommonError {
        OperationFailed(1), NotFound(2);

        private final int value;

        APICommonError(int value) {
            this.value = value;
        }

        /**
         * ToJson writes enums by name, so a numeric code for APIResult.code must come from here,
         * e.g. NotFound gives 2.
         */
        public int getValue() {
            return value;
        }
    }

    public enum IAPSDKEnum {
        VivoOLIAPSDKInfo
    }

    public enum LoginSDKEnum {
        VivoOLLoginSDKInfo
    }
}
