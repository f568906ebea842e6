/*
 * Picks a cache directory, external when available and otherwise internal, and builds an image
 * folder path under it.
 */
package sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class FileUtils {

    public static String getCachePath(Context context) {
        String cachePath = null;
        // The external cache is used only when storage is mounted and getExternalCacheDir returns
        // a directory; in every other case the internal cache dir is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = context.getExternalCacheDir();
            if (file != null) {
                cachePath = file.getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    public static String getImagesPath(Context context) {
        // This only builds the path string and creates no directories. For example, a cache path
        // of /data/cache gives /data/cache/53SDK/images.
        String cachePath = getCachePath(context);
        return cachePath + File.separator + "53SDK" + File.separator + "images";
    }
}
