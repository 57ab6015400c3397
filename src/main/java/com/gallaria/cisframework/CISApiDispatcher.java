/*
 * Routes JSON messages both ways between the game and the plug-ins, holding every registration in
 * static maps that CISApplication clears on each start. An incoming message is parsed, kept as the
 * current context while its handler runs, and sent by reflection to a Receive_ method whose
 * parameters are filled from the props; a returned message becomes the synchronous reply. Outgoing
 * messages are built with CreateSendMessage, offered to the native receivers of their protocol and
 * then handed to the game listener as JSON. ToJson and FromJson do the conversion between Java
 * values and JSON in both directions.
 */
package com.gallaria.cisframework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Carries JSON messages between the game and the plug-ins. A game message
 * {"protocol", "action", "msgId", "props"} goes to the Receive_&lt;action&gt; method of the plug-in
 * registered under its protocol, its props handed over as the parameters of the same names, or
 * else to the CISApiProtocol registered under that protocol. Messages that plug-ins send go first
 * to the native receivers of their protocol, then to the game's listener.
 */
public class CISApiDispatcher {
    private static final String TAG = "CISApiDispatcher";

    public interface CISApiProtocol {
        void processMessage(String action, CISApiMessage message);

        CISApiMessage processMessageCall(String action, CISApiMessage message);
    }

    /** A receiver inside the app; returning true consumes the message. */
    public interface IInternalReceiver {
        boolean processMessage(String action, CISApiMessage message);
    }

    /** The game's side: it gets every message that no native receiver consumed, as JSON. */
    public interface IGameListener {
        void OnMessage(String json);
    }

    /**
     * Every create call advances this counter, parse included, even when the parsed msgId then
     * replaces the new value.
     */
    private static final AtomicLong s_lastMsgId = new AtomicLong();
    private static Map<String, Object> s_protocols;
    private static Map<String, CISApiProtocol> s_receivers;
    private static Map<String, List<IInternalReceiver>> s_nativeReceivers;
    private static IGameListener s_listener;
    private static CISApiMessage s_msgCtx;
    /**
     * A one-shot id: CreateSendMessage consumes it, so only the next created message carries it.
     */
    private static Long s_nextSendMsgId;

    static {
        // Runs at class load so the maps exist even before CISApplication.onCreate calls Reset.
        Reset();
    }

    /** Drops every registration: called when the app starts. */
    static void Reset() {
        // The game listener is not cleared, so a listener set before a restart stays in place.
        s_protocols = new HashMap<>();
        s_receivers = new HashMap<>();
        s_nativeReceivers = new HashMap<>();
        s_msgCtx = null;
        s_nextSendMsgId = null;
    }

    /** Registers the object whose Receive_ methods answer the actions of a protocol. */
    public static void RegisterProtocol(String protocol, Object handler) {
        // A second registration under the same protocol replaces the first handler.
        s_protocols.put(protocol, handler);
    }

    public static void RegistReceiver(String protocol, CISApiProtocol receiver) {
        s_receivers.put(protocol, receiver);
    }

    public static void RegistNativeReceiver(String protocol, IInternalReceiver receiver) {
        // Native receivers accumulate per protocol in registration order; adding the same one
        // twice makes it be asked twice.
        List<IInternalReceiver> receivers = s_nativeReceivers.get(protocol);
        if (receivers == null) {
            receivers = new ArrayList<>();
            s_nativeReceivers.put(protocol, receivers);
        }
        receivers.add(receiver);
    }

    public static void SetGameListener(IGameListener listener) {
        s_listener = listener;
    }

    /** The message being handled. */
    public static CISApiMessage MsgCtx() {
        return s_msgCtx;
    }

    /** The next message sent through a protocol's Send_ carries this id, pairing it with a request. */
    public static void SetNextSendMsgId(Long msgId) {
        s_nextSendMsgId = msgId;
    }

    /** A message to send: it takes the id set by SetNextSendMsgId, if any, else a new one. */
    public static CISApiMessage CreateSendMessage(String protocol, String action) {
        CISApiMessage msg = CISApiMessage.create(protocol, action);
        // Example: after SetNextSendMsgId(42L) the first message created gets id 42 and the next
        // one a fresh counter value.
        if (s_nextSendMsgId != null) {
            msg.SetMsgId(s_nextSendMsgId);
            s_nextSendMsgId = null;
        }
        return msg;
    }

    public static void SendMessage(CISApiMessage msg) {
        // Receivers are asked in registration order; the first to return true stops delivery, so
        // neither later receivers nor the game see the message.
        List<IInternalReceiver> receivers = s_nativeReceivers.get(msg.Protocol);
        if (receivers != null) {
            for (IInternalReceiver receiver : receivers) {
                if (receiver.processMessage(msg.Action, msg)) {
                    return;
                }
            }
        }
        String json = msg.convertToJson();
        CISApplication.LogD(TAG, "send:" + json);
        // With no listener set the message is only logged.
        if (s_listener != null) {
            s_listener.OnMessage(json);
        }
    }

    /** Handles a message from the game and returns the synchronous reply as JSON, or null. */
    public static String CISAPIProtocol_Receive(String json) {
        // The outer context is saved and restored in finally, so a message received while another
        // is being handled leaves the outer one current afterwards.
        CISApiMessage prev = s_msgCtx;
        try {
            s_msgCtx = CISApiMessage.parse(json);
            CISApiMessage ret = Dispatch(s_msgCtx);
            return ret == null ? null : ret.convertToJson();
        } catch (Exception e) {
            CISApplication.LogE(TAG, "cannot handle " + json, e);
            return null;
        } finally {
            s_msgCtx = prev;
        }
    }

    private static CISApiMessage Dispatch(CISApiMessage msg) throws Exception {
        Object handler = s_protocols.get(msg.Protocol);
        Method method = null;
        if (handler != null) {
            // Overloads are not told apart: every public method named Receive_ plus the action,
            // inherited ones included, is a candidate and the last one in getMethods order is
            // used.
            for (Method m : handler.getClass().getMethods()) {
                if (m.getName().equals("Receive_" + msg.Action)) {
                    method = m;
                }
            }
        }
        if (method != null) {
            Parameter[] params = DeclaredParameters(handler.getClass(), method);
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                // Each parameter takes the prop of the same name converted to its declared type; a
                // missing prop gives null, false or 0. Example: props {"pid":"p1"} for
                // Receive_ShowVideoAd(String pid) calls it with "p1".
                args[i] = FromJson(msg.m_props.opt(params[i].getName()), params[i].getParameterizedType());
            }
            Object ret = method.invoke(handler, args);
            // Methods declared void, or returning anything other than a message, give no
            // synchronous reply.
            return ret instanceof CISApiMessage ? (CISApiMessage) ret : null;
        }
        // The CISApiProtocol receiver is tried only when no Receive_ method matched.
        CISApiProtocol receiver = s_receivers.get(msg.Protocol);
        if (receiver == null) {
            CISApplication.LogE(TAG, "no receiver for " + msg.Protocol + " " + msg.Action);
            return null;
        }
        // processMessageCall is asked first and processMessage runs only when it returns null, so
        // an action answered synchronously is not handled a second time.
        CISApiMessage ret = receiver.processMessageCall(msg.Action, msg);
        if (ret == null) {
            receiver.processMessage(msg.Action, msg);
        }
        return ret;
    }

    /** The parameters as the protocol interface names them, which are the props' names. */
    private static Parameter[] DeclaredParameters(Class<?> cls, Method method) {
        // Walks the class and its superclasses, asking each directly implemented interface (and,
        // through getMethod, its superinterfaces) for a method with the same name and parameter
        // types; the first found supplies the parameters, else the implementation's own are used.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Class<?> itf : c.getInterfaces()) {
                try {
                    return itf.getMethod(method.getName(), method.getParameterTypes()).getParameters();
                } catch (NoSuchMethodException e) {
                    // not declared by this interface
                }
            }
        }
        return method.getParameters();
    }

    /** A Java value as JSON: objects by their public fields, enums by name. */
    static Object ToJson(Object v) {
        try {
            if (v == null) {
                // Null becomes JSONObject.NULL so the key is written with a null value instead of
                // being dropped.
                return JSONObject.NULL;
            } else if (v instanceof String || v instanceof Number || v instanceof Boolean
                    || v instanceof JSONObject || v instanceof JSONArray) {
                return v;
            } else if (v instanceof Enum) {
                return ((Enum<?>) v).name();
            } else if (v instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
                    json.put(String.valueOf(entry.getKey()), ToJson(entry.getValue()));
                }
                return json;
            } else if (v instanceof Collection) {
                // Collections go through the array branch, so a List becomes a JSON array in
                // iteration order.
                return ToJson(((Collection<?>) v).toArray());
            } else if (v.getClass().isArray()) {
                JSONArray json = new JSONArray();
                for (int i = 0; i < Array.getLength(v); i++) {
                    json.put(ToJson(Array.get(v, i)));
                }
                return json;
            }
            // Any other object becomes a JSON object of its public non-static fields, inherited
            // ones included, each converted recursively.
            JSONObject json = new JSONObject();
            for (Field f : v.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    json.put(f.getName(), ToJson(f.get(v)));
                }
            }
            return json;
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON value as the Java type asked for; maps and Object get plain Java values. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object FromJson(Object v, Type type) throws Exception {
        // Generic arguments are dropped; only the raw class steers the conversion.
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null || v == JSONObject.NULL) {
            // For primitives the zero case is converted again through the number branches, so an
            // absent int prop becomes 0 and an absent double 0.0.
            return cls == boolean.class ? false : cls.isPrimitive() ? FromJson(0, cls) : null;
        } else if (cls == String.class) {
            return v.toString();
        } else if (cls == boolean.class || cls == Boolean.class) {
            // Strings are accepted too: "TRUE" in any case gives true and any other text false.
            return v instanceof Boolean ? v : Boolean.parseBoolean(v.toString());
        } else if (cls == int.class || cls == Integer.class) {
            // Values must already be JSON numbers, so the string "5" throws ClassCastException
            // here; conversion narrows, so 3.9 becomes 3.
            return ((Number) v).intValue();
        } else if (cls == long.class || cls == Long.class) {
            return ((Number) v).longValue();
        } else if (cls == float.class || cls == Float.class) {
            return ((Number) v).floatValue();
        } else if (cls == double.class || cls == Double.class) {
            return ((Number) v).doubleValue();
        } else if (cls.isEnum()) {
            // Matched by exact constant name; an unknown name throws IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) cls, v.toString());
        } else if (cls.isArray()) {
            JSONArray json = (JSONArray) v;
            // Each element is converted to the component type, so ["a","b"] for String[] gives a
            // two-element array.
            Object array = Array.newInstance(cls.getComponentType(), json.length());
            for (int i = 0; i < json.length(); i++) {
                Array.set(array, i, FromJson(json.get(i), cls.getComponentType()));
            }
            return array;
        } else if (cls == Object.class || Map.class.isAssignableFrom(cls) || List.class.isAssignableFrom(cls)) {
            return Plain(v);
        }
        // Needs a no-argument constructor newInstance can call. Only keys with a matching public
        // field are read and the rest are ignored; fields absent from the JSON keep their
        // constructor values. Example: {"price":3} as PurchaseRequest gives price 3.0 and null
        // elsewhere.
        Object obj = cls.getDeclaredConstructor().newInstance();
        JSONObject json = (JSONObject) v;
        for (Field f : cls.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && json.has(f.getName())) {
                f.set(obj, FromJson(json.get(f.getName()), f.getGenericType()));
            }
        }
        return obj;
    }

    /**
     * Turns JSON objects into HashMaps and arrays into ArrayLists recursively and JSONObject.NULL
     * into null, so handlers never receive org.json types.
     */
    private static Object Plain(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, Plain(((JSONObject) v).get(key)));
            }
            return map;
        } else if (v instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(Plain(((JSONArray) v).get(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** One message: its protocol, action, id and props. */
    public static class CISApiMessage {
        public String Protocol;
        public String Action;
        public Long MessageId;
        /**
         * Starts empty so putProperty works on created messages; parse replaces it with the
         * incoming props object itself.
         */
        private JSONObject m_props = new JSONObject();

        public static CISApiMessage create(String protocol, String action) {
            CISApiMessage msg = new CISApiMessage();
            msg.Protocol = protocol;
            msg.Action = action;
            msg.MessageId = s_lastMsgId.incrementAndGet();
            return msg;
        }

        static CISApiMessage parse(String json) throws JSONException {
            JSONObject obj = new JSONObject(json);
            // protocol and action are required; getString throws when either is missing, which
            // CISAPIProtocol_Receive logs as a failure.
            CISApiMessage msg = create(obj.getString("protocol"), obj.getString("action"));
            if (obj.has("msgId")) {
                msg.MessageId = obj.getLong("msgId");
            }
            if (obj.has("props")) {
                msg.m_props = obj.getJSONObject("props");
            }
            return msg;
        }

        public void SetMsgId(Long msgId) {
            MessageId = msgId;
        }

        public void putProperty(String name, Object value) {
            try {
                // Values pass through ToJson first, so a result object is stored as its fields and
                // an enum as its name.
                m_props.put(name, ToJson(value));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public <T> T getProperty(String name, Class<T> type) {
            try {
                // Any conversion failure surfaces as IllegalArgumentException naming the prop and
                // the requested type.
                return type.cast(FromJson(m_props.opt(name), type));
            } catch (Exception e) {
                throw new IllegalArgumentException(name + " is not a " + type.getSimpleName(), e);
            }
        }

        public String convertToJson() {
            try {
                // org.json drops a key whose value is null, so a message whose id was set to null
                // is written without msgId.
                return new JSONObject().put("protocol", Protocol).put("action", Action)
                        .put("msgId", MessageId).put("props", m_props).toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
