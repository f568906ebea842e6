/*
 * Streams the HTTP body into the file in 8 KB chunks and reports progress after each chunk, then
 * reports success or failure once the transfer ends. Any exception, from the connection, the file
 * or a callback, ends in the failure path.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sdk.util.Logger;

/**
 * 下载一个文件：fetches url into path, run on a background thread. The file grows at path while
 * the download runs (the download screen reads its size); a failed download removes it.
 */
public final class DownloadTask implements Runnable {

    public interface DownloadCallback {
        void onDownloadProgress(int percent, long bytes);

        void onDownloadSuccess(String path);

        void onDownloadFailed();
    }

    public final String url;
    public final String path;
    private final DownloadCallback callback;

    public DownloadTask(String url, String path, DownloadCallback callback) {
        this.url = url;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        File file = new File(path);
        try {
            // A bare file name has no parent, and the NullPointerException this throws is caught
            // below and reported as a failure.
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Integer division keeps only the status class, so 404 gives 4 and becomes an
                // IOException, while 200 to 299 pass.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // This is -1 when the server sends no length.
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    int n;
                    // Progress is bytes*100/total in long arithmetic, so 16384 of 20000 bytes
                    // gives 81.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Without a length the percent stays 0 until the end.
                        callback.onDownloadProgress(total > 0 ? (int) (bytes * 100 / total) : 0, bytes);
                    }
                }
            } finally {
                // Runs after both streams are closed, whether the copy succeeded or threw.
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.e("download failed: " + url + " " + e);
            // Removes the partial file so a failed download leaves nothing at path.
            file.delete();
            callback.onDownloadFailed();
            return;
        }
        callback.onDownloadSuccess(path);
    }
}
