package web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.example.weblibrary.Activity.KFFileDownloadActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.AppConfig;
import sdk.util.Logger;

/**
 * WebView 下载监听：打开文件下载页面。Started from AppConfig.context with NEW_TASK, as the chat
 * WebView has the application context.
 */
public final class FileDownloadListener implements DownloadListener {

    // filename="a.pdf", filename=a.pdf or filename*=UTF-8''a%20b.pdf
    private static final Pattern FILE_NAME = Pattern.compile(
            "filename(\\*)?\\s*=\\s*(?:([\\w-]+)'[^']*')?\\s*(\"([^\"]*)\"|[^;]*)", Pattern.CASE_INSENSITIVE);

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Logger.d("onDownloadStart: " + url + " " + contentDisposition + " " + contentLength);
        if (AppConfig.context == null) {
            Logger.e("onDownloadStart: no context");
            return;
        }
        Intent intent = new Intent(AppConfig.context, KFFileDownloadActivity.class);
        intent.putExtra("file_url", url);
        intent.putExtra("file_name", getFileName(url, contentDisposition));
        intent.putExtra("file_size", contentLength);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppConfig.context.startActivity(intent);
    }

    /**
     * The name in Content-Disposition, else the URL's last path segment (decoded), else "".
     */
    public static String getFileName(String url, String contentDisposition) {
        String name = null;
        if (contentDisposition != null) {
            Matcher matcher = FILE_NAME.matcher(contentDisposition);
            // filename*= (RFC 5987) is preferred to filename= when both are given.
            while (matcher.find()) {
                String value = matcher.group(4) != null ? matcher.group(4) : matcher.group(3).trim();
                if (value.isEmpty()) {
                    continue;
                }
                if (matcher.group(1) != null) {
                    name = decode(value, matcher.group(2) != null ? matcher.group(2) : "UTF-8");
                    break;
                }
                if (name == null) {
                    name = value;
                }
            }
        }
        if (name == null && url != null) {
            name = Uri.parse(url).getLastPathSegment();
        }
        return name == null ? "" : name;
    }

    private static String decode(String value, String charset) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
