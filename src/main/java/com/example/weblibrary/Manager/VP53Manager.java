/*
 * Singleton front end that stores settings in AppConfig's statics and hands callbacks to
 * ChatManager's instance. All actual work happens through Handler messages posted to
 * ChatManager.handler or JsBridge.handler. initSDK has to run first: it sets the context, ids and
 * server addresses that login and the socket read. loginService builds a ChatSession and then
 * resends the applied page config. loadChatList, the config managers' apply() and quitService all
 * reach the page through sendScript or JsBridge messages.
 */
package com.example.weblibrary.Manager;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.example.weblibrary.Bean.WebProphetMessage;
import com.example.weblibrary.CallBack.ChatActivityCallback;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.CallBack.LoginCallback;
import com.example.weblibrary.CallBack.ServiceCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import chat.web.ChatSession;
import config.AppConfig;
import io.socket.client.Socket;
import sdk.chat.ChatManager;
import sdk.chat.JsBridge;
import sdk.socket.SocketManager;
import sdk.util.Logger;
import util.ActivityHolder;

/**
 * The chat library's entry point: init, login, the chat screen and quit.
 */
public final class VP53Manager {
    /**
     * Created eagerly; every call to getInstance returns this object.
     */
    private static final VP53Manager instance = new VP53Manager();

    /**
     * There is only one config manager, so settings applied before login are still there when
     * loginService resends them.
     */
    private final ChatConfigManager chatConfigManager = new ChatConfigManager();

    public static VP53Manager getInstance() {
        return instance;
    }

    /**
     * Answers the callback through ChatManager: onInitSuccess, or onInitError when appId or arg is
     * empty.
     */
    public void initSDK(String appId, String arg, boolean debug, Context context, InitCallback callback) {
        Logger.enabled = debug;
        // AppConfig keeps the application context, not the context that was passed in.
        Context app = context.getApplicationContext();
        AppConfig.context = app;
        AppConfig.appId = appId;
        AppConfig.sdkArg = arg;
        AppConfig.appName = String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager()));
        AppConfig.authority = app.getPackageName() + ".fileprovider";
        try {
            // Reads the server and socket addresses from manifest meta-data; a missing key leaves
            // that address null.
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                AppConfig.serverUrl = metaData.getString("kf53_server_url");
                AppConfig.socketUrl = metaData.getString("kf53_socket_url");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.getLocalizedMessage());
        }
        // The cast requires the application context to be an Application.
        ActivityHolder.register((Application) app);
        ChatManager.ChatManagerHolder.instance.initCallback = callback;
        // Empty or null appId or arg posts 257; otherwise 256 is posted. For example, appId ""
        // with arg "x" posts 257.
        ChatManager.handler.sendEmptyMessage(TextUtils.isEmpty(appId) || TextUtils.isEmpty(arg) ? 257 : 256);
    }

    public void registerPush(String token, String pushType) {
        AppConfig.token = token;
        AppConfig.pushType = pushType;
    }

    /**
     * Creates the chat page once and logs in to the service with the visitor id, which may be
     * empty for a new visitor.
     */
    public void loginService(String visitorId, LoginCallback callback) {
        ChatManager.ChatManagerHolder.instance.loginCallback = callback;
        // The id is kept so the chat screen can log in again with it later.
        AppConfig.loginInfo = visitorId;
        AppConfig.isLogin = true;
        ChatSession session = new ChatSession();
        // The session's handler runs on the main looper.
        session.handler = new Handler(Looper.getMainLooper());
        session.initSession(visitorId);
        // Resends the config applied earlier to the page that was just created; nothing is sent if
        // apply() has not been called.
        chatConfigManager.sendPageConfig();
    }

    public void loadChatList(String visitorId) {
        JSONObject info = new JSONObject();
        try {
            info.put("visitorId", visitorId);
            info.put("appId", AppConfig.appId);
            info.put("arg", AppConfig.sdkArg);
            // Under org.json, a null companyId removes that key, so it is left out of the JSON.
            info.put("companyId", AppConfig.companyId);
        } catch (JSONException e) {
            Logger.e(e.getLocalizedMessage());
        }
        // Code 32 carries the visitor's info string to the page.
        sendScript(32, info.toString());
    }

    public ChatConfigManager getChatConfigManager() {
        return chatConfigManager;
    }

    public VisitorConfigManager getVisitorConfigManager(String arg, String visitorId) {
        // Each call returns a fresh builder that starts with only arg and visitorId.
        return new VisitorConfigManager(arg, visitorId);
    }

    public void startChatActivity(String arg, String style, String title, Context context,
                                  List<WebProphetMessage> messages, ChatActivityCallback callback) {
        ChatManager.ChatManagerHolder.instance.chatActivityCallback = callback;
        new ChatSession().startChat(arg, style, title, context, messages);
    }

    /**
     * Asks the service to end the visit over the socket; its com_eiisys_sdk answer reaches the
     * callback. Without a connected socket the quit fails at once.
     */
    public void quitService(ServiceCallback callback) {
        ChatManager.ChatManagerHolder.instance.serviceCallback = callback;
        // JsBridge gets 128 first, on either path.
        JsBridge.handler.sendEmptyMessage(128);
        Socket socket = SocketManager.SocketManagerHolder.instance.socket;
        if (socket != null && socket.connected()) {
            socket.emit("quit");
        } else {
            // Without a connected socket, ChatManager gets a locally built answer with code "0"
            // instead of one from the service.
            Message message = ChatManager.handler.obtainMessage(263, "{\"code\":\"0\"}");
            ChatManager.handler.sendMessage(message);
        }
    }

    /**
     * Package-private helper used by the config managers; the message carries the string as its
     * obj.
     */
    static void sendScript(int what, String argument) {
        Message message = JsBridge.handler.obtainMessage(what, argument);
        JsBridge.handler.sendMessage(message);
    }
}
