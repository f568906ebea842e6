/*
 * Starts each download on its own thread and keeps it in tasks under its URL while it runs. The
 * wrapping callback removes that entry before passing success or failure on, so the caller's
 * callback already sees the URL gone.
 */
package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载管理：the running downloads by URL; a finished task (success or failure) leaves tasks.
 */
public final class DownloadManager {

    public static final class Holder {
        public static final DownloadManager instance = new DownloadManager();
    }

    /**
     * The running downloads, by URL.
     */
    public final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    public void startDownload(final String url, String path, final DownloadTask.DownloadCallback callback) {
        DownloadTask task = new DownloadTask(url, path, new DownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(int percent, long bytes) {
                callback.onDownloadProgress(percent, bytes);
            }

            @Override
            public void onDownloadSuccess(String path) {
                tasks.remove(url);
                callback.onDownloadSuccess(path);
            }

            @Override
            public void onDownloadFailed() {
                tasks.remove(url);
                callback.onDownloadFailed();
            }
        });
        // Stored before the thread starts, so the entry exists before any finish can remove it. A
        // second download of the same URL replaces the entry, and whichever one finishes first
        // removes it.
        tasks.put(url, task);
        new Thread(task, "53SDK-download").start();
    }
}
