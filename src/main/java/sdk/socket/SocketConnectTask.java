/*
 * Builds and starts a Socket.IO connection for a SocketManager: it sets the client options,
 * disconnects any previous socket, attaches the manager's listeners and then connects.
 */
package sdk.socket;

import io.socket.client.IO;

import java.net.URISyntaxException;

import sdk.util.Logger;
import config.AppConfig;

public final class SocketConnectTask implements Runnable {

    public final SocketManager manager;

    public SocketConnectTask(SocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            IO.Options options = new IO.Options();
            // The client uses the websocket transport only. After a dropped connection it
            // reconnects with a 1000 ms delay, and each connect attempt times out after 5000 ms.
            // For example, an sdkArg of abc gives the query srv=kfsdk&arg=abc.
            options.transports = new String[] {"websocket"};
            options.reconnection = true;
            options.reconnectionDelay = 1000;
            options.timeout = 5000;
            options.query = "srv=kfsdk&" + "arg=" + AppConfig.sdkArg;
            String url = AppConfig.socketUrl;
            Logger.d("SocketIOClient connecting " + url);
            Logger.d("SocketIOClient connecting query " + options.query);
            // An existing socket is disconnected before being replaced.
            if (manager.socket != null) {
                manager.disconnect();
            }
            // Listeners are attached before connect() so that early connect or error events reach
            // the manager.
            manager.socket = IO.socket(url, options);
            manager.socket.on("error", manager.onErrorListener);
            manager.socket.on("message", manager.onMessageListener);
            manager.socket.on("connect", manager.onConnectListener);
            manager.socket.on("disconnect", manager.onDisconnectListener);
            manager.socket.on("connect_error", manager.onConnectErrorListener);
            manager.socket.on("connect_timeout", manager.onConnectTimeoutListener);
            manager.socket.on("reconnect", manager.onReconnectListener);
            manager.socket.on("com_eiisys_sdk", manager.onSdkListener);
            manager.socket.connect();
        } catch (URISyntaxException exception) {
            exception.printStackTrace();
            Logger.e(exception.getLocalizedMessage());
        }
    }
}
