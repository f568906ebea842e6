package com.example.weblibrary.Activity;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.*;
import androidx.appcompat.widget.Toolbar;
import chat.web.ChatSession;
import com.example.weblibrary.Bean.TitleTheme;
import com.example.weblibrary.Manager.*;
import config.AppConfig;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The chat look lives on a shared singleton, so a change made in one test outlives it unless
     * tearDown resets it.
     */
    final ChatConfigManager config = VP53Manager.getInstance().getChatConfigManager();
    /**
     * Each element is one answer the screen gave the page; a null element is a refused or empty
     * answer.
     */
    final List<Uri[]> answers = new ArrayList<>();
    KFChatActivity activity;
    WebView web;

    @Before
    public void setUp() throws Exception {
        // Clears the FileProvider roots cached by an earlier test and uses the same authority as
        // the download tests.
        DownloadScreenTest.clearFileProviderRoots();
        AppConfig.authority = DownloadScreenTest.AUTHORITY;
        // The screen runs with login done and the page loaded, and this WebView is the one it is
        // expected to attach.
        AppConfig.isLogin = AppConfig.pageLoaded = true;
        AppConfig.webView = web = new WebView(app);
    }

    @After
    public void tearDown() {
        config.titleTheme = TitleTheme.black;
        config.titleBackImage = 0;
    }

    /**
     * The arg "72000" and the title "Help" go through startChat, which starts the screen from the
     * application; its intent then builds the real activity.
     */
    void start() {
        new ChatSession().startChat("72000", null, "Help", app, null);
        var intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(KFChatActivity.class, intent).setup().get();
    }

    /**
     * A chooser request in MODE_OPEN with one accept type and no title, hint or intent;
     * answers::add acts as the page's ValueCallback.
     */
    void choose(String type) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /**
     * Clicks a dialog item and runs the main looper so the permission check and intent happen,
     * then returns the started-for-result intent.
     */
    ShadowActivity.IntentForResult pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void chatScreenShowsBarTitleWebViewAndAlertToast() {
        config.titleTheme = TitleTheme.white;
        config.titleBackImage = R.drawable.ic_arrow_back_20dp;
        start();
        var toolbar = (Toolbar) activity.titleView.getParent();
        assertEquals("Help", activity.titleView.getText().toString());
        // The white theme makes the title text opaque white.
        assertEquals(0xFFFFFFFF, activity.titleView.getCurrentTextColor());
        assertEquals(R.drawable.ic_arrow_back_20dp, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        // The shared WebView has been placed inside the R.id.ll_wv container.
        assertSame(activity.findViewById(R.id.ll_wv), web.getParent());
        // A JavaScript alert is shown as a toast; the JsResult here does nothing.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "hi", new JsResult(r -> { }));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumCameraAndFileAnswerThePage() {
        start();
        // With these permissions granted, both album and camera start their intents at once, with
        // no rationale dialog.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, CAMERA, READ_MEDIA_AUDIO);
        choose("image/*");
        var album = pick(0);
        assertEquals(Intent.ACTION_PICK + 1, album.intent.getAction() + album.requestCode);
        var picked = Uri.parse("content://media/external/images/media/7");
        activity.onActivityResult(1, RESULT_OK, new Intent().setData(picked));

        choose("image/*");
        var camera = pick(1);
        assertEquals(2, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result has no data, so the answer is the EXTRA_OUTPUT URI the screen gave the
        // camera.
        activity.onActivityResult(2, RESULT_OK, null);

        choose("*/*");
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        var file = Uri.parse("content://docs/1");
        activity.onActivityResult(3, RESULT_OK, new Intent().setData(file));
        // Album, camera and file answers arrive in order, each as a one-element array.
        assertArrayEquals(new Uri[][]{{picked}, {output}, {file}}, answers.toArray());
    }

    @Test
    public void refusalsAnswerNullOnceAndAlbumFallsBack() {
        start();
        choose("image/*");
        // Without CAMERA, picking the camera first shows a rationale dialog; its OK (button -1,
        // the positive one) requests the permission with code 258.
        pick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); // the rationale's OK
        shadowOf(getMainLooper()).idle();
        assertEquals(258, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial arrives twice and the cancelled file pick twice; with the cancelled dialog
        // below, the page gets just three null answers.
        activity.onRequestPermissionsResult(258, new String[]{CAMERA}, new int[]{-1});
        activity.onRequestPermissionsResult(258, new String[]{CAMERA}, new int[]{-1});
        choose("*/*");
        activity.onActivityResult(3, RESULT_CANCELED, null);
        activity.onActivityResult(3, RESULT_CANCELED, null);
        choose("image/*");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        // new Uri[3][] is three null entries.
        assertArrayEquals(new Uri[3][], answers.toArray());
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
        choose("image/*");
        pick(0);
        // The result carries no URI, so the answer falls back to the album intent's URI, here
        // MediaStore's external images URI.
        activity.onActivityResult(1, RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI}, answers.get(3));
        choose("image/*");
        pick(0);
        activity.pendingIntent = new Intent(); // neither intent has a URI
        // With no URI in either intent, the answer is null.
        activity.onActivityResult(1, RESULT_OK, new Intent());
        assertNull(answers.get(4));
    }
}
