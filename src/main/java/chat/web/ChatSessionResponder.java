/*
 * Handles the outcome of the login request for one ChatSession. A body that parses is reduced to
 * its server_response and passed to ChatSession.handleLoginResponse. An I/O failure, or a body
 * without a parsable server_response, schedules the owner's retryTask after a delay chosen from
 * retryCount. Nothing happens except a debug log while AppConfig.isLogin is false.
 */
package chat.web;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import sdk.util.Logger;

/**
 * 请求失败时按重试次数延迟 3s、10s 或 20s 再次请求
 */
public final class ChatSessionResponder implements ResponseCallback {
    public final ChatSession owner;

    public ChatSessionResponder(ChatSession owner) {
        this.owner = owner;
    }


    @Override
    public final void handleResponse(String body) {
        if (AppConfig.isLogin) {
            try {
                JSONObject obj = new JSONObject(body);
                JSONObject serverResponse = obj.getJSONObject("server_response");
                // JSON errors inside handleLoginResponse are caught there and do not retry; only
                // parse failures at this level do.
                ChatSession.handleLoginResponse(owner, body, serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.e(e.getLocalizedMessage());
                // 重复调用请求
                if (owner.retryCount < 5) {
                    owner.handler.postDelayed(owner.retryTask, 3000);
                } else if(owner.retryCount < 10){
                    owner.handler.postDelayed(owner.retryTask, 10000);
                } else{
                    owner.handler.postDelayed(owner.retryTask, 20000);
                }
            }
        } else {
            Logger.d("isLogin: false");
        }
    }

    @Override
    public final void handleFailure(IOException e) {
        if (AppConfig.isLogin) {
            e.printStackTrace();
            Logger.e(e.getLocalizedMessage());
            if (owner.retryCount < 5) {
                owner.handler.postDelayed(owner.retryTask, 3000);
            } else if(owner.retryCount < 10){
                owner.handler.postDelayed(owner.retryTask, 10000);
            } else{
                owner.handler.postDelayed(owner.retryTask, 20000);
            }
        } else {
            Logger.d("isLogin: false");
        }
    }
}
