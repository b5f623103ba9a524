/*
 * Checks MemoryUtil under Robolectric for three things: its size formatting, its low-end cut-off
 * and the log lines it writes. The memory tests first install total and available figures on the
 * shadow ActivityManager. They then call MemoryUtil with the application context and compare its
 * answer, or the lines it logged under a tag.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilTest {
    private static final long GIB = 1L << 30;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts the figures on the shadow of the application's ActivityManager, so any later memory
     * query made by MemoryUtil reads them; it must run before the call under test.
     */
    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void formatSizeStepsThroughBinaryUnits() {
        assertEquals("1023.00 byte", MemoryUtil.formatSize(1023));
        // 1536 / 1024 = 1.5, so the size steps up once to KB; 1023 stays below the first step and
        // keeps the byte unit.
        assertEquals("1.50 KB", MemoryUtil.formatSize(1536));
        assertEquals("1.00 MB", MemoryUtil.formatSize(1L << 20));
        assertEquals("2.50 GB", MemoryUtil.formatSize(5 * GIB / 2));
        assertEquals("1.00 TB", MemoryUtil.formatSize(1L << 40));
        assertEquals("1.00 Pb", MemoryUtil.formatSize(1L << 50));
        // 1L << 62 is 4 × 2^60, four of the largest unit; the unit names are pinned exactly as
        // written, including their case.
        assertEquals("4.00 Eb", MemoryUtil.formatSize(1L << 62));
    }

    @Test
    public void lowEndIsBelowFourGiB() {
        // 4 GiB minus one byte counts as low end and exactly 4 GiB does not, so the cut-off is a
        // strict less-than.
        setMemory(4 * GIB - 1, GIB);
        assertTrue(MemoryUtil.isLowEndDevice(context));
        setMemory(4 * GIB, GIB);
        assertFalse(MemoryUtil.isLowEndDevice(context));
    }

    @Test
    public void logMemoryInfoLogsTotalAvailableUsedAndPercent() {
        setMemory(8 * GIB, 3 * GIB);
        MemoryUtil.logMemoryInfo(context);
        // With 3 of 8 GiB available, used is 8 − 3 = 5 GiB; available over total is 37.5%, and the
        // expected 37.0 pins that figure with its fraction dropped.
        assertEquals(Arrays.asList("totalMemory:8.00 GB", "availMemory:3.00 GB", "usedMemory:5.00 GB", "precentlong:37.0"),
                TestApp.log("o"));
    }
}
