/*
 * Helpers the app tests share. One launches AppActivity through Robolectric's lifecycle, and
 * others read back the lines that ShadowLog captured. idleUntil runs the main looper, so work
 * posted from other threads is done before a condition is checked.
 */
package com.quanovia.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does and reads what it logs.
 */
final class TestApp {
    static ActivityController<AppActivity> start() {
        // setup() drives the activity through create, start and resume, as a launch does.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Collects the messages logged under the tag, in the order they were logged.
     */
    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** What AppActivity handed on to the game, a line a callback. */
    static List<String> gameLog() {
        return log("AppActivity");
    }

    /** Runs the main looper until the condition holds, for what other threads post to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up 5 seconds after the call starts.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Running the queued main-looper tasks before each check lets posted callbacks change
            // what the condition reads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop; its message shows what the game had been
                // handed so far.
                fail("timed out; the game got " + gameLog());
            }
            // A short pause leaves the other threads time to post more work.
            Thread.sleep(10);
        }
    }
}
