/*
 * Runs JavaScript in the shared WebView on the main thread. ScriptHandler turns numbered messages
 * into "javascript:" URLs that call functions on the page's sdkSocket and SdkList objects, and
 * runScript loads those URLs. Several cases splice msg.obj directly into the call, so the sender
 * must pass valid JSON or script text. runScript depends on AppConfig.webView and
 * AppConfig.pageLoaded, which ChatManager resets on quit.
 */
package sdk.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.util.Logger;
import config.AppConfig;

/**
 * Exec javascript in web page.
 */
public final class JsBridge {

    /**
     * This is a main-looper handler, so loadUrl runs on the UI thread, and runScript also uses it
     * to post delayed scripts.
     */
    public static final ScriptHandler handler = new ScriptHandler(Looper.getMainLooper());

    public static final class JsBridgeHolder {
        public static final JsBridge instance = new JsBridge();
    }

    public static final class ScriptHandler extends Handler {

        public ScriptHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown codes are ignored.
            switch (msg.what) {
                case 96: {
                    // The message object is wrapped in a one-element array, so the page receives
                    // receiveMsg([{...}]) rather than a bare object.
                    JSONObject message = (JSONObject) msg.obj;
                    JSONArray array = new JSONArray();
                    array.put(message);
                    String script = "javascript:sdkSocket.receiveMsg(" + array + ")";
                    runScript(script);
                    break;
                }
                case 32: {
                    String info = (String) msg.obj;
                    // info is inserted verbatim. For example, obj {"id":1} yields
                    // javascript:sdkSocket.talkinfo({"id":1}).
                    String script = "javascript:sdkSocket.talkinfo(" + info + ")";
                    runScript(script);
                    break;
                }
                case 80: {
                    String info = (String) msg.obj;
                    String script = "javascript:sdkSocket.inTalkPage(" + info + ")";
                    runScript(script);
                    break;
                }
                case 112: {
                    String script = "javascript:sdkSocket.outTalkPage()";
                    runScript(script);
                    break;
                }
                case 16: {
                    String config = (String) msg.obj;
                    String script = "javascript:SdkList.chatConfig(" + config + ")";
                    runScript(script);
                    break;
                }
                case 64: {
                    String info = (String) msg.obj;
                    String script = "javascript:sdkSocket.registerInfo(" + info + ")";
                    runScript(script);
                    break;
                }
                case 128: {
                    String script = "javascript:sdkSocket.quitService()";
                    runScript(script);
                    break;
                }
                case 48: {
                    // Connect info is sent only once the socket is ready; otherwise the message is
                    // dropped, not queued.
                    if (AppConfig.socketReady) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("system", "Android");
                            object.put("appId", AppConfig.appId);
                            object.put("appName", AppConfig.appName);
                            object.put("pushType", AppConfig.pushType);
                            object.put("token", AppConfig.token);
                            // These four fields are always sent as empty strings.
                            object.put("firstLogin", "");
                            object.put("AdvertisementId", "");
                            object.put("visitHeadUrl", "");
                            object.put("visitNickName", "");
                            object.put("visitorId", AppConfig.visitorId);
                            object.put("groupCompanyId", AppConfig.companyId);
                            String script = "javascript:sdkSocket.connectSuccess(" + object + ")";
                            runScript(script);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            Logger.e(exception.getLocalizedMessage());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * With no WebView the script is discarded. If the page has not loaded yet, the script is
     * wrapped in a ScriptRunnable and posted to the main handler 100 ms later instead of being
     * loaded now.
     */
    public static void runScript(String script) {
        if (AppConfig.webView != null) {
            if (AppConfig.pageLoaded) {
                AppConfig.webView.loadUrl(script);
            } else {
                handler.postDelayed(new ScriptRunnable(script), 100);
            }
        }
    }
}
