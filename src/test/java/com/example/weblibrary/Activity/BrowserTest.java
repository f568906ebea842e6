/*
 * Robolectric tests of link routing and of KFWebViewActivity, the in-app browser. A
 * ChatWebViewClient decides per URL whether to open the browser activity, trim the URL, hand the
 * link to the system as a VIEW intent, or let the WebView load it so that FileDownloadListener
 * turns it into an intent for the download screen. The second test drives the browser itself:
 * adding a scheme to the start URL, refusing certificate errors, copying the page title, and going
 * back through WebView history. ActivityHolder.register and AppConfig.context are set before the
 * calls that start activities.
 */
package com.example.weblibrary.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.http.*;
import android.webkit.*;
import androidx.appcompat.app.AlertDialog;
import chat.web.ChatWebViewClient;
import config.AppConfig;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import util.ActivityHolder;
import web.FileDownloadListener;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    static final String A = "https://127.0.0.1:9/a";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and fully sets up a browser screen, passing the page address in the "url" extra.
     */
    KFWebViewActivity open(String url) {
        return Robolectric.buildActivity(KFWebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    @Test
    public void chatLinksRouteByUrl() {
        ActivityHolder.register(app);
        // Intents that the client starts are read from the shadow of this open activity.
        var top = shadowOf(open("http://127.0.0.1/"));
        var client = new ChatWebViewClient(null);
        assertTrue(client.shouldOverrideUrlLoading(null, "http://127.0.0.1/a?b=1"));
        var browser = top.getNextStartedActivity();
        assertEquals(KFWebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a?b=1", browser.getStringExtra("url"));
        assertTrue(client.shouldOverrideUrlLoading(null, "http://up1.example/f.png*note"));
        assertEquals("http://up1.example/f.png", top.getNextStartedActivity().getStringExtra("url"));
        assertTrue(client.shouldOverrideUrlLoading(null, "tel:10086"));
        var next = top.getNextStartedActivity();
        // Action and data are joined into one string so a single assert checks both.
        assertEquals(Intent.ACTION_VIEW + "tel:10086", next.getAction() + next.getDataString());
        var file = "http://127.0.0.1/down_file.php?id=3";
        // A down_file.php link is not overridden and starts nothing, so the WebView loads it and
        // the download listener receives it.
        assertFalse(client.shouldOverrideUrlLoading(null, file));
        assertNull(top.getNextStartedActivity());

        AppConfig.context = app;
        // The file name comes from the quoted value in the content disposition, with its space
        // kept, and the length is passed on as a long extra.
        new FileDownloadListener().onDownloadStart(file, "", "attachment; filename=\"a b.pdf\"", "", 1234);
        var download = shadowOf(app).getNextStartedActivity();
        assertEquals(file, download.getStringExtra("file_url"));
        assertEquals("a b.pdf", download.getStringExtra("file_name"));
        assertEquals(1234, download.getLongExtra("file_size", 0));
        // The intent is started from the application, not from an activity, and carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((download.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void browserLoadsRefusesBadSslTakesTitleAndGoesBack() {
        var activity = open("127.0.0.1:9/a");
        var webView = activity.webView;
        assertEquals(A, shadowOf(webView).getLastLoadedUrl());
        var client = shadowOf(webView).getWebViewClient();
        // An https link stays in the WebView (false), while a link with another scheme is
        // overridden and started as a VIEW intent carrying that URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1:9/b"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://pay"));
        assertEquals("weixin://pay", shadowOf(activity).getNextStartedActivity().getDataString());

        var answers = new java.util.ArrayList<String>();
        // The handler records which of proceed and cancel the client calls, so the assert sees
        // both the choice and how many calls were made.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, A));
        assertEquals(java.util.List.of("cancel"), answers); // never proceeds past a certificate error
        var ssl = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shown for the error hides its positive button, leaving the user no way to
        // continue.
        assertEquals(android.view.View.GONE, ssl.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // A WebView subclass returns a fixed title, so onPageFinished has a title to copy into
        // titleView.
        client.onPageFinished(new WebView(activity) {
            public String getTitle() { return "Page"; }
        }, A);
        assertEquals("Page", activity.titleView.getText().toString());

        // With two history entries, the first back press calls goBack once; the second press
        // finishes the activity instead.
        shadowOf(webView).pushEntryToHistory(A);
        shadowOf(webView).pushEntryToHistory("https://127.0.0.1:9/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
