/*
 * Hosts the shared WebView from AppConfig inside a chat screen and connects the page's file-upload
 * requests to the album, the camera or a general file picker. Launch values from the Intent go to
 * JsBridge.handler as one comma-joined message. A talk-create callback on the ChatManager
 * singleton caches a session id in SharedPreferences and sets the title. openFileChooser stores
 * uploadCallback. Cancel and failure paths pass null to it through resetUploadCallback, successful
 * picks pass a one-element URI array, and both clear the field. Missing permissions go through
 * onRequestPermissionsResult, which repeats the blocked action once everything is granted.
 */
package com.example.weblibrary.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.example.weblibrary.CallBack.OnTalkCreateCallback;
import com.example.weblibrary.Manager.VP53Manager;

import sdk.chat.ChatManager;
import sdk.chat.JsBridge;
import config.AppConfig;
import chat.dialog.BaseActivity;
import chat.dialog.ChatDialogClickListener;
import sdk.util.FileUtils;
import sdk.util.IntentUtils;
import sdk.util.Logger;
import sdk.util.PermissionHelper;
import chat.web.ChatChromeClient;

import java.io.File;
import java.util.Arrays;

/**
 * 聊天页面，承载已登录的 WebView，并处理网页中的图片、拍照与文件选择。
 */
public class KFChatActivity extends BaseActivity implements ChatChromeClient.ChatChromeCallback {

    /**
     * 动态申请权限的requestCode
     */
    private static final int REQUEST_PERMISSIONS_CAMERA = 258;
    /**
     * Album permission request code; onRequestPermissionsResult dispatches on these values, so the
     * album, camera and file codes must stay distinct.
     */
    private static final int REQUEST_PERMISSIONS_ALBUM = 257;
    /**
     * 选择文件权限的requestCode
     */
    private static final int REQUEST_PERMISSIONS_FILE = 259;
    public static final int NO_REQUEST = 0;
    /**
     * Content URI of the photo file, built through FileProvider and returned to the page as the
     * upload result for activity request code 2.
     */
    public Uri captureUri;
    /**
     * Album picker intent, kept so onActivityResult can fall back to its data URI when the result
     * intent carries none.
     */
    public Intent pendingIntent;

    /**
     * Layout found by the "ll_wv" id that receives the shared WebView; onDestroy empties it.
     */
    public LinearLayout chatContainer;

    public String chatArg; //启动传值
    public String chatTitle; //启动传值
    /**
     * Assigned at the end of initIntent; getChatTitle and the talk-create callback both read it,
     * so they depend on initIntent having run first.
     */
    public SharedPreferences prefs;

    /**
     * 上传文件的回调，由 WebView 的 WebChromeClient 打开文件选择器时赋值
     */
    public ValueCallback<Uri[]> uploadCallback;

    /**
     * Uses the launch title when it is non-empty; otherwise it returns the value onTalkCreate
     * cached under chatArg, which is the session id, or the fixed default when nothing is stored
     * yet.
     */
    @Override
    public String getChatTitle() {
        if (chatTitle == null || chatTitle.isEmpty()) {
            //表示读取缓存
            return prefs.getString(chatArg, "\u5ba2\u670d");
        }
        return chatTitle;
    }

    /**
     * Reads the launch extras arg, title, style and chatMessagesStr, forwards them to JsBridge,
     * then opens the preferences file.
     */
    @Override
    public void initIntent() {
        Logger.d("KFChatActivity initIntent");
        Intent intent = getIntent();
        chatArg = intent.getStringExtra("arg");
        chatTitle = intent.getStringExtra("title");
        String chatStyle = intent.getStringExtra("style");
        String messageStr = intent.getStringExtra("chatMessagesStr");
        // 将启动参数交给 JsBridge 处理
        if (messageStr != null && !messageStr.isEmpty()) {
            Handler handler = JsBridge.handler;
            Message message = handler.obtainMessage();
            message.what = 80;
            message.obj = chatArg + "," + chatStyle + "," + messageStr;
            handler.sendMessage(message);
        } else {
            Handler handler = JsBridge.handler;
            Message message = handler.obtainMessage();
            message.what = 80;
            message.obj = chatArg + "," + chatStyle + ",''";
            handler.sendMessage(message);
        }
        // Opened in private mode under a fixed name, so every chat screen in the app shares the
        // same per-arg cache.
        prefs = getSharedPreferences("KF_WebLibrary", MODE_PRIVATE);
    }

    @Override
    public void initCallback() {
        // Overwrites any callback already held by the singleton; onDestroy sets it back to null.
        ChatManager.ChatManagerHolder.instance.talkCreateCallback = new OnTalkCreateCallback() {
            @Override
            public void onTalkCreate(String sessionId) {
                //按 arg 缓存，供 getChatTitle 读取
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(chatArg, sessionId);
                editor.apply();

                // The session id is the title unless a launch title was given; with title "Help"
                // and session "s9" the screen shows "Help", but "s9" is still cached.
                String title = sessionId;
                if (chatTitle != null && !chatTitle.isEmpty()) {
                    //启动时就设置了标题。
                    title = chatTitle;
                }
                KFChatActivity activity = KFChatActivity.this;
                // Nothing is shown without an action bar; when the custom titleView exists it gets
                // the text and the return skips the action bar title.
                if (title != null && activity.getSupportActionBar() != null) {
                    TextView titleView = activity.titleView;
                    if (titleView != null) {
                        titleView.setText(title);
                        return;
                    }
                    activity.getSupportActionBar().setTitle(title);
                }
            }
        };
    }

    @Override
    public void attachWebView() {
        // With no shared WebView, only a toast is shown and chatContainer stays unset, so
        // onDestroy skips its cleanup.
        if (AppConfig.webView != null) {
            chatContainer = findViewById(getResources().getIdentifier("ll_wv", "id", getPackageName()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            //设置自定义 ChromeClient，打开文件选择器时回调到本页面
            AppConfig.webView.setWebChromeClient(new ChatChromeClient(this));

            //设置长按事件
            AppConfig.webView.setOnLongClickListener(new LongClickListener());

            AppConfig.webView.setVisibility(View.VISIBLE);
            // A View may have only one parent and addView throws IllegalStateException otherwise,
            // so the WebView is first removed from any earlier container; the cast expects that
            // parent to be a LinearLayout.
            if (AppConfig.webView.getParent() != null) {
                ((LinearLayout) AppConfig.webView.getParent()).removeView(AppConfig.webView);
            }
            //添加到聊天界面容器中
            chatContainer.addView(AppConfig.webView, params);
        } else {
            Toast.makeText(this, "\u8bf7\u5148\u767b\u5f55\u670d\u52a1", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void afterInit() {

    }

    @Override
    public int getStyleId() {
        return 0;
    }

    @Override
    public int getLayoutBlack() {
        return getResources().getIdentifier("activity_kf_chat_black", "layout", getPackageName());
    }

    @Override
    public int getLayoutWhite() {
        return getResources().getIdentifier("activity_kf_chat_white", "layout", getPackageName());
    }

    @Override
    public void openFileChooser(ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Logger.d("openFileChooserCallBackAndroid5");
        uploadCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes.length > 0) {
            Logger.d("acceptTypes: " + Arrays.toString(acceptTypes));
            if (acceptTypes[0].equals("image/*")) {
                //选择的是图片
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Cancelling the dialog by back press or an outside touch resolves the pending
                // upload with null, so the page is not left waiting.
                builder.setOnCancelListener(new CancelListener());
                builder.setTitle("\u8bf7\u9009\u62e9\u64cd\u4f5c");
                builder.setItems(new String[]{"\u76f8\u518c", "\u62cd\u7167"}, new ChatDialogClickListener(this)).show();
                return;
            }
        }
        openFilePicker();
    }

    /**
     * Chooses the permission by API level: READ_MEDIA_AUDIO on API 33 and above,
     * READ_EXTERNAL_STORAGE below. When the permission is held it launches ACTION_GET_CONTENT for
     * any MIME type; otherwise it asks with REQUEST_PERMISSIONS_FILE, and the permission result
     * launches the same intent.
     */
    public void openFilePicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.hasPermission(this, android.Manifest.permission.READ_MEDIA_AUDIO)) {
                try {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("*/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Request code 3 is handled by the file branch of onActivityResult.
                    startActivityForResult(i, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(e.getLocalizedMessage());
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    // When the launch throws, for example with no app able to handle the intent,
                    // the pending upload is resolved with null.
                    resetUploadCallback();
                }
            } else {
                PermissionHelper.showRationaleAndRequest(this, REQUEST_PERMISSIONS_FILE, android.Manifest.permission.READ_MEDIA_AUDIO);
            }
        } else {
            if (PermissionHelper.hasPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                try {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("*/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(i, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(e.getLocalizedMessage());
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    resetUploadCallback();
                }
            } else {
                PermissionHelper.showRationaleAndRequest(this, REQUEST_PERMISSIONS_FILE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

    }

    /**
     * Passing null tells the WebView that no file was chosen; clearing the field afterwards makes
     * the callback answer at most once, and a second call does nothing.
     */
    public void resetUploadCallback() {
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
    }

    /**
     * Creates the images directory if needed and names the photo after the current clock value, so
     * 123456 gives 123456.jpg. It stores the FileProvider URI in captureUri before handing it to
     * IntentUtils.putCaptureOutput, and a request code 2 result reads it back from there.
     */
    public static void openCamera(KFChatActivity activity) {
        if (PermissionHelper.hasPermission(activity, android.Manifest.permission.CAMERA)) {
            try {
                String rootPath = FileUtils.getImagesPath(activity);
                File rootDir = new File(rootPath);
                // exists() is checked first because mkdirs() also returns false when the directory
                // is already there.
                if (!rootDir.exists()) {
                    if (!rootDir.mkdirs()) {
                        //目录不存在且创建失败，无法拍照
                        Toast.makeText(activity, "\u62cd\u7167\u5931\u8d25\uff0c\u65e0\u6cd5\u521b\u5efa\u6839\u76ee\u5f55", Toast.LENGTH_SHORT).show();
                        activity.resetUploadCallback();
                        return;
                    }
                }
                File captureImageFile = new File(rootPath, System.currentTimeMillis() + ".jpg");
                Logger.d("captureImageFile path: " + captureImageFile.getAbsolutePath());
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for AppConfig.authority; the catch below resolves the upload
                // with null.
                activity.captureUri = FileProvider.getUriForFile(activity, AppConfig.authority, captureImageFile);
                IntentUtils.putCaptureOutput(activity, activity.captureUri);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(e.getLocalizedMessage());
                Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                activity.resetUploadCallback();
            }

        } else {
            PermissionHelper.showRationaleAndRequest(activity, REQUEST_PERMISSIONS_CAMERA, android.Manifest.permission.CAMERA);
        }
    }

    /**
     * Chooses READ_MEDIA_IMAGES on API 33 and above, READ_EXTERNAL_STORAGE below; the picker
     * intent is kept in pendingIntent and started with request code 1.
     */
    public static void openAlbum(KFChatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.hasPermission(activity, android.Manifest.permission.READ_MEDIA_IMAGES)) {
                try {
                    activity.pendingIntent = IntentUtils.createPickImageIntent();
                    activity.startActivityForResult(activity.pendingIntent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(e.getLocalizedMessage());
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    activity.resetUploadCallback();
                }
            } else {
                PermissionHelper.showRationaleAndRequest(activity, REQUEST_PERMISSIONS_ALBUM, android.Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (PermissionHelper.hasPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                try {
                    activity.pendingIntent = IntentUtils.createPickImageIntent();
                    activity.startActivityForResult(activity.pendingIntent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(e.getLocalizedMessage());
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    activity.resetUploadCallback();
                }
            } else {
                PermissionHelper.showRationaleAndRequest(activity, REQUEST_PERMISSIONS_ALBUM, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Inner and non-static so it can call resetUploadCallback on the enclosing activity.
     */
    public final class CancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            resetUploadCallback();
        }

    }

    /**
     * WebView 的长按监听，消费长按事件
     */
    public static final class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the WebView's default long-press handling
            // does not run.
            return true;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("onActivityResult: " + requestCode + "x" + resultCode);
        // Any non-OK result, including backing out of a picker or the camera, resolves the upload
        // with null whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            //取消回调
            resetUploadCallback();
            return;
        }
        // Album result: the URI comes from the result data first and from pendingIntent's data as
        // a fallback; with neither, a toast is shown and null is returned.
        if (requestCode == 1) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
                if (uri != null) {
                    Logger.d("dataIntent Uri: " + uri.getPath());
                }
            }
            if (uri == null && pendingIntent != null) {
                uri = pendingIntent.getData();
                if (uri != null) {
                    Logger.d("sourceIntent Uri: " + uri.getPath());
                }
            }
            if (uri == null) {
                Toast.makeText(this, "\u83b7\u53d6\u56fe\u7247\u5931\u8d25", Toast.LENGTH_SHORT).show();
                resetUploadCallback();
                return;
            }
            if (uploadCallback != null) {
                Logger.d("mUploadMsgForAndroid5.onReceiveValue");
                uploadCallback.onReceiveValue(new Uri[]{uri});
                uploadCallback = null;
            }
        } else if (requestCode == 2) {
            if (uploadCallback != null) {
                Uri[] resultUris = new Uri[]{captureUri};
                Logger.d("mUploadMsgForAndroid5.onReceiveValue");
                uploadCallback.onReceiveValue(resultUris);
                uploadCallback = null;
            }
        } else if (requestCode == 3) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri == null) {
                    Toast.makeText(this, "\u83b7\u53d6\u6587\u4ef6\u5931\u8d25", Toast.LENGTH_SHORT).show();
                    resetUploadCallback();
                } else {
                    Logger.d("Uri path: " + uri.getPath());
                    if (uploadCallback != null) {
                        Logger.d("mUploadMsgForAndroid5.onReceiveValue");
                        uploadCallback.onReceiveValue(new Uri[]{uri});
                        uploadCallback = null;
                    }
                }
            } else {
                Toast.makeText(this, "\u83b7\u53d6\u6587\u4ef6\u5931\u8d25", Toast.LENGTH_SHORT).show();
                resetUploadCallback();
            }
        }
    }

    @Override
    public void onBackPressed() {
        //通知 JsBridge 页面返回
        JsBridge.handler.sendEmptyMessage(112);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up button is handled like back, finishing directly instead of going
        // through onBackPressed.
        if (id == android.R.id.home) {
            //通知 JsBridge 页面返回
            JsBridge.handler.sendEmptyMessage(112);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS_ALBUM:
                Logger.d("requestPermissions REQUEST_PERMISSIONS_ALBUM");
                // A variable declared in one switch case stays in scope for the later cases, so
                // the camera and file cases reassign this one; it stays true unless some entry is
                // not PERMISSION_GRANTED.
                boolean success = true;
                for (int grantResult : grantResults) {
                    Logger.d("requestPermissions grantResults: " + grantResult);
                    // 判断用户是否同意。
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
                if (!success) {
                    Toast.makeText(this, "\u8bf7\u53bb\"\u8bbe\u7f6e\"\u4e2d\u5f00\u542f\u672c\u5e94\u7528\u7684\u5a92\u4f53\u6587\u4ef6\u8bfb\u53d6\u6743\u9650", Toast.LENGTH_SHORT).show();
                    resetUploadCallback();
                } else if (uploadCallback == null) {
                    Logger.d("requestPermissions null");
                } else {
                    try {
                        pendingIntent = IntentUtils.createPickImageIntent();
                        startActivityForResult(pendingIntent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(e.getLocalizedMessage());
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        resetUploadCallback();
                    }
                }
                break;
            case REQUEST_PERMISSIONS_CAMERA:
                Logger.d("requestPermissions REQUEST_PERMISSIONS_CAMERA");
                success = true;
                for (int grantResult : grantResults) {
                    Logger.d("requestPermissions grantResults: " + grantResult);
                    // 判断用户是否同意。
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
                if (!success) {
                    Toast.makeText(this, "\u8bf7\u53bb\"\u8bbe\u7f6e\"\u4e2d\u5f00\u542f\u672c\u5e94\u7528\u7684\u76f8\u673a\u6743\u9650", Toast.LENGTH_SHORT).show();
                    resetUploadCallback();
                } else if (uploadCallback == null) {
                    Logger.d("requestPermissions null");
                } else {
                    // Repeats the directory, file and URI steps of openCamera after the camera
                    // permission is granted.
                    try {
                        String rootPath = FileUtils.getImagesPath(this);
                        File rootDir = new File(rootPath);
                        if (!rootDir.exists()) {
                            if (!rootDir.mkdirs()) {
                                //目录不存在且创建失败，无法拍照
                                Toast.makeText(this, "\u62cd\u7167\u5931\u8d25\uff0c\u65e0\u6cd5\u521b\u5efa\u6839\u76ee\u5f55", Toast.LENGTH_SHORT).show();
                                resetUploadCallback();
                                return;
                            }
                        }
                        File captureImageFile = new File(rootPath, System.currentTimeMillis() + ".jpg");
                        Logger.d("captureImageFile path: " + captureImageFile.getAbsolutePath());
                        captureUri = FileProvider.getUriForFile(this, AppConfig.authority, captureImageFile);
                        IntentUtils.putCaptureOutput(this, captureUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(e.getLocalizedMessage());
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        resetUploadCallback();
                    }
                }
                break;
            case REQUEST_PERMISSIONS_FILE:
                Logger.d("requestPermissions REQUEST_PERMISSIONS_FILE");
                success = true;
                for (int grantResult : grantResults) {
                    Logger.d("requestPermissions grantResults: " + grantResult);
                    // 判断用户是否同意。
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
                if (!success) {
                    Toast.makeText(this, "\u8bf7\u53bb\"\u8bbe\u7f6e\"\u4e2d\u5f00\u542f\u672c\u5e94\u7528\u7684\u5a92\u4f53\u6587\u4ef6\u8bfb\u53d6\u6743\u9650", Toast.LENGTH_SHORT).show();
                    resetUploadCallback();
                } else if (uploadCallback == null) {
                    Logger.d("requestPermissions null");
                } else {
                    // The same open-any-file intent as openFilePicker, with result code 3.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("*/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(i, 3);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup runs only when the container holds children. It removes the chrome client and
        // long-press listener so the shared WebView keeps no reference to this activity.
        if (chatContainer != null && chatContainer.getChildCount() > 0) {
            chatContainer.removeAllViews();
            if (AppConfig.webView != null) {
                AppConfig.webView.setWebChromeClient(null);
                AppConfig.webView.setOnLongClickListener(null);
            }
        }
        //通知 ChatManager 页面销毁，并移除回调
        ChatManager chatManager = ChatManager.ChatManagerHolder.instance;
        // Message 264 goes to ChatManager.handler and the callback is cleared before
        // super.onDestroy, so a late talk creation cannot reach this activity's prefs or views.
        ChatManager.handler.sendEmptyMessage(264);
        chatManager.talkCreateCallback = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume while AppConfig.isLogin is false retries the login with AppConfig.loginInfo
        // and a null callback.
        if (!AppConfig.isLogin) {
            Logger.d("\u672a\u767b\u5f55\u670d\u52a1");
            VP53Manager.getInstance().loginService(AppConfig.loginInfo, null);
        }
    }
}
