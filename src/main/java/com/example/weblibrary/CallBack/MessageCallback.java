/*
 * A listener with two methods, each taking one string.
 */
package com.example.weblibrary.CallBack;

public interface MessageCallback {
    void onNewMessage(String data);

    void onUnreadMessageClear(String visitorId);
}
