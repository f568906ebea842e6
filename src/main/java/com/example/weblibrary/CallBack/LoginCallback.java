/*
 * Listener that loginService stores on ChatManager before logging in.
 */
package com.example.weblibrary.CallBack;

public interface LoginCallback {
    void onLoginSuccess(String visitorId);

    void onLoginError(String error);

    void onLoadFinish();
}
