/*
 * Stand-in for the Facebook SDK's exception, under the name the code uses.
 */
package com.facebook;

public class g0 extends RuntimeException {
    public g0(String message) {
        super(message);
    }
}
