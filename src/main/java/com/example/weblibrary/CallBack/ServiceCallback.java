/*
 * Listener stored by quitService that reports how the quit ended.
 */
package com.example.weblibrary.CallBack;

public interface ServiceCallback {
    void onQuitSuccess();

    void onQuitFailed();
}
