/*
 * Receives numbered messages on the main thread and forwards each to the matching app callback
 * stored on the single shared ChatManager instance. Messages sent to the public handler carry a
 * code in what and, for most codes, a String in obj, and CallbackHandler switches on that code.
 * The init, quit and chat-activity callbacks are cleared right after they fire once, while the
 * login, message and talk-create callbacks stay set. A successful quit reply also disconnects the
 * socket and resets the global login and page flags. It also removes the shared WebView held in
 * AppConfig.
 */
package sdk.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;

import com.example.weblibrary.CallBack.ChatActivityCallback;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.CallBack.LoginCallback;
import com.example.weblibrary.CallBack.MessageCallback;
import com.example.weblibrary.CallBack.OnTalkCreateCallback;
import com.example.weblibrary.CallBack.ServiceCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import sdk.socket.SocketManager;
import sdk.util.Logger;
import config.AppConfig;

public final class ChatManager {

    /**
     * The handler is bound to the main looper, so every callback below runs on the UI thread
     * whichever thread sends the message.
     */
    public static final CallbackHandler handler = new CallbackHandler();

    /**
     * This is the holder idiom: the JVM creates instance the first time the holder class is used,
     * and the handler reaches all callbacks only through that one object.
     */
    public static final class ChatManagerHolder {
        public static final ChatManager instance = new ChatManager();
    }

    /**
     * The app sets these public fields, and a null field makes the matching case skip its
     * callback. chatActivityCallback, serviceCallback and initCallback are one-shot: they are
     * nulled right after they fire, so a repeated message does nothing until the app sets them
     * again.
     */
    public ChatActivityCallback chatActivityCallback;
    public ServiceCallback serviceCallback;
    public MessageCallback messageCallback;
    public LoginCallback loginCallback;
    public OnTalkCreateCallback talkCreateCallback;
    public InitCallback initCallback;

    public static final class CallbackHandler extends Handler {

        public CallbackHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes without a case, such as 255 or 265, are ignored.
            switch (msg.what) {
                // Codes 256 and 257 both end the init wait, with success or with an error carrying
                // an empty message, and then drop the callback.
                case 256: {
                    ChatManager cm = ChatManagerHolder.instance;
                    if (cm.initCallback != null) {
                        cm.initCallback.onInitSuccess();
                        cm.initCallback = null;
                    }
                    break;
                }
                case 257: {
                    ChatManager cm = ChatManagerHolder.instance;
                    if (cm.initCallback != null) {
                        cm.initCallback.onInitError("");
                        cm.initCallback = null;
                    }
                    break;
                }
                case 258: {
                    if (ChatManagerHolder.instance.loginCallback != null) {
                        ChatManagerHolder.instance.loginCallback.onLoadFinish();
                    }
                    break;
                }
                // The isLogin flag is reset only when a login callback is registered.
                case 260: {
                    String error = (String) msg.obj;
                    if (ChatManagerHolder.instance.loginCallback != null) {
                        ChatManagerHolder.instance.loginCallback.onLoginError(error);
                        AppConfig.isLogin = false;
                    }
                    break;
                }
                case 259: {
                    String message = (String) msg.obj;
                    if (ChatManagerHolder.instance.loginCallback != null) {
                        ChatManagerHolder.instance.loginCallback.onLoginSuccess(message);
                    }
                    break;
                }
                // The message callback gets the raw JSON text before any parsing, so it still
                // fires when the parsing below fails.
                case 261: {
                    String message = (String) msg.obj;
                    if (ChatManagerHolder.instance.messageCallback != null) {
                        ChatManagerHolder.instance.messageCallback.onNewMessage(message);
                    }
                    try {
                        // The code expects an object with a msgList array. A missing msgList, or
                        // an entry without sender, throws NullPointerException. That exception is
                        // caught below and stops the scan of any remaining entries.
                        JsonObject object = (JsonObject) new JsonParser().parse(message);
                        JsonArray list = (JsonArray) object.get("msgList");
                        for (JsonElement child : list) {
                            if (!(child instanceof JsonNull)) {
                                JsonObject body = (JsonObject) child;
                                String sender = body.get("sender").getAsString();
                                // Only entries with sender "2" can announce a talk, and workerName
                                // takes priority over companyName. The continue makes one entry
                                // fire onTalkCreate at most once. For example,
                                // {"sender":"2","workerName":"w1","companyName":"c1"} gives
                                // onTalkCreate("w1"), and the same entry with an empty workerName
                                // gives onTalkCreate("c1").
                                if (sender != null && sender.equals("2")) {
                                    String workerName = body.has("workerName") ? body.get("workerName").getAsString() : null;
                                    if (workerName != null && !workerName.isEmpty()) {
                                        Logger.d("workerName: " + workerName);
                                        if (ChatManagerHolder.instance.talkCreateCallback != null) {
                                            ChatManagerHolder.instance.talkCreateCallback
                                                    .onTalkCreate(workerName);
                                        }
                                        continue;
                                    }
                                    String companyName = body.has("companyName") ? body.get("companyName").getAsString() : null;
                                    if (companyName != null && !companyName.isEmpty()) {
                                        Logger.d("companyName: " + companyName);
                                        if (ChatManagerHolder.instance.talkCreateCallback != null) {
                                            ChatManagerHolder.instance.talkCreateCallback
                                                    .onTalkCreate(companyName);
                                        }
                                    }
                                }
                            } else {
                                Logger.d("body: JsonNull");
                            }
                        }
                    } catch (JsonParseException | NullPointerException exception) {
                        exception.printStackTrace();
                        Logger.e(exception.getLocalizedMessage());
                    }
                    break;
                }
                case 262: {
                    String message = (String) msg.obj;
                    if (ChatManagerHolder.instance.messageCallback != null) {
                        ChatManagerHolder.instance.messageCallback.onUnreadMessageClear(message);
                    }
                    break;
                }
                case 263: {
                    String message = (String) msg.obj;
                    // A reply that is not JSON or has no code counts as a failed quit.
                    String code = "";
                    try {
                        JsonParser jsonParser = new JsonParser();
                        JsonObject jsonObject = jsonParser.parse(message).getAsJsonObject();
                        code = jsonObject.get("code").getAsString();
                    } catch (RuntimeException exception) {
                        Logger.e("quit reply: " + message);
                    }
                    // Only code "1" counts as success. The socket is disconnected before the
                    // success callback fires, and after it the login and page flags are cleared.
                    if (code.equals("1")) {
                        SocketManager.SocketManagerHolder.instance.disconnect();
                        ChatManager cm = ChatManagerHolder.instance;
                        if (cm.serviceCallback != null) {
                            cm.serviceCallback.onQuitSuccess();
                            cm.serviceCallback = null;
                        }
                        AppConfig.isLogin = false;
                        AppConfig.pageLoaded = false;
                        if (AppConfig.webView != null) {
                            // The WebView is detached from its parent layout, its cache is cleared
                            // and the shared reference is nulled, so JsBridge.runScript discards
                            // scripts until a new WebView is set.
                            LinearLayout layout = (LinearLayout) AppConfig.webView.getParent();
                            if (layout != null) {
                                layout.removeView(AppConfig.webView);
                            }
                            AppConfig.webView.clearCache(false);
                            AppConfig.webView = null;
                        }
                    } else {
                        // Any other code, including the empty default, reports a failed quit and
                        // leaves the socket, the flags and the WebView untouched.
                        ChatManager cm = ChatManagerHolder.instance;
                        if (cm.serviceCallback != null) {
                            cm.serviceCallback.onQuitFailed();
                            cm.serviceCallback = null;
                        }
                    }
                    break;
                }
                case 264: {
                    // Code 264 tells the app once that the chat screen finished.
                    ChatManager cm = ChatManagerHolder.instance;
                    if (cm.chatActivityCallback != null) {
                        cm.chatActivityCallback.onChatActivityFinished();
                        cm.chatActivityCallback = null;
                    }
                    break;
                }
            }
        }
    }
}
