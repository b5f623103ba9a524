/*
 * A static pass-through whose lines the tests read back by tag.
 */
package org.cocos2dx.cpp;

import android.util.Log;

/**
 * The game's log, written to android.util.Log at error level.
 */
public class DLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
