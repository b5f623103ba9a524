/*
 * Receives each remote-config setting as an AnalyticsManager.IntervalKey ordinal plus value.
 */
package com.quanovia.lib;

public interface IntervalListener {
    void onIntervalChanged(int key, int value);
}
