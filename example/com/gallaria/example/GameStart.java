/*
 * Drives the framework end to end under Robolectric: the application class below starts the
 * plug-ins, the manifest's launcher activity is created and resumed, and each line of a message
 * file is fed to the dispatcher as if the game had sent it. Synchronous replies come back from
 * CISAPIProtocol_Receive, while messages the plug-ins push arrive through the game listener, so
 * both are printed. After each line the main looper is advanced so that delayed plug-in work runs
 * before the next line is sent.
 */
package com.gallaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start example: plays the game's and the phone's part. It boots the app from its own manifest
 * on a vivo phone, starts the launcher activity, then sends each JSON line of the file named by
 * -Dmessages through CISAPIProtocol_Receive ({"host":"resume"} pauses and resumes the game, as when
 * an ad or login screen closes) and lets the main looper run the next 11 seconds of work. It prints
 * each reply (REPLY), each message the plug-ins send to the game (SENT) and the log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameStart.VivoPhone.class)
public class GameStart {
    /** The app's Application on a phone whose maker is vivo, set before the plug-ins are created. */
    public static class VivoPhone extends CISApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, because that call creates the plug-ins and runs their
            // onCreate, which would otherwise see the default manufacturer.
            ShadowBuild.setManufacturer("vivo");
            super.onCreate();
        }
    }

    @Test
    public void play() throws Exception {
        // Installed only after the application has started, so anything plug-ins sent during their
        // onCreate reached just the log.
        CISApiDispatcher.SetGameListener(json -> System.out.println("SENT  " + json));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so every plug-in has had
        // those callbacks before the first message.
        ActivityController<? extends Activity> game = Robolectric.buildActivity(launcher, launch).setup();

        // The messages system property must name a readable file; without it Paths.get receives
        // null and the test fails.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("GAME  " + line);
            // Every non-blank line is parsed here, so a line that is not a JSON object throws and
            // ends the run before anything is dispatched.
            if ("resume".equals(new JSONObject(line).optString("host"))) {
                // Pausing then resuming fires onActivityPaused and onActivityResumed in every
                // plug-in, which reproduces an overlay closing over the game.
                game.pause().resume();
            } else {
                String reply = CISApiDispatcher.CISAPIProtocol_Receive(line);
                if (reply != null) {
                    System.out.println("REPLY " + reply);
                }
            }
            // Runs the main-looper tasks due within the next 11 seconds; work a plug-in delays
            // longer than that is still pending when the next line is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        }
    }
}
