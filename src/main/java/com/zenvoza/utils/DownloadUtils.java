/*
 * Queues one file download with the system DownloadManager. It saves the file in the app's own
 * external Downloads directory, names it from the URL, and shows a notification while the download
 * runs and after it completes.
 */
package com.zenvoza.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * 文件下载工具类
 * <p>
 * 使用系统DownloadManager实现文件下载功能
 *
 */
public class DownloadUtils {
    /**
     * 下载文件
     * <p>
     * 使用系统下载管理器下载指定URL的文件
     *
     * @param context 上下文对象
     * @param fileUrl 文件下载地址
     */
    public static void downloadFile(Context context, String fileUrl) {
        // The Request constructor accepts only http and https URIs and throws
        // IllegalArgumentException for any other scheme.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));

        // 下载中及完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // 在系统下载列表中显示
        request.setVisibleInDownloadsUi(true);

        // 设置下载目录
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(fileUrl, null, null));

        // 开始下载
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id that enqueue returns is discarded, so this download cannot be tracked or
        // cancelled from here.
        downloadManager.enqueue(request);
    }
}
