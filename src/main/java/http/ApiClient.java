package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import chat.web.ResponseCallback;
import config.AppConfig;
import sdk.util.Logger;

/**
 * The login request to the chat service, made on a background thread.
 */
public final class ApiClient {
    public static final ApiClient instance = new ApiClient();

    private ApiClient() {
    }

    /**
     * Sends appId, sdkArg and visitorId to the service's login address. Any status counts as the
     * body it carries; only a failure to reach the service goes to handleFailure.
     */
    public void request(final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    String url = AppConfig.serverUrl + "/login?appId=" + encode(AppConfig.appId)
                            + "&arg=" + encode(AppConfig.sdkArg)
                            + "&visitorId=" + encode(AppConfig.visitorId);
                    Logger.d("login: " + url);
                    body = get(url, 15000);
                } catch (IOException e) {
                    callback.handleFailure(e);
                    return;
                }
                callback.handleResponse(body);
            }
        }, "ApiClient").start();
    }

    public static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * GETs the address and returns the body; an error status gives its error body ("" if none).
     */
    public static String get(String address, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(readTimeout);
            int status = connection.getResponseCode();
            InputStream in = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
