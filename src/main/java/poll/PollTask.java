package poll;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import config.AppConfig;
import http.ApiClient;
import sdk.chat.ChatManager;
import sdk.util.Logger;

/**
 * One long poll for the visitor's messages. It queues itself again while logged in.
 */
public final class PollTask implements Runnable {
    /** Wait before polling again after a failed poll. */
    private static final long RETRY_DELAY = 3000;

    public final LongPollingClient client;

    public PollTask(LongPollingClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            String url = AppConfig.serverUrl + "/poll?visitorId=" + ApiClient.encode(AppConfig.visitorId)
                    + "&companyId=" + ApiClient.encode(AppConfig.companyId);
            String body = ApiClient.get(url, 60000);
            if (hasMessages(body)) {
                // 新消息
                ChatManager.handler.obtainMessage(261, body).sendToTarget();
            }
        } catch (IOException e) {
            Logger.e("poll: " + e.getLocalizedMessage());
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (AppConfig.isLogin) {
            client.executor.execute(this);
        }
    }

    /**
     * True for a JSON object whose msgList is a non-empty array. A malformed body is logged.
     */
    static boolean hasMessages(String body) throws IOException {
        JsonElement list;
        try {
            list = JsonParser.parseString(body).getAsJsonObject().get("msgList");
        } catch (RuntimeException e) {
            // A service that answers garbage gets the same pause as one that is down.
            throw new IOException("bad poll answer: " + body, e);
        }
        return list instanceof JsonArray && ((JsonArray) list).size() > 0;
    }
}
