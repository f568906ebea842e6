/*
 * Listener that initSDK stores on ChatManager to report the result.
 */
package com.example.weblibrary.CallBack;

public interface InitCallback {
    void onInitSuccess();

    void onInitError(String error);
}
