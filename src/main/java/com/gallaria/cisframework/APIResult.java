/*
 * Holds the outcome a plug-in reports to the game; the factories fill only the fields that matter
 * for success or for error, and toString serializes every public field through
 * CISApiDispatcher.ToJson.
 */
package com.gallaria.cisframework;

/**
 * The result that a plug-in hands to the game: success with its data, or an error with the
 * framework's code, a message and the SDK's own code.
 */
public class APIResult {
    public boolean success;
    public int code;
    public String msg;
    public long errorCode;
    public Object data;

    public static APIResult Success() {
        return Success(null);
    }

    /**
     * Leaves code and errorCode at 0 and msg null, so the game must tell the cases apart by
     * success.
     */
    public static APIResult Success(Object data) {
        APIResult ret = new APIResult();
        ret.success = true;
        ret.data = data;
        return ret;
    }

    /**
     * The SDK code defaults to 0 and data to null; for example Error(101, "x") prints success
     * false, code 101, msg "x", errorCode 0 and data null.
     */
    public static APIResult Error(int code, String msg) {
        return Error(code, msg, 0, null);
    }

    public static APIResult Error(int code, String msg, long errorCode) {
        return Error(code, msg, errorCode, null);
    }

    public static APIResult Error(int code, String msg, long errorCode, Object data) {
        APIResult ret = new APIResult();
        ret.code = code;
        ret.msg = msg;
        ret.errorCode = errorCode;
        ret.data = data;
        return ret;
    }

    @Override
    public String toString() {
        return CISApiDispatcher.ToJson(this).toString();
    }
}
