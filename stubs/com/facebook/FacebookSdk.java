/*
 * Stand-in for the Facebook SDK's settings. The SDK's Android archives are served, but Maven cannot
 * resolve what they depend on, and sign-in is not rebuilt.
 */
package com.facebook;

public final class FacebookSdk {
    private static boolean autoLogAppEvents = true;

    public static String getSdkVersion() {
        // A fixed string here, not the SDK's real version.
        return "stand-in";
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEvents = enabled;
    }
}
