package com.garvavia.edu.lltexam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.data.ExamEngine;
import app.data.ExamSettings2;
import app.data.LibraryManager;
import app.data.ResourceManager;
import app.data.ScoreCounter;

/**
 * Waits for the app's background work while running the main looper, and walks the start-up
 * screens the way a user does.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit of 20 seconds, since the awaited work runs on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Posted results are delivered only when the paused main looper is run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more run delivers anything posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric adds the window but never reports it visible to the app (its views see GONE); the
     * window manager of a device does, and InExamView runs its lifecycle from that.
     */
    public static <T extends Activity> T showWindow(T activity) {
        try {
            Object root = activity.getWindow().getDecorView().getViewRootImpl();
            // dispatchAppVisibility is a hidden method reached by reflection; if the runtime lacks
            // it, the test fails with an AssertionError.
            root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The menu's item titles, in the order it shows them. */
    public static java.util.List<String> titles(android.view.Menu menu) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void clickButton(Dialog dialog, int which) {
        // The two AlertDialog classes are unrelated, so each needs its own cast; any other dialog
        // gives a ClassCastException.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app keeps its state in singletons, which outlive one test in the same JVM. This puts
     * them back to an app that unpacked its built-in bank on an earlier start and now runs in a
     * new process.
     */
    public static void resetApp() throws Exception {
        Field instance = ResourceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field engine = ExamEngine.class.getDeclaredField("instance");
        engine.setAccessible(true);
        engine.set(null, null);
        // ScoreCounter and ExamSettings2 are reset and reloaded in place, not replaced.
        ScoreCounter.getInstance().reset();
        ExamSettings2.getInstance().load();
        // Reloading the data here does the unpacking an earlier start would have done.
        ResourceManager.getInstance().reloadData();
        LibraryManager.getInstance().reload();
        // Cleared again so that the test's first use creates a new ResourceManager over that data,
        // as a new process would.
        instance.set(null, null);
    }

    /**
     * Starts the launcher activity and agrees to the terms when they are asked.
     */
    public static Activity launch() {
        Activity splash = launchWithoutAnswer();
        Dialog terms = latestDialog();
        // The latest dialog may be absent once the terms are accepted, or may be an old closed
        // one, so only a showing dialog is answered.
        if (terms != null && terms.isShowing()) {
            clickButton(terms, Dialog.BUTTON_POSITIVE);
        }
        return splash;
    }

    /**
     * Starts the launcher activity named by the manifest.
     */
    public static Activity launchWithoutAnswer() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garvavia.edu.lltexam");
        return Robolectric.buildActivity(launchClass(launch), launch).setup().get();
    }

    /**
     * Waits until the activity starts another one and returns its intent.
     */
    public static Intent nextActivity(Activity activity) {
        // Peeking leaves the intent in place for the get below, which takes it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits until the activity starts an intent with the given action (others are passed over).
     */
    public static Intent started(Activity activity, String action) {
        // A one-element array, because the lambda may only capture effectively final locals.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Every intent read is taken off the queue, so those with other actions are dropped
            // for good.
            for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null;
                 next = shadowOf(activity).getNextStartedActivity()) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static Intent startFromLauncher() {
        return nextActivity(launch());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launchClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
