/*
 * FacebookLogin reports true once a user id is stored, otherwise false.
 */
package com.quanovia.lib;

public interface LoginCallback {
    void onLoginResult(boolean success);
}
