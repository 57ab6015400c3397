/*
 * Builds the messages every protocol category shares and hands them to CISApiDispatcher. Send
 * pushes a message out on its own, while Ret returns a reply stamped with the id of the message
 * being handled. Category classes such as SupplyProtocol call both with their own protocol name.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/** What every category shares: SDKInit and GetSDKId, and the builders of Send_ and Ret_ messages. */
public class SDKCoreProtocol {
    public interface ISDKProtocol {
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
    }

    /**
     * Unlike the other builders, this one takes the protocol name second.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKConfigRet(String value, String protocol) {
        return Ret(protocol, "GetSDKConfigRet", "value", value);
    }

    /** Sends action with props given as name, value, name, value... */
    static void Send(String protocol, String action, Object... props) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CreateSendMessage(protocol, action);
        Put(msg, props);
        CISApiDispatcher.SendMessage(msg);
    }

    /** The synchronous answer to the message being handled: its id, with props given as name, value... */
    static CISApiDispatcher.CISApiMessage Ret(String protocol, String action, Object... props) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(protocol, action);
        msg.SetMsgId(CISApiDispatcher.MsgCtx().MessageId);
        Put(msg, props);
        return msg;
    }

    /**
     * Reads props in pairs: Put(msg, "a", 1, "b", 2) sets a=1 and b=2. Every even slot must be a
     * String, and an odd count fails on the last name because there is no value after it.
     */
    private static void Put(CISApiDispatcher.CISApiMessage msg, Object[] props) {
        for (int i = 0; i < props.length; i += 2) {
            msg.putProperty((String) props[i], props[i + 1]);
        }
    }

    static void Send_SDKInitResult(String protocol, String sdkId, boolean success, HashMap data) {
        Send(protocol, "SDKInitResult", "sdkId", sdkId, "success", success, "data", data);
    }

    static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String protocol, String sdkId) {
        return Ret(protocol, "GetSDKIdRet", "sdkId", sdkId);
    }
}
