/*
 * Builds, once at class load, a read-only table from lower-case file extensions to MIME types.
 * Because the TreeMap compares keys without regard to case, a lookup such as get("PDF") finds the
 * "pdf" entry, and an unknown extension gives null.
 */
package util;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * File extension (any case, no dot) to MIME type, for the files the download screen opens.
 */
public final class MimeTypes {

    public static final Map<String, String> mimeTypeMap;

    static {
        // With this comparator, keys that differ only in case count as equal, so a later put of
        // "PDF" would replace "pdf" rather than add a second entry.
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        map.put("txt", "text/plain");
        map.put("doc", "application/msword");
        map.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        map.put("xls", "application/vnd.ms-excel");
        map.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        map.put("ppt", "application/vnd.ms-powerpoint");
        map.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        map.put("pdf", "application/pdf");
        map.put("zip", "application/zip");
        map.put("amr", "audio/amr");
        map.put("mp3", "audio/mpeg");
        map.put("wav", "audio/x-wav");
        map.put("mp4", "video/mp4");
        map.put("avi", "video/x-msvideo");
        map.put("rmvb", "application/vnd.rn-realmedia-vbr");
        map.put("asf", "video/x-ms-asf");
        map.put("wmv", "video/x-ms-wmv");
        map.put("flv", "video/x-flv");
        map.put("mov", "video/quicktime");
        map.put("jpg", "image/jpeg");
        // Both spellings of the JPEG extension map to the same type.
        map.put("jpeg", "image/jpeg");
        map.put("png", "image/png");
        map.put("gif", "image/gif");
        // The wrapper makes any put or remove through mimeTypeMap throw
        // UnsupportedOperationException.
        mimeTypeMap = Collections.unmodifiableMap(map);
    }

    private MimeTypes() {
    }
}
