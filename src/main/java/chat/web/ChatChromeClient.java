/*
 * Routes the chat page's browser-level events to the chat screen. JavaScript alerts become short
 * Toasts, and file-input requests go to KFChatActivity.openFileChooser. The stored callback is
 * cast to KFChatActivity in both of these paths, so it must be that activity.
 */
package chat.web;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.example.weblibrary.Activity.KFChatActivity;

public final class ChatChromeClient extends WebChromeClient {

    public ChatChromeCallback callback;

    public ChatChromeClient(ChatChromeCallback callback) {
        this.callback = callback;
    }

    // 用 Toast 代替 JS 的 alert 对话框
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Cancelling the result lets the page's alert() call return at once, since no dialog is
        // shown for the user to dismiss.
        result.cancel();
        // If the callback is anything other than a KFChatActivity, this cast throws
        // ClassCastException.
        KFChatActivity chatActivity = (KFChatActivity) callback;
        Toast.makeText(chatActivity, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        KFChatActivity chatActivity = (KFChatActivity) this.callback;
        chatActivity.openFileChooser(filePathCallback, fileChooserParams);
        // Returning true tells WebView the app owns the chooser, so the activity must eventually
        // deliver a result to filePathCallback.
        return true;
    }

    public interface ChatChromeCallback {
    }
}
