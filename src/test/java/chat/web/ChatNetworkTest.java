/*
 * Drives the plugin module against a local chat service started once for the class. The tests log
 * in, fake a loaded page with a WebView that records its scripts, and check the poll, the socket,
 * quitting, login retries and message handling. The test instance itself is the MessageCallback,
 * and titles records each title callback. waitFor runs Robolectric's main looper by hand and
 * rechecks a condition until it holds or 10 seconds pass. setUp resets the shared AppConfig state,
 * and tearDown stops polling and the socket so neither carries into the next test.
 */
package chat.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.example.weblibrary.Activity.KFChatActivity;
import com.example.weblibrary.CallBack.MessageCallback;
import com.example.weblibrary.CallBack.ServiceCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import chatservice.ChatService;
import config.AppConfig;
import http.ApiClient;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.jf.stp.uniplugin.Kf53Module;
import poll.LongPollingClient;
import poll.PollTask;
import sdk.chat.ChatManager;
import sdk.socket.SocketManager;

/**
 * Login, poll, socket and quit against the chat service stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatNetworkTest implements MessageCallback {
    /**
     * Passed to the service, and also the wait, plus 200 ms, before an agent message is posted in
     * agentMessageComesByPollAndBySocket.
     */
    private static final long HOLD = 300;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the test thread can stream over the recorded scripts while another thread
     * adds one.
     */
    private final List<String> scripts = new CopyOnWriteArrayList<>();
    /**
     * Plain lists, because they are filled by main-looper messages, and those run only when the
     * test thread idles the looper.
     */
    private final List<String> newMessages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private static ChatService service;
    private Kf53Module kf;

    @BeforeClass
    public static void startService() throws IOException {
        // Ports of 0 are passed, and setUp reads the ports actually in use back through
        // getHttpPort and getSocketPort.
        service = new ChatService(0, 0, HOLD);
        service.start();
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void setUp() {
        // Static state carries over between tests, so the page, login and ids are cleared before
        // each one.
        AppConfig.webView = null;
        AppConfig.pageLoaded = false;
        AppConfig.isLogin = false;
        AppConfig.visitorId = AppConfig.companyId = null;
        kf = new Kf53Module();
        // The module gets its UniSDKInstance before init is called.
        kf.mUniSDKInstance = new UniSDKInstance(app);
        kf.init();
        // Set after init, so the local service's addresses are the ones the test uses.
        AppConfig.serverUrl = "http://127.0.0.1:" + service.getHttpPort();
        AppConfig.socketUrl = "http://127.0.0.1:" + service.getSocketPort();
        ChatManager.ChatManagerHolder.instance.talkCreateCallback = titles::add;
        ChatManager.ChatManagerHolder.instance.messageCallback = this;
    }

    @Override
    public void onNewMessage(String data) {
        newMessages.add(data);
    }

    @Override
    public void onUnreadMessageClear(String visitorId) {
    }

    @After
    public void tearDown() throws Exception {
        // With isLogin false, a running PollTask does not queue itself again after its current
        // poll.
        AppConfig.isLogin = false;
        SocketManager.SocketManagerHolder.instance.disconnect();
        // The poll loop ends once its current poll is answered.
        LongPollingClient.Holder.instance.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void loginReachesServiceAndExpiredAnswerEndsInLoginError() throws Exception {
        // An empty login object still reaches the service: companyId and visitorId must be set
        // even though the answer is an expiry error.
        kf.loginAndStart(new JSONObject());
        waitFor("onLoginError", () -> logged("登录服务失败: 账号已到期"));
        assertEquals("c72000", AppConfig.companyId);
        assertTrue(AppConfig.visitorId.startsWith("v"));
        // An expired answer leaves the module logged out.
        assertFalse(AppConfig.isLogin);
    }

    @Test
    public void goodLoginKeepsIdSendsProfileOpensChatAndStartsSocket() throws Exception {
        // The local service answers every login as expired, so behindCheck replays the steps of an
        // active login.
        loginExpired("u1");
        String vid = AppConfig.visitorId;
        page();
        // Taken before behindCheck, because the chat screen must open at least 500 ms later.
        long start = System.nanoTime();
        behindCheck(vid);
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda hand the started intent back out.
        waitFor("chat screen", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(System.nanoTime() - start >= 500_000_000L);
        assertEquals(KFChatActivity.class.getName(), opened[0].getComponent().getClassName());
        // The visitor id is saved in the 53SDK preferences under single_visitorID followed by the
        // customId.
        assertEquals(vid, app.getSharedPreferences("53SDK", 0).getString("single_visitorIDu1", ""));
        // The page must receive a registerInfo script carrying the name given at login.
        assertTrue(scripts.stream().anyMatch(s -> s.contains("registerInfo(") && s.contains("Ann")));
        waitFor("socket", () -> AppConfig.socketReady);
    }

    @Test
    public void agentMessageComesByPollAndBySocket() throws Exception {
        loginExpired("u2");
        String vid = AppConfig.visitorId;
        page();
        behindCheck(vid);
        waitFor("connectSuccess", () -> script("connectSuccess(") != null);
        // Each pair must appear quoted, as "key":"value", inside the connectSuccess script.
        for (String field : new String[] {"visitorId\":\"" + vid, "groupCompanyId\":\"c72000",
                "appId\":\"" + AppConfig.appId, "appName\":\"" + AppConfig.appName}) {
            assertTrue(field, script("connectSuccess(").contains("\"" + field + "\""));
        }
        Thread.sleep(HOLD + 200); // the first poll ended empty: a later one brings the message
        // Posts an agent message for this visitor to the service, which should reach the app both
        // by poll and by socket.
        URL url = new URL(AppConfig.serverUrl + "/agent/message?visitorId=" + vid);
        HttpURLConnection post = (HttpURLConnection) url.openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"sender\":\"2\",\"workerName\":\"Wang\",\"companyName\":\"Acme\",\"content\":\"hello\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // Delivery through message 261 reaches onNewMessage, and delivery as a page script shows
        // up as receiveMsg.
        waitFor("261 and receiveMsg", () -> !newMessages.isEmpty() && script("receiveMsg(") != null);
        assertTrue(script("receiveMsg(").matches("javascript:sdkSocket\\.receiveMsg\\(\\[\\{.*hello.*\\}]\\)"));
        assertTrue(newMessages.size() == 1 && newMessages.get(0).contains("hello"));
        // Exactly one title, the worker's name from the one sender "2" message.
        assertEquals(List.of("Wang"), titles);
    }

    @Test
    public void quitAnsweredOneDisconnectsAndClearsTheSession() throws Exception {
        loginExpired("u3");
        LinearLayout layout = new LinearLayout(app);
        // The page is put inside a layout so the check below can see the quit remove it from its
        // parent.
        layout.addView(page());
        behindCheck(AppConfig.visitorId);
        waitFor("socket", () -> AppConfig.socketReady);
        kf.quitService();
        // A successful quit must also disconnect the socket and clear the login, the page state
        // and the WebView.
        waitFor("onQuitSuccess", () -> logged("quitSuccess"));
        assertTrue(scripts.contains("javascript:sdkSocket.quitService()"));
        assertNull(SocketManager.SocketManagerHolder.instance.socket);
        assertFalse(AppConfig.socketReady);
        assertFalse(AppConfig.isLogin);
        assertFalse(AppConfig.pageLoaded);
        assertNull(AppConfig.webView);
        assertEquals(0, layout.getChildCount());
        ShadowLog.clear();
        loginExpired("u3"); // the quit forgot the visitor: the stand-in answers a new login
    }

    @Test
    public void quitFailsWithoutConnectedSocketOrWithABadReply() throws Exception {
        // Logged in, but no socket is connected.
        AppConfig.isLogin = true;
        kf.quitService(); // answered at once with code "0"
        waitFor("onQuitFailed", () -> logged("quitFailed"));
        // A failed quit leaves the login in place.
        assertTrue(AppConfig.isLogin);
        List<String> quits = new ArrayList<>();
        for (String reply : new String[] {"oops", "{}"}) { // not JSON, no code: failed, no crash
            ChatManager.ChatManagerHolder.instance.serviceCallback = new ServiceCallback() {
                public void onQuitSuccess() { quits.add("ok"); }
                public void onQuitFailed() { quits.add("failed"); }
            };
            // Each reply is posted as 263 and the looper idled, so its callback runs before the
            // next reply is sent.
            ChatManager.handler.obtainMessage(263, reply).sendToTarget();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both the non-JSON reply and the reply without a code count as failures.
        assertEquals(List.of("failed", "failed"), quits);
    }

    @Test
    public void loginRetriesAfter3Then10Then20Seconds() throws Exception {
        HttpServer busy = busyService(new AtomicInteger(), new AtomicInteger());
        try {
            AppConfig.isLogin = true;
            ChatSession session = session();
            // The port is bound and closed at once, so the first login finds nothing listening and
            // fails to connect.
            try (ServerSocket closed = new ServerSocket(0, 1, null)) {
                AppConfig.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
            }
            ApiClient.instance.request(new ChatSessionResponder(session));
            waitFor("retry", () -> session.handler.hasCallbacks(session.retryTask));
            // Down first, then answering an error page that is not JSON.
            AppConfig.serverUrl = "http://127.0.0.1:" + busy.getAddress().getPort();
            List<Long> delays = new ArrayList<>();
            // The first delay is the one scheduled after the refused connection, so attempts 1 to
            // 5 wait 3000 ms, 6 to 10 wait 10000 ms and later ones 20000 ms.
            for (int i = 0; i < 12; i++) {
                delays.add(runRetry(session));
            }
            assertEquals("[3000, 3000, 3000, 3000, 3000, 10000, 10000, 10000, 10000, 10000, 20000, 20000]",
                    delays.toString());
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void noRetryAndNoPollAfterQuit() throws Exception {
        AtomicInteger logins = new AtomicInteger(), polls = new AtomicInteger();
        HttpServer busy = busyService(logins, polls);
        try {
            AppConfig.serverUrl = "http://127.0.0.1:" + busy.getAddress().getPort();
            AppConfig.isLogin = true;
            ChatSession session = session();
            ApiClient.instance.request(new ChatSessionResponder(session));
            // The 503 answer must schedule a retry.
            waitFor("retry", () -> session.handler.hasCallbacks(session.retryTask));
            AppConfig.isLogin = false;
            // Logging out, then letting 3 s of looper time pass, runs the due retry, which must
            // not send a second login.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(1, session.retryCount);
            // A failure or a bad answer arriving after logout must not schedule a retry either.
            new ChatSessionResponder(session).handleFailure(new IOException("down"));
            new ChatSessionResponder(session).handleResponse("<html>");
            LongPollingClient poll = LongPollingClient.Holder.instance;
            // With isLogin false this PollTask polls once and does not queue itself again, and the
            // empty task submitted after it waits for it to finish.
            poll.executor.execute(new PollTask(poll));
            poll.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // Gives any stray request time to reach the server before the counters are read.
            Thread.sleep(300);
            assertEquals(1, logins.get());
            assertEquals(1, polls.get());
            // Nothing may be left scheduled after logout.
            assertFalse(session.handler.hasCallbacks(session.retryTask));
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void newMessagesSkipNullsAndNameWorkerBeforeCompany() throws Exception {
        // The null entry must be skipped, and only sender "2" entries may produce a title.
        String body = "{\"msgList\":[null,{\"sender\":\"1\",\"workerName\":\"Ann\"},"
                + "{\"sender\":\"2\",\"workerName\":\"\",\"companyName\":\"Acme\"},"
                + "{\"sender\":\"2\",\"workerName\":\"Wang\",\"companyName\":\"Acme\"}]}";
        ChatManager.handler.obtainMessage(261, body).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // onNewMessage receives the raw body unchanged, once.
        assertEquals(List.of(body), newMessages);
        // An empty workerName falls back to companyName, and a non-empty one is used instead.
        assertEquals(List.of("Acme", "Wang"), titles);
    }

    /** The stand-in's logins are all expired. */
    private void loginExpired(String customId) throws InterruptedException {
        JSONObject data = new JSONObject();
        data.put("customId", customId);
        data.put("name", "Ann");
        // Waits for the expiry error, so on return the module has already set its ids.
        kf.loginAndStart(data);
        waitFor("onLoginError", () -> logged("登录服务失败: 账号已到期"));
    }

    /** What ChatSession does for an active login, from behind its expiry check. */
    private static void behindCheck(String visitorId) {
        // Set first, so the PollTask started here keeps queuing itself until tearDown clears the
        // flag.
        AppConfig.isLogin = true;
        // Message 259 carries the visitor id to ChatManager, and then one poll and the socket are
        // started.
        ChatManager.handler.obtainMessage(259, visitorId).sendToTarget();
        LongPollingClient poll = LongPollingClient.Holder.instance;
        poll.executor.execute(new PollTask(poll));
        SocketManager.SocketManagerHolder.instance.connect();
    }

    /** A loaded chat page that records the scripts it runs. */
    private WebView page() {
        AppConfig.webView = new WebView(app) {
            @Override
            public void loadUrl(String url) {
                // Records each script URL instead of loading it, so the tests can search what the
                // module sent to the page.
                scripts.add(url);
            }
        };
        // Marked loaded at once, so no page load has to be waited for.
        AppConfig.pageLoaded = true;
        return AppConfig.webView;
    }

    private String script(String part) {
        // Returns the first recorded script containing part, or null when none does.
        return scripts.stream().filter(s -> s.contains(part)).findFirst().orElse(null);
    }

    private static boolean logged(String message) {
        // Matches a whole message logged under the Kf53Module tag, not just a part of it.
        return ShadowLog.getLogsForTag("Kf53Module").stream().anyMatch(l -> l.msg.equals(message));
    }

    private static ChatSession session() {
        ChatSession session = new ChatSession();
        // A main-looper handler, so scheduled retries run only when the test idles or advances the
        // looper.
        session.handler = new Handler(Looper.getMainLooper());
        return session;
    }

    /** Waits for the scheduled retry, runs it once due and returns its delay. */
    private static long runRetry(ChatSession session) throws InterruptedException {
        waitFor("retry", () -> session.handler.hasCallbacks(session.retryTask));
        // The delay is the next scheduled task's time minus the looper clock, taking the retry to
        // be the next task due.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // Advancing to 1 ms before the due time shows the retry still pending, and the last 1 ms
        // shows it ran, which proves the returned delay exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
        assertTrue(session.handler.hasCallbacks(session.retryTask));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(session.handler.hasCallbacks(session.retryTask));
        return delay;
    }

    /** Answers logins with an error page, polls with no messages. */
    private static HttpServer busyService(AtomicInteger logins, AtomicInteger polls) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the /poll path counts as a poll, and every other request counts as a login.
            boolean poll = exchange.getRequestURI().getPath().equals("/poll");
            (poll ? polls : logins).incrementAndGet();
            byte[] body = (poll ? "{\"msgList\":[]}" : "<html>busy</html>").getBytes(StandardCharsets.UTF_8);
            // Polls get 200 with an empty msgList, and logins get 503 with an HTML page.
            exchange.sendResponseHeaders(poll ? 200 : 503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 10-second deadline is on wall time, because the other threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling on each turn runs the main-looper messages that other threads have posted
            // since the last check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only once the deadline has passed, and otherwise sleeps 20 ms before checking
            // again.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
