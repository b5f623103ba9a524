/*
 * Stand-in for the Facebook SDK's settings, under the name the code uses; no registry here serves
 * the SDK, and sign-in is not rebuilt.
 */
package com.facebook;

public final class k0 {
    private static boolean autoLogAppEvents = true;

    public static String s() {
        return "stand-in";
    }

    public static void V(boolean enabled) {
        autoLogAppEvents = enabled;
    }
}
