/*
 * Turns a WebView download request into a launch of the download screen, passing the URL, a file
 * name and the reported size as extras. getFileName tries the Content-Disposition header first and
 * the URL's path second.
 */
package web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.example.weblibrary.Activity.KFFileDownloadActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.AppConfig;
import sdk.util.Logger;

/**
 * WebView 下载监听：打开文件下载页面。Started from AppConfig.context with NEW_TASK, as the chat
 * WebView has the application context.
 */
public final class FileDownloadListener implements DownloadListener {

    /**
     * Captures the text after filename= up to a quote or semicolon, with an optional opening
     * quote, so attachment; filename="a b.pdf" gives a b.pdf. The flag also matches FILENAME=.
     */
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Logger.d("onDownloadStart: " + url + " " + contentDisposition + " " + contentLength);
        Intent intent = new Intent(AppConfig.context, KFFileDownloadActivity.class);
        intent.putExtra("file_url", url);
        intent.putExtra("file_name", getFileName(url, contentDisposition));
        // The size is passed on as reported, as a long extra.
        intent.putExtra("file_size", contentLength);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppConfig.context.startActivity(intent);
    }

    /**
     * The name in Content-Disposition, else the URL's last path segment, else "".
     */
    private static String getFileName(String url, String contentDisposition) {
        if (contentDisposition != null) {
            Matcher matcher = FILE_NAME.matcher(contentDisposition);
            if (matcher.find()) {
                // Trimming drops spaces before a semicolon, so filename=a.pdf ; size=1 gives
                // a.pdf.
                return matcher.group(1).trim();
            }
        }
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }
}
