/*
 * Robolectric tests of KFFileDownloadActivity, the screen for one file described by url, name and
 * size extras. It picks an icon and a size text from the name and size, and derives its state
 * label and button text from a local copy under the cache's 53SDK/files folder and from
 * DownloadManager's task map. The last test serves a body from a local HttpServer, polls the main
 * looper until the background download ends, then checks the saved file, the emptied task map and
 * the VIEW intent made through the FileProvider. ChatScreenTest reuses the FileProvider authority
 * and the cache clearing.
 */
package com.example.weblibrary.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.core.content.FileProvider;
import com.sun.net.httpserver.HttpServer;
import config.AppConfig;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import sdk.util.FileUtils;
import uni.dcloud.io.uniplugin_module.R;
import util.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {

    /**
     * Authority of the FileProvider that builds content URIs for files.
     */
    static final String AUTHORITY = "uni.dcloud.io.uniplugin_module.fileprovider";

    // FileProvider keeps its roots (a folder of the last test) in a static map.
    static void clearFileProviderRoots() throws Exception {
        // The field is private, so it is reached by reflection; get(null) works because it is
        // static.
        var cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static KFFileDownloadActivity open(String url, String name, long size) {
        var intent = new Intent().putExtra("file_url", url).putExtra("file_name", name).putExtra("file_size", size);
        return Robolectric.buildActivity(KFFileDownloadActivity.class, intent).setup().get();
    }

    /**
     * Joins the state label and the button text with "/" so one assert checks both.
     */
    static String state(KFFileDownloadActivity a) {
        return a.stateView.getText() + "/" + a.actionButton.getText();
    }

    @Test
    public void iconAndSizeTextByTypeAndUnit() {
        // Each case is name, size, expected icon and size text, with units stepping by 1024: 1536
        // bytes gives "1.50K" and 3 << 20 gives "3.00M", while plain bytes show one decimal,
        // "512.0B". The extension match ignores case ("a.PDF" gets the PDF icon), and ".bin" gets
        // the unknown icon.
        Object[][] cases = {{"a.PDF", 512L, R.mipmap.type_pdf, "512.0B"}, {"b.docx", 1536L, R.mipmap.type_doc, "1.50K"},
                {"c.mp4", 3L << 20, R.mipmap.type_video, "3.00M"}, {"d.zip", 5L << 30, R.mipmap.compressed, "5.00G"},
                {"e.bin", 2L << 40, R.mipmap.fileunknown, "2.00T"}};
        for (Object[] c : cases) {
            // An empty URL is enough, since only the name and the size are shown.
            var a = open("", (String) c[0], (Long) c[1]);
            assertEquals(c[2], shadowOf(a.iconView.getDrawable()).getCreatedFromResId());
            assertEquals(c[3], a.fileSizeView.getText().toString());
        }
    }

    @Test
    public void stateFollowsTheLocalFile() throws Exception {
        var url = "http://127.0.0.1/s";
        var a = open(url, "s.txt", 10);
        assertEquals("未下载/下载", state(a));
        // The local copy sits at the cache path plus "53SDK/files/" plus the file name.
        var file = new File(FileUtils.getCachePath(a), "53SDK/files/s.txt");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[10]);
        // Each check opens a new screen, so the state is read again against the file on disk.
        assertEquals("已下载/打开", state(open(url, "s.txt", 10)));
        assertEquals("已下载/打开", state(open(url, "s.txt", 8)));
        assertEquals("未下载/下载", state(open(url, "s.txt", 9)));
        // A task registered for the URL makes the screen show the in-progress state even though
        // the size does not match; the map is cleared so later screens do not see it.
        DownloadManager.Holder.instance.tasks.put(url, new DownloadTask(url, "", null));
        a = open(url, "s.txt", 12);
        DownloadManager.Holder.instance.tasks.clear();
        assertEquals("下载中/打开", state(a));
        // A name of ".." yields an empty localPath.
        assertEquals("", open(url, "..", 1).localPath);
    }

    @Test
    public void downloadsThenOpensOrOffersRetry() throws Exception {
        clearFileProviderRoots();
        var body = new byte[100_000];
        // Port 0 lets the system choose a free port, and the handler sends the whole body with its
        // exact length.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppConfig.authority = AUTHORITY;
            var a = open("http://127.0.0.1:" + server.getAddress().getPort() + "/OK.PDF", "OK.PDF", body.length);
            // The click starts the download; the label changes at once, and the download finishes
            // off the main thread.
            a.actionButton.performClick();
            assertEquals("正在下载/正在下载", state(a));
            waitFor(a, "已下载/打开");
            assertEquals(body.length, new File(a.localPath).length());
            // A finished download removes its task from the map.
            assertTrue(DownloadManager.Holder.instance.tasks.isEmpty());
            a.actionButton.performClick();
            var view = shadowOf(a).getNextStartedActivity();
            // The ".PDF" name maps to application/pdf, and the content URI uses the FileProvider
            // authority with read permission granted.
            assertEquals(Intent.ACTION_VIEW + "application/pdf", view.getAction() + view.getType());
            assertEquals(AppConfig.authority, view.getData().getAuthority());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // The connection to port 1 is refused, so the screen ends on the failure label with a
            // retry button.
            var b = open("http://127.0.0.1:1/gone.txt", "gone.txt", 5); // nothing listens there
            b.actionButton.performClick();
            waitFor(b, "文件下载失败，请检查网络/重新下载");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
     * posted UI updates run, then asserts the final state.
     */
    static void waitFor(KFFileDownloadActivity a, String state) throws InterruptedException {
        for (int i = 0; i < 100 && !state.equals(state(a)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, state(a));
    }
}
