/*
 * Shows one remote file's name, type icon and readable size, checks whether a copy already sits in
 * the cache folder, and lets the user download or open it. readIntentExtras fills fileUrl,
 * fileName and fileSize, and initView then derives localPath and sets the button label. From then
 * on the label acts as the screen's state: the click listener dispatches on it, and the
 * DownloadTask callbacks rewrite it as a download moves on. Downloads go through the shared
 * DownloadManager instance keyed by fileUrl, and openFile hands the finished file to another app
 * through a FileProvider URI.
 */
package com.example.weblibrary.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import chat.dialog.BaseActivity;

import config.AppConfig;

import util.DownloadManager;
import util.DownloadTask;
import sdk.util.FileUtils;
import sdk.util.Logger;
import util.MimeTypes;

public class KFFileDownloadActivity extends BaseActivity implements DownloadTask.DownloadCallback {
    public Button actionButton;
    public ImageView iconView;
    public TextView fileNameView;
    public TextView stateView;
    public TextView fileSizeView;
    public ProgressBar progressBar;
    public String fileUrl = "";
    public String fileName = "";
    /**
     * Expected byte count from the intent, 0 when the extra is missing; it is compared with the
     * cached file's length to decide whether that file is complete.
     */
    public long fileSize;
    /**
     * Cache path the file is downloaded to and opened from; it is empty when the derived path
     * escapes the cache folder, and replaced by the path a successful download reports.
     */
    public String localPath = "";


    @Override
    public final int getNavigationIconId() {
        return 0;
    }

    @Override
    public final String getTitleText() {
        return "文件";
    }

    @Override
    public final int getBlackLayoutId() {
        // The layout is looked up by name at run time, so a missing resource yields 0 rather than
        // a build error.
        return getResources().getIdentifier("activity_kf_file_download_black", "layout", getPackageName());
    }

    @Override
    public final int getWhiteLayoutId() {
        return getResources().getIdentifier("activity_kf_file_download_white", "layout", getPackageName());
    }

    @Override
    public final void bindViews() {
        iconView = findViewById(getResources().getIdentifier("iv_icon", "id", getPackageName()));
        fileNameView = findViewById(getResources().getIdentifier("tv_file_name", "id", getPackageName()));
        stateView = findViewById(getResources().getIdentifier("tv_state", "id", getPackageName()));
        fileSizeView = findViewById(getResources().getIdentifier("tv_file_size", "id", getPackageName()));
        progressBar = findViewById(getResources().getIdentifier("progress_bar", "id", getPackageName()));
        actionButton = findViewById(getResources().getIdentifier("btn", "id", getPackageName()));
    }

    @Override
    public final void initView()
    {
        // This relies on fileName being non-null, since toLowerCase is called on it; lowercasing
        // makes the suffix tests case-insensitive, so "Report.PDF" gets the PDF icon.
        String path = fileName;
        Logger.log("path: " + path);
        path = path.toLowerCase();

        // Fallback icon for any suffix not matched below.
        int iconId = getResources().getIdentifier("fileunknown", "mipmap", getPackageName());

        if (path.endsWith(".txt"))
        {
            iconId = getResources().getIdentifier("type_txt", "mipmap", getPackageName());
        } else if (path.endsWith(".doc") || path.endsWith(".docx"))
        {
            iconId = getResources().getIdentifier("type_doc", "mipmap", getPackageName());
        } else if (path.endsWith(".xls") || path.endsWith(".xlsx"))
        {
            iconId = getResources().getIdentifier("type_xls", "mipmap", getPackageName());
        } else if (path.endsWith(".ppt") || path.endsWith(".pptx"))
        {
            iconId = getResources().getIdentifier("type_ppt", "mipmap", getPackageName());
        } else if (path.endsWith(".pdf") || path.endsWith(".pdfx"))
        {
            iconId = getResources().getIdentifier("type_pdf", "mipmap", getPackageName());
        } else if (path.endsWith(".zip") || path.endsWith(".zipx"))
        {
            iconId = getResources().getIdentifier("compressed", "mipmap", getPackageName());
        } else if (path.endsWith(".amr") || path.endsWith(".mp3") || path.endsWith(".wav"))
        {
            iconId = getResources().getIdentifier("type_voice", "mipmap", getPackageName());
        } else if (path.endsWith(".mp4") || path.endsWith(".avi") || path.endsWith(".rmvb") || path.endsWith(".asf") || path.endsWith(".wmv") || path.endsWith(".flv") || path.endsWith(".mov"))
        {
            iconId = getResources().getIdentifier("type_video", "mipmap", getPackageName());
        }

        Logger.log("iconId: " + iconId);

        iconView.setImageResource(iconId);

        fileNameView.setText(fileName);

        String sizeText;
        // Each unit is the previous one divided by 1024, and the first unit below 1 picks the unit
        // before it; 1536 bytes gives KB 1.5 with MB under 1, so the text is "1.50K", while 500
        // bytes stays in bytes and prints as "500.0B" because fsize is a double.
        double fsize = fileSize;
        double KB = fsize / 1024;
        double MB = KB / 1024;
        double GB = MB / 1024;

        if (KB < 1)
        {
            sizeText = fsize + "B";
        }
        else if (MB < 1)
        {
            // Going through Double.toString keeps the decimal digits Java prints for the double,
            // and HALF_UP then rounds them to two places.
            sizeText = new BigDecimal(Double.toString(KB)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
        }
        else if (GB < 1)
        {
            sizeText = new BigDecimal(Double.toString(MB)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
        }
        else
        {
            double TB = GB / 1024;
            if (TB < 1)
            {
                sizeText = new BigDecimal(Double.toString(GB)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
            }
            else
            {
                sizeText = new BigDecimal(TB).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
            }
        }

        fileSizeView.setText(sizeText);

        String cache = FileUtils.getCachePath(this);
        String folder = cache + File.separator + "53SDK" + File.separator + "files";

        // getName keeps only the last path element of fileName, so any directory parts are
        // dropped; a name of ".." still gets through here, and the check below clears localPath
        // because that path resolves to the cache folder's parent.
        localPath = folder + File.separator + new File(fileName).getName();
        if (!isInsideFolder(folder, localPath)) {
            localPath = "";
        }

        Logger.log("localPath: " + localPath);

        File file = new File(localPath);

        // An empty localPath lands in the not-downloaded branch, because File("").exists() is
        // false.
        boolean isFileExist = file.exists();
        if (isFileExist)
        {
            Logger.log("文件存在: " + localPath);
            long length = file.length();
            Logger.log("download file_size: " + length);
            // The copy counts as complete only when the lengths match exactly or under the
            // two-byte allowance below; for fileSize 1000, lengths 1000 and 1002 count as
            // downloaded, and 999 does not.
            boolean isDownloaded = fileSize == length;
            if(!isDownloaded)
            {
                // 本地文件比原始文件大2个字节时也视为已下载
                isDownloaded = fileSize == (length - 2);
            }
            if(isDownloaded)
            {
                actionButton.setText("打开");
                stateView.setText("已下载");
            }else {

                boolean isDownloading = false;
                // A shorter file may be a download still running, which is detected by the manager
                // holding a task for fileUrl; a longer file outside the two-byte case is treated
                // as not downloaded.
                if (fileSize > length) {
                    isDownloading = DownloadManager.Holder.instance.tasks.containsKey(fileUrl);
                }

                if(isDownloading)
                {
                    // The button is disabled so the partial file cannot be opened while the
                    // existing task runs.
                    actionButton.setEnabled(false);
                    actionButton.setText("打开");
                    stateView.setText("下载中");
                }else{
                    actionButton.setText("下载");
                    stateView.setText("未下载");
                }
            }
        }
        else
        {
            Logger.log("文件不存在: " + localPath);
            actionButton.setText("下载");
            stateView.setText("未下载");
        }

    }

    /**
     * Both paths are resolved canonically, which collapses ".." and symbolic links, and a
     * separator is appended to the base so a sibling such as "files2" does not pass as inside
     * "files"; the folder itself and any IOException both count as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            return new File(path).getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final void readIntentExtras()
    {
        Intent intent = getIntent();
        // This overwrites the "" default, so a missing extra leaves null here.
        fileUrl = intent.getStringExtra("file_url");
        Logger.log("intent file_url: " + fileUrl);
        fileName = intent.getStringExtra("file_name");
        Logger.log("intent file_name: " + fileName);
        fileSize = intent.getLongExtra("file_size", 0);
        Logger.log("intent file_size: " + fileSize);
    }

    @Override
    public final void bindListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current label picks the action: the open label opens the file, the download
                // and retry labels start a download, and any other label, such as the in-progress
                // one, does nothing.
                if ("打开".equals(actionButton.getText().toString()))
                {
                    openFile(KFFileDownloadActivity.this);
                }
                else if ("下载".equals(actionButton.getText().toString())
                        || "重新下载".equals(actionButton.getText().toString()))
                {
                    // Disabling before starting stops a second tap from starting a second task for
                    // the same URL; onDownloadSuccess or onDownloadFailed enables the button
                    // again.
                    actionButton.setEnabled(false);
                    DownloadManager.Holder.instance.startDownload(fileUrl, localPath, KFFileDownloadActivity.this);
                    progressBar.setVisibility(View.VISIBLE);
                    stateView.setText("正在下载");
                    actionButton.setText("正在下载");
                }
            }
        });
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 260 start a download here; one refused permission shows
        // the hint toast and stops, while an empty grantResults array skips the loop and starts
        // the download.
        if (requestCode == 260)
        {
            for (int i : grantResults)
            {
                if (i != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(KFFileDownloadActivity.this, "请去\"设置\"中开启本应用的媒体文件读写权限", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            actionButton.setEnabled(false);
            DownloadManager.Holder.instance.startDownload(fileUrl, localPath, KFFileDownloadActivity.this);
            progressBar.setVisibility(View.VISIBLE);
            stateView.setText("正在下载");
            actionButton.setText("正在下载");
        }
    }

    /**
     * The method is static and takes the activity explicitly, reading localPath at call time so a
     * path set by onDownloadSuccess is used.
     */
    public static void openFile(KFFileDownloadActivity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String localPath = activity.localPath;
            String extension = "";
            if (!TextUtils.isEmpty(localPath)) {
                // The extension is the text after the last dot, taken as-is without lowercasing,
                // so its case must match the map's keys; a path with no dot gives an empty
                // extension.
                int dotIndex = localPath.lastIndexOf('.');
                if (dotIndex > -1) {
                    extension = localPath.substring(dotIndex + 1);
                }
            }
            String type = MimeTypes.mimeTypeMap.get(extension);

            if (type == null) {
                // Unknown extensions fall back to a wildcard type, leaving the choice of viewer to
                // the system.
                type = "*/*";
            }

            // The file must sit under a root configured for this authority, or getUriForFile
            // throws; that case and a missing viewer app both end in the catch below as a long
            // toast.
            Uri uri = FileProvider.getUriForFile(activity, AppConfig.authority, new File(activity.localPath));

            // The read grant lets the receiving app open the content URI without storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, type);

            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onDownloadProgress(final int progress, long downloaded) {
        // Callbacks post their UI work to the main thread, so they can be invoked from the
        // download's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    @Override
    public final void onDownloadSuccess(String path) {
        // This is set before the UI update is posted, so by the time the open label appears,
        // localPath already holds the reported path.
        localPath = path;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                stateView.setText("已下载");
                actionButton.setEnabled(true);
                actionButton.setText("打开");
            }
        });
    }

    @Override
    public final void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                stateView.setText("文件下载失败，请检查网络");
                actionButton.setEnabled(true);
                // The retry label routes the next click back into the listener's download branch.
                actionButton.setText("重新下载");
            }
        });
    }
}
