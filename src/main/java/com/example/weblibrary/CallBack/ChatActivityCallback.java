/*
 * Single-method listener that startChatActivity stores on ChatManager's instance.
 */
package com.example.weblibrary.CallBack;

public interface ChatActivityCallback {
    void onChatActivityFinished();
}
