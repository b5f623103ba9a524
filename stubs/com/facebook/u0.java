/*
 * Stand-in for the Facebook SDK's access token, under the name the code uses: the login stand-in
 * makes the current one.
 */
package com.facebook;

public final class u0 {
    private static u0 current;
    private final String userId;

    public u0(String userId) {
        this.userId = userId;
    }

    public static synchronized u0 b() {
        return current;
    }

    public static synchronized void setCurrent(u0 token) {
        current = token;
    }

    public String c() {
        return userId;
    }
}
