/*
 * Holds the one socket to the chat service and the listeners that turn its events into handler
 * messages and into the shared AppConfig.socketReady flag. connect only starts SocketConnectTask
 * on a new thread, and disconnect takes the socket out of the field before closing it. A connect
 * event sets socketReady and sends JsBridge message 48, and a disconnect event clears the flag.
 * Incoming messages go to JsBridge as 96 and SDK events go to ChatManager as 263, while error,
 * timeout and reconnect events are only logged.
 */
package sdk.socket;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

import config.AppConfig;
import sdk.chat.ChatManager;
import sdk.chat.JsBridge;
import sdk.util.Logger;

/**
 * The socket to the chat service. SocketConnectTask opens it and registers the listeners below.
 */
public final class SocketManager {
    public static final class SocketManagerHolder {
        public static final SocketManager instance = new SocketManager();
    }

    /**
     * Volatile so that a socket set on one thread is seen by disconnect running on another.
     */
    public volatile Socket socket;

    private SocketManager() {
    }

    /**
     * Opens the socket on a background thread, closing any earlier one first.
     */
    public void connect() {
        new Thread(new SocketConnectTask(this), "SocketConnect").start();
    }

    public void disconnect() {
        // Reading the field once and nulling it before closing means a second disconnect sees null
        // and does not close the same socket again.
        Socket current = socket;
        socket = null;
        if (current != null) {
            // off() with no arguments drops every listener first, so the disconnect event that
            // closing may fire does not reach onDisconnectListener.
            current.off();
            current.disconnect();
        }
        // Cleared even when no socket was open, so the flag is false after any disconnect call.
        AppConfig.socketReady = false;
    }

    public final Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.d("socket connected");
            AppConfig.socketReady = true;
            // 通知页面连接成功
            JsBridge.handler.sendEmptyMessage(48);
        }
    };

    public final Emitter.Listener onDisconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.d("socket disconnected");
            AppConfig.socketReady = false;
        }
    };

    public final Emitter.Listener onMessageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The payload must be a JSONObject, because the cast throws on any other type before
            // anything is sent.
            JsBridge.handler.obtainMessage(96, (JSONObject) args[0]).sendToTarget();
        }
    };

    public final Emitter.Listener onSdkListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // String.valueOf accepts any payload, so a null first argument becomes the text
            // "null".
            ChatManager.handler.obtainMessage(263, String.valueOf(args[0])).sendToTarget();
        }
    };

    public final Emitter.Listener onErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.e("socket error: " + describe(args));
        }
    };

    public final Emitter.Listener onConnectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.e("socket connect_error: " + describe(args));
        }
    };

    public final Emitter.Listener onConnectTimeoutListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.e("socket connect_timeout: " + describe(args));
        }
    };

    public final Emitter.Listener onReconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.d("socket reconnect: " + describe(args));
        }
    };

    /**
     * Only the first argument is shown, and a call with no arguments gives an empty string.
     */
    private static String describe(Object... args) {
        return args.length > 0 ? String.valueOf(args[0]) : "";
    }
}
