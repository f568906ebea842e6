/*
 * Controls navigation for the chat WebView. It flags when the bundled m_sdk.html has loaded and
 * stops any page that has an SSL error. It also keeps clicked links out of the WebView: http links
 * and links to the upload host open in KFWebViewActivity on the top activity, and other schemes go
 * to the system through ACTION_VIEW.
 */
package chat.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.weblibrary.Activity.KFWebViewActivity;

import config.AppConfig;
import sdk.chat.ChatManager;
import util.ActivityHolder;
import sdk.util.Logger;

public final class ChatWebViewClient extends WebViewClient {
    public final ChatPageCallback callback;

    public ChatWebViewClient(ChatPageCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // This is a substring match, so any URL containing m_sdk.html sets pageLoaded and sends
        // message 258.
        if (url.contains("m_sdk.html")) {
            // 页面加载通知
            AppConfig.pageLoaded = true;
            ChatManager.handler.sendEmptyMessage(258);
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
        Logger.d("onReceivedSslError: " + sslError.toString());

        // Cancelling makes the load stop instead of continuing past the certificate error.
        sslErrorHandler.cancel();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d("ReWebViewClient shouldOverrideUrlLoading: " + url);
        // Download links return the default result, so WebView handles them itself.
        if (url.contains("down_file.php")) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        String noticeUrl = null;
        if (url.contains("up1.example")) {
            // 去掉 "*" 及其之后的内容
            if (url.contains("*")) {
                int indexBaseUrl = url.indexOf("*");
                noticeUrl = url.substring(0, indexBaseUrl);
            } else {
                noticeUrl = url;
            }
        } else if (url.startsWith("http")) {
            noticeUrl = url;
        }


        if (noticeUrl != null) {
            Activity activity = ActivityHolder.getTopActivity();
            // With no top activity, the link is silently dropped.
            if (activity != null){
                Intent intent = new Intent(activity, KFWebViewActivity.class);
                intent.putExtra("url", noticeUrl);
                activity.startActivity(intent);
            }
        } else {
            // 其他协议交给系统处理
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Activity activity = ActivityHolder.getTopActivity();
                if (activity != null) {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returning true here means WebView never navigates to these URLs itself.
        return true;
    }

    public interface ChatPageCallback {
    }
}
