package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载管理：one running task per URL; a finished task (success or failure) leaves tasks.
 */
public final class DownloadManager {

    public static final class Holder {
        public static final DownloadManager instance = new DownloadManager();
    }

    /**
     * The running downloads, by URL.
     */
    public final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    /**
     * Downloads url to path. While that URL is already downloading, callback joins the running
     * task instead of starting another one writing the same file.
     */
    public synchronized void startDownload(String url, String path, DownloadTask.DownloadCallback callback) {
        DownloadTask running = url == null ? null : tasks.get(url);
        if (running != null) {
            running.addCallback(callback);
            return;
        }
        // The first callback takes the task out of tasks before the caller hears the result.
        DownloadTask task = new DownloadTask(url, path, new FinishCallback(url));
        task.addCallback(callback);
        if (url != null) {
            tasks.put(url, task);
        }
        task.start();
    }

    private final class FinishCallback implements DownloadTask.DownloadCallback {
        private final String url;

        FinishCallback(String url) {
            this.url = url;
        }

        @Override
        public void onDownloadProgress(int percent, long bytes) {
        }

        @Override
        public void onDownloadSuccess(String path) {
            finish();
        }

        @Override
        public void onDownloadFailed() {
            finish();
        }

        private void finish() {
            // Under the manager's lock: a startDownload either joined this task before this point
            // (and is told) or starts a new one after it.
            synchronized (DownloadManager.this) {
                if (url != null) {
                    tasks.remove(url);
                }
            }
        }
    }
}
