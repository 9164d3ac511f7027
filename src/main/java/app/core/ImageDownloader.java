/*
 * Provides static helpers for clearing Glide's memory and disk caches and for queuing image
 * downloads into the public Pictures directory through DownloadManager. enqueueCoupleAvatar and
 * enqueueImage both call enqueueDownload with toasts on. enqueueDownload validates its input,
 * builds the request with a cleaned file name from buildFileName and a MIME type from getMimeType,
 * and returns the DownloadManager id or -1.
 */
package app.core;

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
 * 图片下载工具类
 * 提供图片保存相册、头像缓存管理等功能
 */
public abstract class ImageDownloader {

    /**
     * 清除内存中的图片缓存
     */
    public static void clearMemoryCache(Context context) {
        // Any exception from Glide is swallowed, so the caller gets no signal whether the cache
        // was cleared.
        try {
            Glide.get(context).clearMemory();
        } catch (Exception ignored) {
        }
    }

    /**
     * 清除磁盘上的图片缓存
     */
    public static void clearDiskCache(Context context) {
        try {
            Glide.get(context).clearDiskCache();
        } catch (Exception ignored) {
        }
    }

    /**
     * 下载头像到系统相册
     *
     * @param context     上下文
     * @param imageUrl    图片地址
     * @param displayName 显示名称
     * @return 下载任务 ID，若无法开始下载则返回 -1
     */
    public static long enqueueCoupleAvatar(Context context, String imageUrl, String displayName) {
        return enqueueDownload(context, imageUrl, displayName, "CoupleAvatars", true);
    }

    /**
     * 入队下载任务
     */
    public static long enqueueImage(Context context, String imageUrl, String displayName, String subFolder) {
        return enqueueDownload(context, imageUrl, displayName, subFolder, true);
    }

    public static long enqueueDownload(Context context,
                                       String imageUrl,
                                       String displayName,
                                       String subFolder,
                                       boolean showToast) {
        // A null context returns -1 without a toast; an empty URL or a missing download service
        // also return -1, with a toast only when showToast is set.
        if (context == null) {
            return -1;
        }
        if (TextUtils.isEmpty(imageUrl)) {
            if (showToast) {
                Toast.makeText(context, "图片地址为空", Toast.LENGTH_SHORT).show();
            }
            return -1;
        }

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            if (showToast) {
                Toast.makeText(context, "无法获取下载服务", Toast.LENGTH_SHORT).show();
            }
            return -1;
        }

        Uri uri = Uri.parse(imageUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.allowScanningByMediaScanner();

        String fileName = buildFileName(displayName, uri);
        // An empty subfolder falls back to "CoupleAvatars": subFolder null with displayName "My
        // Pic" saves to Pictures/CoupleAvatars/my_pic.jpg.
        String safeSubFolder = TextUtils.isEmpty(subFolder) ? "CoupleAvatars" : subFolder;
        request.setTitle(fileName);
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_PICTURES,
                safeSubFolder + '/' + fileName
        );

        String mimeType = getMimeType(uri);
        // getMimeType can still return null when the extension is unknown to MimeTypeMap, and then
        // no MIME type is set on the request.
        if (mimeType != null) {
            request.setMimeType(mimeType);
        }

        long downloadId = manager.enqueue(request);
        if (showToast) {
            Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
        }
        return downloadId;
    }

    public static String getMimeType(Uri uri) {
        // An empty extension means none was found in the URL, which falls back to "image/jpeg":
        // ".../a.webp" gives "image/webp", while ".../a" gives "image/jpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (!TextUtils.isEmpty(extension)) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        return "image/jpeg";
    }

    /**
     * Picks the name from displayName, then the last path segment, then "couple_avatar"; replaces
     * characters outside [a-zA-Z0-9._-] with "_", appends ".jpg" only if no dot remains, and
     * lowercases the result. For example, "My Pic!" becomes "My_Pic_", then "My_Pic_.jpg", then
     * "my_pic_.jpg".
     */
    public static String buildFileName(String displayName, Uri uri) {
        String baseName = displayName;
        if (TextUtils.isEmpty(baseName)) {
            baseName = uri.getLastPathSegment();
            if (TextUtils.isEmpty(baseName)) {
                baseName = "couple_avatar";
            }
        }
        baseName = baseName.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (!baseName.contains(".")) {
            baseName = baseName + ".jpg";
        }
        return baseName.toLowerCase(Locale.US);
    }
}
