/*
 * Stand-in for the Facebook SDK's access token tracker, under the name the code uses.
 */
package com.facebook;

public abstract class x0 {
    protected abstract void b(u0 oldAccessToken, u0 currentAccessToken);
}
