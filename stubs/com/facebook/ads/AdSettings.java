/*
 * Stand-in for the Facebook Audience Network ad settings: it only keeps what it is given.
 */
package com.facebook.ads;

public final class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int country;
    private static int state;

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        AdSettings.dataProcessingOptions = options.clone();
        AdSettings.country = country;
        AdSettings.state = state;
    }
}
