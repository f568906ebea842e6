package com.example.weblibrary.ChatExchange;

import android.os.Message;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import io.socket.client.Socket;
import sdk.chat.ChatManager;
import sdk.socket.SocketManager;
import sdk.util.Logger;

/**
 * What the chat page calls, as window.Android.
 */
public final class JSAndroid {

    /**
     * Sends the visitor's text to the service over the socket.
     */
    @JavascriptInterface
    public void sendMessage(String content) {
        Socket socket = SocketManager.SocketManagerHolder.instance.socket;
        if (socket == null) {
            Logger.e("sendMessage: no socket");
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("sender", "1");
            message.put("visitorId", AppConfig.visitorId);
            message.put("arg", AppConfig.sdkArg);
            message.put("content", content);
            socket.emit("message", message);
        } catch (JSONException e) {
            Logger.e(e.getLocalizedMessage());
        }
    }

    /**
     * Tells that the visitor has read the unread messages.
     */
    @JavascriptInterface
    public void readMessage() {
        Message message = ChatManager.handler.obtainMessage(262, AppConfig.visitorId);
        ChatManager.handler.sendMessage(message);
    }
}
