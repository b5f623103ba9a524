/*
 * Starts AppActivity under Robolectric and checks that each AnalyticsManager log call produces one
 * analytics log line carrying its parameters. It also checks that remote config reports its eight
 * interval defaults and sets its flags. Log lines are read by tag through TestApp.log, and game
 * callbacks through TestApp.gameLog.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private ActivityController<AppActivity> app;
    /**
     * A singleton shared by every test. A listener cleared in one test is restored by the next
     * start, because onCreate registers it again.
     */
    private final AnalyticsManager analytics = AnalyticsManager.getInstance();

    @Before
    public void start() {
        app = TestApp.start();
    }

    @After
    public void finish() {
        // Destroying runs onDestroy, which also tears down the Bluetooth manager.
        app.destroy();
    }

    /** The analytics stand-in's line for that event, which must carry each of the params. */
    private static void assertEvent(String name, String... params) {
        // Only the first matching line is checked. The ", " after the name keeps "level_up" from
        // matching a longer name such as "level_up_x".
        for (String line : TestApp.log("FA")) {
            if (line.startsWith("Logging event: name=" + name + ", ")) {
                for (String param : params) {
                    assertTrue(line, line.contains(param));
                }
                return;
            }
        }
        fail("no event " + name + " in " + TestApp.log("FA"));
    }

    @Test
    public void eachLogCallRecordsItsEvent() {
        analytics.earnVirtualCurrency(500);
        analytics.spendVirtualCurrency("table_fee", 20);
        analytics.logLevelUp("tiger", 3);
        analytics.logPostScore("tiger", 3, 1200);
        analytics.logCustomEvent("shop_open", "tab", "gems");
        analytics.logEvent("tutorial_done");
        analytics.logEventWithParameter("invite", "line");

        // The value is logged as 500.0, a double, and the currency name is always chips.
        assertEvent("earn_virtual_currency", "value=500.0", "virtual_currency_name=chips");
        assertEvent("spend_virtual_currency", "item_name=table_fee", "value=20.0", "virtual_currency_name=chips");
        assertEvent("level_up", "character=tiger", "level=3");
        assertEvent("post_score", "character=tiger", "level=3", "value=1200");
        assertEvent("shop_open", "tab=gems");
        // An event with no parameters is logged with an empty Bundle.
        assertEvent("tutorial_done", "params=Bundle[{}]");
        assertEvent("invite", "invite=line");
        // Exactly seven lines, so no call logs twice or adds an extra event.
        assertEquals(7, TestApp.log("FA").size());
    }

    private static List<String> intervals() {
        return TestApp.gameLog().stream().filter(line -> line.startsWith("onIntervalChanged"))
                .collect(Collectors.toList());
    }

    @Test
    public void remoteConfigSendsTheDefaultsTwiceAndSetsTheFlags() {
        // Keys 0 to 7, each with its default, in this order; start produces the whole sequence
        // twice.
        List<String> once = Arrays.asList("onIntervalChanged 0 180", "onIntervalChanged 1 60",
                "onIntervalChanged 2 300", "onIntervalChanged 3 300", "onIntervalChanged 4 1",
                "onIntervalChanged 5 5", "onIntervalChanged 6 600", "onIntervalChanged 7 0");
        List<String> twice = new ArrayList<>(once);
        twice.addAll(once);
        assertEquals(twice, intervals());
        assertEquals(Arrays.asList("setAutoLogAppEvents:true", "setAutoLogAppEvents:true"), TestApp.log("e").stream()
                .filter(line -> line.startsWith("setAutoLogAppEvents")).collect(Collectors.toList()));

        // Without a listener nothing is sent, and the two flags still follow the config.
        ShadowLog.clear();
        analytics.setIntervalListener(null);
        // Set to false first, so the assertTrue afterwards proves that initRemoteConfig sets it.
        analytics.useLowEndAds = false;
        analytics.initRemoteConfig();
        // Runs whatever the config work posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), intervals());
        assertTrue(analytics.useLowEndAds);
        assertEquals(Arrays.asList("setAutoLogAppEvents:true", "setAutoLogAppEvents:true"), TestApp.log("e"));
    }
}
