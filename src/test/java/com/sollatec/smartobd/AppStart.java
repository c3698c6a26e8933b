/*
 * Drives the app headless. A local server gets a free port and its URL goes into the system
 * property the app reads. The paused main looper then runs for up to 40 half-second steps, about
 * 20 s of app time. Whenever the current activity has started another, that one is built from the
 * same intent and becomes current. Every screen is printed as an indented list of its visible text
 * views.
 */
package com.sollatec.smartobd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sollatec.smartobd.controller.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import standin.backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): the host's part only. Starts the backend stand-in server on this
 * machine, then the launcher activity under Robolectric, runs the main looper as Android would,
 * follows each activity the app starts and prints what each screen shows.
 * Run with: mvn -q test -Dtest=AppStart (its name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        // Must be set before the first activity is built, so the app's first requests go to this
        // server.
        System.setProperty("smartobd.server.url", server.url());
        try {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print(activity);
            for (int step = 0; step < 40; step++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    // Built from the intent itself, so any extras it carries reach the new screen.
                    activity = Robolectric.buildActivity(classOf(next), next).setup().get();
                    // Runs what the new screen posted during setup before it is printed.
                    shadowOf(getMainLooper()).idle();
                    print(activity);
                }
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Expects an explicit intent: the component's class name is loaded and cast unchecked.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden view is skipped together with its whole subtree.
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
            // An empty EditText prints its hint in brackets; any other text view prints its text,
            // even when empty.
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + shown.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
