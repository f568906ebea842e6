/*
 * Runs the chat login and opens the chat screen. initSession records the visitor id and builds one
 * shared WebView in AppConfig that loads the bundled page. When AppConfig.isLogin is set, it sends
 * a request whose ChatSessionResponder passes the reply to handleLoginResponse. A successful login
 * posts message 259 to ChatManager's handler and starts polling and the socket; every failure goes
 * through showError, which posts 260. Network and parse failures are retried through retryTask on
 * handler, with delays that lengthen as retryCount grows. startChat is separate: it launches
 * KFChatActivity with the given extras.
 */
package chat.web;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.example.weblibrary.Activity.KFChatActivity;
import com.example.weblibrary.Bean.WebProphetMessage;
import com.example.weblibrary.ChatExchange.JSAndroid;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import http.ApiClient;
import sdk.chat.ChatManager;
import poll.LongPollingClient;
import poll.PollTask;
import sdk.socket.SocketManager;
import sdk.util.Logger;
import web.FileDownloadListener;

public final class ChatSession {
    /**
     * This must be set before any request fails, because ChatSessionResponder posts retryTask to
     * it.
     */
    public Handler handler;

    /**
     * Chooses the retry delay in ChatSessionResponder: below 5 gives 3 s, 5 to 9 gives 10 s, and
     * 10 gives 20 s. RetryTask stops raising it at 10.
     */
    public int retryCount = 0;
    public final RetryTask retryTask = new RetryTask();


    public final void initSession(final String uid) {
        AppConfig.visitorId = uid;
        // Resetting here makes a fresh session begin again at the shortest retry delay.
        retryCount = 0;

        Context context = AppConfig.context;

        // The WebView is created only once and kept in AppConfig, so later calls reuse it and only
        // repeat the login request.
        if (AppConfig.webView == null) {
            Logger.d("Thread init: " + Thread.currentThread());

            // 创建WebView，并设置相关参数
            AppConfig.webView = new WebView(context);
            AppConfig.webView.getSettings().setDatabaseEnabled(true);
            AppConfig.webView.getSettings().setBlockNetworkImage(false); // 解决图片不显示
            AppConfig.webView.getSettings().setJavaScriptEnabled(true); // 支持JavaScript

            // Android 端支持缓存功能
            AppConfig.webView.getSettings().setDomStorageEnabled(true);

            // Exposes JSAndroid to the page's scripts under the global name Android.
            AppConfig.webView.addJavascriptInterface(new JSAndroid(), "Android");
            AppConfig.webView.setDownloadListener(new FileDownloadListener());
            AppConfig.webView.setWebViewClient(new ChatWebViewClient(new ChatPageCallbackImpl()));

            // When this page finishes loading, ChatWebViewClient sets pageLoaded and sends message
            // 258.
            AppConfig.webView.loadUrl("file:///android_asset/m_sdk.html");

        }

        // When not logged in, no request is sent, so no retry is ever scheduled either.
        if (AppConfig.isLogin) {
            ApiClient.instance.request(new ChatSessionResponder(this));
        }
    }


    /**
     * Raises retryCount, capped at 10, and then repeats the login request if the user is still
     * logged in. Each later failure schedules this task again through the responder.
     */
    final class RetryTask implements Runnable {
        @Override
        public final void run() {
            if (retryCount < 10) {
                retryCount += 1;
            }
            if (AppConfig.isLogin) {
                ApiClient.instance.request(new ChatSessionResponder(ChatSession.this));
            }
        }
    }

    /**
     * Success requires status_code "201" and isExpire equal to "n" in any case, so "N" also
     * passes. An empty visitorId keeps the id from initSession, but message 259 still carries the
     * empty string. A missing key ends up in showError here and is not retried.
     */
    public static void handleLoginResponse(ChatSession self, String response, JSONObject serverResponse) {
        try {
            if (serverResponse.get("status_code").toString().equals("201")) {
                JSONObject details = serverResponse.getJSONObject("details");
                String vid = details.get("visitorId").toString();
                if (!vid.isEmpty()) {
                    AppConfig.visitorId = vid;
                }
                AppConfig.companyId = details.get("companyId").toString();
                String isExpire = details.get("isExpire").toString();
                if (isExpire.equalsIgnoreCase("n")) {
                    // 回调为登录成功
                    Message message = ChatManager.handler.obtainMessage();
                    message.what = 259;
                    message.obj = vid;
                    ChatManager.handler.sendMessage(message);

                    final LongPollingClient poll = LongPollingClient.Holder.instance;
                    // Polling and the socket start only after an active, unexpired login.
                    poll.executor.execute(new PollTask(poll));
                    SocketManager.SocketManagerHolder.instance.connect();

                } else {
                    self.showError("账号已到期");
                }
            } else {
                self.showError(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            self.showError(e.getLocalizedMessage());
        }
    }

    /**
     * Logs the text and posts it as message 260, so every login failure reaches ChatManager in one
     * form.
     */
    public final void showError(String message) {
        Logger.e(message);

        // 回调为登录失败
        Message msg = ChatManager.handler.obtainMessage();
        msg.what = 260;
        msg.obj = message;
        ChatManager.handler.sendMessage(msg);
    }


    /**
     * arg is required and style defaults to "1". Each message is Gson-encoded, and the list's
     * toString joins them, so two messages give "[{...}, {...}]" and an empty list gives "[]". A
     * null list sends "".
     */
    public final void startChat(final String arg, String style, final String title, Context context, List<WebProphetMessage> messages) {
        if (arg == null || arg.isEmpty()) {
            throw new IllegalArgumentException("arg is error");
        }

        if (style == null || style.isEmpty()) {
            style = "1";
        }

        String messagesJson = "";
        if (messages != null) {
            ArrayList<String> jsonMessages = new ArrayList<String>();
            for (WebProphetMessage item : messages) {
                Gson gson = new Gson();
                String line = gson.toJson(item);
                jsonMessages.add(line);
            }

            messagesJson = jsonMessages.toString();
        }

        Intent intent = new Intent(context, KFChatActivity.class);

        // 在KFChatActivity中获取接收的数据
        intent.putExtra("arg", arg);
        intent.putExtra("title", title);// 标题的信息
        intent.putExtra("style", style);
        intent.putExtra("chatMessagesStr", messagesJson);

        // context 不一定是 Activity，需要新任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
