/*
 * Drives the app under Robolectric. launch() builds the launcher activity and waits for its data,
 * and startSession() and answerAllRight() step a learning session through its screen states.
 * idle() and waitFor() advance the paused main looper. The remaining helpers read the database and
 * search view trees.
 */
package jp.quasatro.pssalpha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts screens as the launcher does and runs the main looper and background work. */
final class AppRunner {
    private AppRunner() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity from the manifest's launcher intent, through its first start. */
    @SuppressWarnings("unchecked")
    static ActivityController<PssAlphaActivity> launch() {
        // Class.forName and the unchecked cast take the launcher component to be a
        // PssAlphaActivity; a class that can't be found fails the test as an assertion.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<PssAlphaActivity> controller;
        try {
            controller = Robolectric.buildActivity(
                    (Class<PssAlphaActivity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.setup();
        PssAlphaActivity activity = controller.get();
        // db and elementInfoList may still be empty when setup returns, so the helper waits for
        // both, then idles 200 ms more for work posted afterwards.
        waitFor(() -> activity.db != null && !activity.elementInfoList.isEmpty());
        idle(200);
        return controller;
    }

    /** Runs the main looper for the given time, in small steps so timers and posts interleave. */
    static void idle(long millis) {
        // Ten-millisecond steps: idle(1100) runs 110 of them, and any value from 1 to 10 runs one.
        // A final idle() then runs whatever is due at that moment.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting background threads finish. */
    static void waitFor(BooleanSupplier condition) {
        // A 20-second wall-clock limit. Each round advances looper time by 10 ms and sleeps 5 ms
        // of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started activity that the given one asked for last. */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the main screen's start button and opens the learning screen it asks for, until the first question. */
    static LearningActivity startSession(PssAlphaActivity main) {
        // Drops one intent already recorded, so the next call returns the one the start button
        // asks for.
        nextStarted(main);
        main.findViewById(R.id.startButton).performClick();
        Intent intent = nextStarted(main);
        LearningActivity learning = Robolectric.buildActivity(LearningActivity.class, intent).setup().get();
        // screenState 2 marks the first question; the extra 1100 ms of looper time lets delayed
        // posts run before the test goes on.
        waitFor(() -> learning.screenState == 2);
        idle(1100);
        return learning;
    }

    /** Picks the right choice, or the first wrong one. */
    static void choose(LearningActivity learning, boolean right) {
        // Assumes four choices: a right index of 3 gives wrong index 0.
        int index = right ? learning.correctChoiceIndex : (learning.correctChoiceIndex + 1) % 4;
        learning.findViewById(LearningActivity.choiceButtonIds[index]).performClick();
        idle(1100);
    }

    /** Answers every question right, going on after each, until the end screen. */
    static void answerAllRight(LearningActivity learning) {
        while (learning.screenState != 5) {
            // learnMode 5 uses cards instead of choice buttons, so each question is flipped and
            // then confirmed.
            if (learning.learnMode == 5) {
                learning.findViewById(R.id.flipCardButton).performClick();
                learning.findViewById(R.id.okCardButton).performClick();
                idle(100);
            } else {
                choose(learning, true);
                // State 4 waits on the next button; state 5 ends the loop.
                if (learning.screenState == 4) learning.findViewById(R.id.nextButton).performClick();
                idle(1100);
            }
        }
    }

    /**
     * Returns the first column of the first row, so the query must yield a row, as a COUNT(*)
     * always does.
     */
    static int count(android.database.sqlite.SQLiteDatabase db, String sql, String... args) {
        android.database.Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The first view under root whose text is exactly text, or null. */
    static View findText(View root, String text) {
        // Searches depth-first, parent before children. contentEquals compares characters, so
        // styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
