/*
 * Robolectric tests of the chat module, covering init, login, starting and leaving the chat
 * screen, and the scripts sent to the chat page. setUp clears the shared AppConfig page and login
 * state, runs module.init against a plain host activity, and idles the main looper so the
 * asynchronous init finishes. page is a WebView that records loadUrl calls instead of loading
 * them, so the javascript: URLs can be compared as strings. Messages posted to ChatManager.handler
 * with codes 259 and 261 stand for events arriving later, and JsBridge.runScript is tested for
 * holding scripts until a loaded page is present.
 */
package io.jf.stp.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.example.weblibrary.Activity.KFChatActivity;
import com.example.weblibrary.Bean.TitleTheme;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.ChatExchange.JSAndroid;
import com.example.weblibrary.Manager.ChatConfigManager;
import com.example.weblibrary.Manager.VP53Manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import chat.web.ChatWebViewClient;
import config.AppConfig;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.jf.stp.util.SPUtils;
import sdk.chat.ChatManager;
import sdk.chat.JsBridge;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The chat module's jobs through Kf53Module and the chat library's own entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCoreTest {
    private Activity host;
    private Kf53Module module;
    private Recorder page;

    /** The chat page, recording the scripts it is given. */
    static class Recorder extends WebView {
        final List<String> urls = new ArrayList<>();

        Recorder(Context context) {
            super(context);
        }

        /**
         * Records the URL and never calls the real loadUrl, so no script runs.
         */
        @Override
        public void loadUrl(String url) {
            urls.add(url);
        }
    }

    @Before
    public void setUp() {
        // AppConfig is static and shared by all tests, so each test starts with no page and no
        // login.
        AppConfig.webView = null;
        AppConfig.pageLoaded = false;
        AppConfig.isLogin = false;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new Kf53Module();
        // The module reaches the host activity through this instance.
        module.mUniSDKInstance = new UniSDKInstance(host);
        module.init();
        idle();
        page = new Recorder(host);
    }

    private static void idle() {
        // Runs tasks posted with delays of up to 200 ms, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private Intent nextStarted() {
        // Activities the module starts are recorded on the application's shadow.
        return shadowOf(host.getApplication()).getNextStartedActivity();
    }

    @Test
    public void initReadsTheManifestAndKeepsTheChatLook() {
        // The app id and the arg come from the test app's manifest.
        assertEquals("app_demo", AppConfig.appId);
        assertEquals("72000", AppConfig.sdkArg);
        assertEquals("", AppConfig.token); // registerPush, from onInitSuccess
        ChatConfigManager look = VP53Manager.getInstance().getChatConfigManager();
        assertEquals(TitleTheme.black, look.titleTheme);
        // The look keeps a black title theme and the back arrow icon.
        assertEquals(R.drawable.ic_arrow_back_20dp, look.titleBackImage);
    }

    @Test
    public void initFailsOnAnEmptyAppIdOrArg() {
        List<String> answers = new ArrayList<>();
        InitCallback callback = new InitCallback() {
            @Override
            public void onInitSuccess() {
                answers.add("ok");
            }

            @Override
            public void onInitError(String error) {
                answers.add("error");
            }
        };
        // An empty app id or an empty arg each ends in onInitError; the callbacks come only after
        // the looper idles.
        VP53Manager.getInstance().initSDK("", "72000", false, host, callback);
        idle();
        VP53Manager.getInstance().initSDK("app_demo", "", false, host, callback);
        idle();
        VP53Manager.getInstance().initSDK("app_demo", "72000", false, host, callback);
        idle();
        assertEquals(List.of("error", "error", "ok"), answers);
    }

    @Test
    public void loginAndStartMakesThePageThenLoadsTheListAndOpensTheChatOnce() throws Exception {
        // The stored visitor id is keyed by "single_visitorID" plus customId and is read back into
        // AppConfig.loginInfo.
        SPUtils.save("single_visitorIDu1", "v9");
        module.loginAndStart(JSONObject.parseObject("{\"customId\":\"u1\",\"name\":\"Li\"}"));
        assertEquals("v9", AppConfig.loginInfo);
        assertTrue(AppConfig.isLogin);
        WebView web = AppConfig.webView;
        ShadowWebView shadow = shadowOf(web);
        // loginAndStart creates AppConfig.webView, loads the bundled m_sdk.html with JavaScript
        // on, and adds a JSAndroid named "Android" and a ChatWebViewClient.
        assertEquals("file:///android_asset/m_sdk.html", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof JSAndroid);
        assertTrue(shadow.getWebViewClient() instanceof ChatWebViewClient);

        // The recorder is swapped in before onPageFinished, so the scripts sent after the load
        // land in it.
        AppConfig.webView = page;
        shadow.getWebViewClient().onPageFinished(page, "file:///android_asset/m_sdk.html");
        idle();
        // Three scripts in order: registerInfo with the profile ("name" sent as customName),
        // chatConfig with the default welcome text, then talkinfo with the visitor id; after them
        // the chat screen is started.
        assertEquals(3, page.urls.size());
        assertTrue(page.urls.get(0), page.urls.get(0).startsWith("javascript:sdkSocket.registerInfo(")
                && page.urls.get(0).contains("\"customName\":\"Li\""));
        assertTrue(page.urls.get(1).contains("SdkList.chatConfig(") && page.urls.get(1).contains("欢迎您的咨询"));
        assertTrue(page.urls.get(2).startsWith("javascript:sdkSocket.talkinfo(") && page.urls.get(2).contains("v9"));
        assertEquals(KFChatActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A 259 message carrying the visitor id stands for a login succeeding later; the 700 ms
        // sleep with idles lets any delayed start run, and none is expected.
        ChatManager.handler.obtainMessage(259, "v9").sendToTarget(); // the login succeeds later
        idle();
        Thread.sleep(700);
        idle();
        assertNull(nextStarted()); // the chat is open already
    }

    @Test
    public void startChatSendsTheProfileAndOpensTheChatScreen() {
        SPUtils.save("single_visitorIDu2", "v7");
        AppConfig.webView = page;
        AppConfig.pageLoaded = true;
        module.startChat(JSONObject.parseObject("{\"customId\":\"u2\",\"name\":\"Li\",\"mobile\":\"138\"}"));
        // startChat passes the arg, style "1", an empty title and "[]" as the message list.
        Intent intent = nextStarted();
        assertEquals("72000", intent.getStringExtra("arg"));
        assertEquals("1", intent.getStringExtra("style"));
        assertEquals("", intent.getStringExtra("title"));
        assertEquals("[]", intent.getStringExtra("chatMessagesStr"));
        Robolectric.buildActivity(KFChatActivity.class, intent).setup();
        idle();
        // The profile's mobile is sent as "phone", and creating the screen sends inTalkPage with
        // the arg, the style and the messages.
        assertTrue(page.urls.get(0).contains("\"phone\":\"138\""));
        assertEquals("javascript:sdkSocket.inTalkPage(72000,1,[])", page.urls.get(1));
    }

    /**
     * Builds a chat screen directly, with arg "72000", style "1" and the given title.
     */
    private KFChatActivity chat(String title) {
        Intent intent = new Intent(host, KFChatActivity.class).putExtra("arg", "72000")
                .putExtra("title", title).putExtra("style", "1");
        return Robolectric.buildActivity(KFChatActivity.class, intent).setup().get();
    }

    /**
     * Posts a 261 message whose msgList holds a null and one entry with sender "2" and the given
     * worker and company names, then runs the looper.
     */
    private static void talk(String worker, String company) {
        String body = "{\"msgList\":[null,{\"sender\":\"2\",\"workerName\":\"" + worker
                + "\",\"companyName\":\"" + company + "\"}]}";
        ChatManager.handler.obtainMessage(261, body).sendToTarget();
        idle();
    }

    @Test
    public void aNewTalkNamesTheChatUnlessATitleWasGivenAndIsCached() {
        KFChatActivity first = chat("");
        talk("Wang", "Acme");
        // An empty title lets the worker's name become the title.
        assertEquals("Wang", first.titleView.getText().toString());

        KFChatActivity titled = chat("Help");
        talk("", "Acme");
        // A given title is kept.
        assertEquals("Help", titled.titleView.getText().toString());

        // A later screen with no title shows the name cached from the last talk, here "Acme".
        assertEquals("Acme", chat(null).titleView.getText().toString());
    }

    @Test
    public void leavingTheChatTellsThePageAndTheCallbackOnce() {
        AppConfig.webView = page;
        AppConfig.pageLoaded = true;
        int[] finished = {0};
        // The callback counts how often it runs.
        VP53Manager.getInstance().startChatActivity("72000", "1", "", host, new ArrayList<>(), () -> finished[0]++);
        Intent intent = nextStarted();
        ActivityController<KFChatActivity> back = Robolectric.buildActivity(KFChatActivity.class, intent).setup();
        // The back press sends outTalkPage to the page.
        back.get().onBackPressed();
        idle();
        assertEquals("javascript:sdkSocket.outTalkPage()", page.urls.get(page.urls.size() - 1));
        back.destroy();

        // A second screen from the same intent leaves through the toolbar's home item, which also
        // sends outTalkPage and finishes.
        ActivityController<KFChatActivity> home = Robolectric.buildActivity(KFChatActivity.class, intent).setup();
        page.urls.clear();
        assertTrue(home.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        idle();
        assertEquals(List.of("javascript:sdkSocket.outTalkPage()"), page.urls);
        assertTrue(home.get().isFinishing());
        home.destroy();
        idle();
        // The callback ran once over both screens and both exits.
        assertEquals(1, finished[0]);
    }

    @Test
    public void scriptsWaitForThePageAndAreDroppedWithoutOne() {
        AppConfig.webView = page;
        // Both scripts are held while the page is not loaded and run in order once pageLoaded is
        // true and the looper idles.
        JsBridge.runScript("javascript:a()");
        JsBridge.runScript("javascript:b()");
        idle();
        assertTrue(page.urls.isEmpty());
        AppConfig.pageLoaded = true;
        idle();
        assertEquals(List.of("javascript:a()", "javascript:b()"), page.urls);

        AppConfig.pageLoaded = false;
        // The script is queued while no WebView is set, and after the looper runs it never reaches
        // the page.
        JsBridge.runScript("javascript:c()");
        AppConfig.webView = null;
        idle();
        AppConfig.webView = page;
        AppConfig.pageLoaded = true;
        idle();
        assertEquals(2, page.urls.size());
        // The held script did not replace AppConfig.webView either.
        assertSame(page, AppConfig.webView);
    }
}
