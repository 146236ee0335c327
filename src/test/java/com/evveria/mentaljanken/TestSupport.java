package com.evveria.mentaljanken;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen tests share: the app, clicks, texts, and waiting on the app's timers. */
final class TestSupport {
    private TestSupport() {
    }

    static AppDelegate app() {
        return (AppDelegate) RuntimeEnvironment.getApplication();
    }

    static String string(int id) {
        return app().getString(id);
    }

    /** Clicks a control as a person can: it must be enabled. */
    static void click(Activity activity, int id) {
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
        assertTrue(activity.findViewById(id).performClick());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The class name of the next of this app's screens that the activity started, or null. */
    static String started(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The app's java.util.Timer threads tick in real time and post to the main looper: this lets
     * real time pass and runs the looper (moving its clock along) until the condition holds.
     */
    static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + seconds + " s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
