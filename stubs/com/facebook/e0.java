/*
 * Stand-in for the Facebook SDK's callback type, under the name the code uses.
 */
package com.facebook;

public interface e0<T> {
    void a(T result);

    void b();

    void c(g0 error);
}
