/*
 * Stand-in for the DCloud runtime's EXIF reader (the runtime cannot run here): it hands every call
 * on to android.media.ExifInterface.
 */
package io.dcloud.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ExifInterface {
    private final android.media.ExifInterface exif;

    /**
     * Throws IOException when the file cannot be read, e.g. when it is missing.
     */
    public ExifInterface(File file) throws IOException {
        exif = new android.media.ExifInterface(file.getAbsolutePath());
    }

    /**
     * Needs API 24, as Android's reader does for streams.
     */
    public ExifInterface(InputStream in) throws IOException {
        exif = new android.media.ExifInterface(in);
    }

    /**
     * The tag's value as text, or null when the image has no such tag.
     */
    public String getAttribute(String tag) {
        return exif.getAttribute(tag);
    }
}
