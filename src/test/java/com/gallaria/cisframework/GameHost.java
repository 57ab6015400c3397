/*
 * Drives the app as the game would in Robolectric tests. It installs a game listener that parses
 * every outgoing message into sent, builds and starts CISGameActivity, and sends requests through
 * CISApiDispatcher.CISAPIProtocol_Receive. Tests then advance the main looper's clock with idle
 * and read answers with last, props and result.
 */
package com.gallaria.cisframework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the game's part in tests: starts the launcher activity, sends messages, keeps what the plug-ins send. */
public class GameHost {
    /** The app on a vivo phone: the maker is set before the plug-ins are created. */
    public static class VivoPhone extends CISApplication {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("vivo");
            super.onCreate();
        }
    }

    /**
     * Every message the dispatcher hands to the game, oldest first, parsed into JSON.
     */
    public final List<JSONObject> sent = new ArrayList<>();
    public final ActivityController<CISGameActivity> game;

    public GameHost() {
        // The listener is installed before the activity starts, so messages sent during startup
        // are kept too.
        CISApiDispatcher.SetGameListener(json -> sent.add(Json(json)));
        game = Robolectric.buildActivity(CISGameActivity.class).setup();
    }

    /** Sends a game message with props given as name, value...; returns the synchronous reply or null. */
    public JSONObject send(long msgId, String protocol, String action, Object... props) throws JSONException {
        JSONObject p = new JSONObject();
        for (int i = 0; i < props.length; i += 2) {
            p.put((String) props[i], props[i + 1]);
        }
        // For example, send(42, p, "GetSDKConfig", "key", "Lang") builds protocol, action, msgId
        // 42 and props {"key":"Lang"}.
        JSONObject msg = new JSONObject().put("protocol", protocol).put("action", action).put("msgId", msgId).put("props", p);
        String reply = CISApiDispatcher.CISAPIProtocol_Receive(msg.toString());
        return reply == null ? null : Json(reply);
    }

    public void idle(long millis) {
        // Runs the main-looper tasks due within millis, so delayed work posted by plug-ins fires
        // only when a test idles past its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** As when a screen over the game closes. */
    public void pauseResume() {
        game.pause().resume();
    }

    /** The last message sent with this action, or null. */
    public JSONObject last(String action) {
        // Searches from the end, so the newest match wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).optString("action").equals(action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    public static JSONObject props(JSONObject msg) throws JSONException {
        return msg.getJSONObject("props");
    }

    public static JSONObject result(JSONObject msg) throws JSONException {
        return props(msg).getJSONObject("result");
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match against any log line under the tag.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static void setConfig(String className, String key, String value) throws JSONException {
        // Edits the shared config in place, so it must run before the code that reads the key;
        // CISVivoAdTest calls it before SDKInit.
        CISApplication.s_config.getJSONObject(className).put(key, value);
    }

    private static JSONObject Json(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
