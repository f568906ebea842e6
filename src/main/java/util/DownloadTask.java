package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.util.Logger;

/**
 * 下载一个文件：fetches url into path on a background thread. The file grows at path while the
 * download runs (the download screen reads its size); a failed download removes it.
 */
public final class DownloadTask implements Runnable {

    public interface DownloadCallback {
        void onDownloadProgress(int percent, long bytes);

        void onDownloadSuccess(String path);

        void onDownloadFailed();
    }

    public final String url;
    public final String path;
    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<DownloadCallback>();

    public DownloadTask(String url, String path, DownloadCallback callback) {
        this.url = url;
        this.path = path;
        addCallback(callback);
    }

    /**
     * Callbacks are told in the order they were added.
     */
    public void addCallback(DownloadCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void start() {
        Thread thread = new Thread(this, "53SDK-download");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        File file = path == null || path.isEmpty() ? null : new File(path);
        try {
            if (file == null) {
                throw new IOException("no local path");
            }
            download(file);
        } catch (Exception e) {
            Logger.e("download failed: " + url + " " + e);
            if (file != null) {
                file.delete();
            }
            // Read by index: a callback added while the first ones run is still told.
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onDownloadFailed();
            }
            return;
        }
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadSuccess(path);
        }
    }

    private void download(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Without a length the percent stays 0 until the end.
                    int percent = total > 0 ? (int) Math.min(100, bytes * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        for (DownloadCallback callback : callbacks) {
                            callback.onDownloadProgress(percent, bytes);
                        }
                    }
                }
                if (total > 0 && bytes < total) {
                    throw new IOException("incomplete: " + bytes + " of " + total);
                }
                if (lastPercent != 100) {
                    for (DownloadCallback callback : callbacks) {
                        callback.onDownloadProgress(100, bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
