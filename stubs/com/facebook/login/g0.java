/*
 * Stand-in for the Facebook SDK's login result, under the name the code uses.
 */
package com.facebook.login;

import com.facebook.u0;

public class g0 {
    private final u0 accessToken;

    public g0(u0 accessToken) {
        this.accessToken = accessToken;
    }
}
