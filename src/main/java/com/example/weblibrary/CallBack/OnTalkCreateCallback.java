/*
 * A listener that receives one session id string per call.
 */
package com.example.weblibrary.CallBack;

public interface OnTalkCreateCallback {
    void onTalkCreate(String sessionId);
}
