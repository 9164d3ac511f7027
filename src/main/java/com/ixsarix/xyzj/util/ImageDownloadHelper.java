/*
 * Queues image downloads through the system DownloadManager into a subfolder of the public
 * Pictures directory, and also clears Glide's caches. The shorter overloads all feed into the
 * five-argument downloadImage, which checks its input, builds a request named by sanitizeFileName
 * and typed by resolveMimeType, and returns the queued id or -1. Toasts appear only when showToast
 * is true.
 */
package com.ixsarix.xyzj.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Locale;

/**
 * 图片下载助手
 * 基于系统 DownloadManager 提供图片下载能力
 */
public class ImageDownloadHelper {

    /**
     * Fallback subfolder under Pictures, used by the shorter overloads and whenever subDirectory
     * is empty.
     */
    private static final String DEFAULT_SUB_DIRECTORY = "CoupleAvatars";

    /**
     * Private constructor, so the class only offers static methods.
     */
    private ImageDownloadHelper() {
    }

    /**
     * 下载图片
     *
     * @param context  上下文
     * @param imageUrl 图片地址
     * @param fileName 指定文件名
     */
    public static long downloadImage(Context context,
                                     String imageUrl,
                                     String fileName) {
        return downloadImage(context, imageUrl, fileName, DEFAULT_SUB_DIRECTORY);
    }

    /**
     * 下载图片
     *
     * @param context      上下文
     * @param imageUrl     图片地址
     * @param fileName     指定文件名
     * @param subDirectory 存储子目录
     */
    public static long downloadImage(Context context,
                                     String imageUrl,
                                     String fileName,
                                     String subDirectory) {
        // This overload always shows toasts.
        return downloadImage(context, imageUrl, fileName, subDirectory, true);
    }

    /**
     * Returns the DownloadManager id. It returns -1 when context is null (with no toast, since
     * none can be shown), when the URL is empty, or when the download service is missing.
     */
    public static long downloadImage(Context context,
                                     String imageUrl,
                                     String fileName,
                                     String subDirectory,
                                     boolean showToast) {
        if (context == null) {
            return -1;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            if (showToast) {
                Toast.makeText(context, "图片地址为空", Toast.LENGTH_SHORT).show();
            }
            return -1;
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            if (showToast) {
                Toast.makeText(context, "无法获取下载服务", Toast.LENGTH_SHORT).show();
            }
            return -1;
        }

        Uri uri = Uri.parse(imageUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The notification stays after completion, and metered and roaming networks are allowed so
        // the download does not wait for Wi-Fi.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.allowScanningByMediaScanner();

        // Example: a null fileName with a URL ending in "Photo 1.PNG" takes that last segment,
        // becomes "Photo_1.PNG", then "photo_1.png".
        String resolvedFileName = sanitizeFileName(fileName, uri);
        String targetSubDirectory = TextUtils.isEmpty(subDirectory) ? DEFAULT_SUB_DIRECTORY : subDirectory;

        request.setTitle(resolvedFileName);
        // The path is relative to Pictures, for example Pictures/CoupleAvatars/photo_1.png.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                targetSubDirectory + "/" + resolvedFileName);

        String mimeType = resolveMimeType(uri);
        // resolveMimeType can return null for an extension MimeTypeMap does not know, and then no
        // type is set.
        if (mimeType != null) {
            request.setMimeType(mimeType);
        }

        long downloadId = downloadManager.enqueue(request);
        if (showToast) {
            Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
        }
        return downloadId;
    }

    private static String sanitizeFileName(String fileName, Uri uri) {
        String name = fileName;
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
            if (TextUtils.isEmpty(name)) {
                name = "couple_avatar";
            }
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so a slash cannot add directory levels.
        name = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (!name.contains(".")) {
            // A name without any dot gets ".jpg", so the default becomes "couple_avatar.jpg".
            name += ".jpg";
        }
        // Locale.US keeps lowercasing independent of the device language.
        return name.toLowerCase(Locale.US);
    }

    private static String resolveMimeType(Uri uri) {
        // Takes the extension from the whole URL string; when none is found, JPEG is assumed.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (!TextUtils.isEmpty(fileExtension)) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.US));
        }
        return "image/jpeg";
    }

    /**
     * 清理 Glide 磁盘缓存（需在后台线程调用）
     */
    public static void clearGlideDiskCache(Context context) {
        try {
            // Any exception is swallowed, so callers get no signal when clearing fails.
            Glide.get(context).clearDiskCache();
        } catch (Exception ignored) {
        }
    }

    /**
     * 清理 Glide 内存缓存（可在主线程调用）
     */
    public static void clearGlideMemoryCache(Context context) {
        try {
            Glide.get(context).clearMemory();
        } catch (Exception ignored) {
        }
    }
}
