/*
 * Checks a remote endpoint for a newer app version, downloads the APK through the system
 * DownloadManager and hands it to the package installer. checkForUpdate sends an OkHttp request
 * whose UpdateCheckCallback compares the server's version code with getVersionCode and reports to
 * the stored listener. showUpdateDialog then lets the user call startDownload. startDownload
 * records downloadId and registers a receiver that, on the matching completion broadcast, runs
 * queryAndInstall and then unregisters itself. queryAndInstall refuses archives whose package name
 * or signer set differs from the installed app, and release unregisters the receiver and drops the
 * listener.
 */
package app.core;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixsarix.xyzj.model.AppUpdateInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 应用更新管理器
 * 负责检查版本更新、下载APK并提示安装
 */
public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";

    public Context context;
    public DownloadManager downloadManager;
    /**
     * Stays -1 until startDownload stores the id returned by enqueue. The receiver compares each
     * completion broadcast against it, so a second startDownload replaces it and only the latest
     * download triggers installation.
     */
    public long downloadId = -1;
    /**
     * Non-null exactly while registered: registerCompleteReceiver uses it to avoid registering
     * twice, and unregisterReceiver resets it to null.
     */
    public BroadcastReceiver completeReceiver;
    /**
     * Set by checkForUpdate and read by UpdateCheckCallback and by the download and install steps;
     * every use checks for null, so after release the events are simply not reported.
     */
    public UpdateListener listener;

    /**
     * 更新监听器
     */
    public interface UpdateListener {
        /** 发现新版本 */
        void onUpdateAvailable(AppUpdateInfo updateInfo);
        /** 没有新版本 */
        void onNoUpdate();
        /** 检查更新失败 */
        void onError(String message);
        /** 开始下载 */
        void onDownloadStarted();
        /** 下载失败 */
        void onDownloadFailed(String message);
        /** 开始安装 */
        void onInstallStarted();
    }

    public AppUpdateManager(Context context) {
        // The application context is kept, not the one passed in, so system services, receiver
        // registration and startActivity use a context that is not tied to one screen.
        this.context = context.getApplicationContext();
    }

    /**
     * 检查版本更新
     */
    public void checkForUpdate(UpdateListener listener) {
        // Stored before the request is sent so the callback, which reads this field, finds it.
        this.listener = listener;

        // A new client is built for each check; a connect or read taking longer than 10 seconds
        // ends in UpdateCheckCallback.onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        String url = "http://update.example/api/app/version/check";

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue returns at once; the result arrives later on an OkHttp background thread through
        // UpdateCheckCallback.
        client.newCall(request).enqueue(new UpdateCheckCallback(this));
    }

    /**
     * 当前应用版本号（固定返回 1）
     */
    public final int getVersionCode() {
        // UpdateCheckCallback treats any server version code strictly above this value as an
        // update: a server code of 2 gives onUpdateAvailable, a code of 1 gives onNoUpdate.
        return 1;
    }

    /**
     * 显示更新提示对话框
     */
    public void showUpdateDialog(android.app.Activity activity, AppUpdateInfo updateInfo) {
        // For a null or finishing Activity no dialog is built and no listener method is called.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本 " + updateInfo.getVersionName());

        StringBuilder message = new StringBuilder();
        message.append(updateInfo.getUpdateContent()).append("\n\n");
        message.append("版本大小: ").append(updateInfo.getFormatFileSize());

        builder.setMessage(message.toString());

        // The positive button starts the download directly; a standard AlertDialog button also
        // dismisses the dialog.
        builder.setPositiveButton("立即更新", (dialog, which) -> {
            startDownload(updateInfo);
        });

        // For a forced update there is no negative button and the dialog is not cancelable, so
        // back and outside touches cannot close it and the only choice left is to update.
        if (!updateInfo.isForceUpdate()) {
            builder.setNegativeButton("稍后更新", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.setCancelable(true);
        } else {
            builder.setCancelable(false);
        }

        builder.show();
    }

    /**
     * 开始下载APK
     */
    public final void startDownload(AppUpdateInfo updateInfo) {
        // Fetched lazily on the first download; queryAndInstall uses this same field, so it must
        // run only after startDownload.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // The path depends only on the version name inside the app's external downloads folder, so
        // a file left by an earlier attempt at the same version is removed before the new download
        // writes there.
        String fileName = "wallpaper_" + updateInfo.getVersionName() + ".apk";
        File destFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);

        // 删除已存在的文件
        if (destFile.exists()) {
            destFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateInfo.getUpdateUrl()));
        request.setTitle("星耀之境");
        request.setDescription("正在下载新版本...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(destFile));
        request.setMimeType("application/vnd.android.package-archive");

        // The id is stored before the receiver is registered so the completion broadcast can be
        // matched against it.
        downloadId = downloadManager.enqueue(request);
        AdLogger.i(TAG, "开始下载APK，downloadId: " + downloadId);

        // 注册下载完成广播接收器
        registerCompleteReceiver();

        if (listener != null) {
            listener.onDownloadStarted();
        }
    }

    /**
     * 注册下载完成广播接收器
     */
    public final void registerCompleteReceiver() {
        // Repeated startDownload calls keep the existing receiver; it still works because it reads
        // the current downloadId each time.
        if (completeReceiver != null) {
            return;
        }

        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // ACTION_DOWNLOAD_COMPLETE is sent for any finished download, so broadcasts for
                // other ids are ignored.
                if (id == downloadId) {
                    AdLogger.i(TAG, "下载完成");
                    queryAndInstall();
                    // Unregistering after handling means each download is processed once.
                    unregisterReceiver();
                }
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(completeReceiver, filter);
    }

    /**
     * 查询下载状态并安装
     */
    public final void queryAndInstall() {
        // The query is filtered to the stored id; if the cursor has no row, neither listener
        // method fires.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        android.database.Cursor cursor = downloadManager.query(query);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Only STATUS_SUCCESSFUL leads to installation; every other status value is
                // reported as a failed download.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Uri apkUri = Uri.parse(localUri);

                    // 安装APK
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The local URI comes from the Uri.fromFile destination set in startDownload,
                    // so its path is the file on disk.
                    File file = new File(apkUri.getPath());
                    // The signer check runs before the file is exposed to the installer; on a
                    // mismatch the file is deleted and the listener receives the same failure as a
                    // failed download.
                    if (!hasSameSigner(file)) {
                        AdLogger.w(TAG, "安装包签名校验失败");
                        file.delete();
                        Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onDownloadFailed("下载失败");
                        }
                        return;
                    }
                    // The file is exposed through FileProvider with the authority package name
                    // plus ".fileprovider", and the read grant lets the installer open it.
                    Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // FLAG_ACTIVITY_NEW_TASK, set earlier, is needed because this is the
                    // application context, not an Activity.
                    context.startActivity(intent);
                    AdLogger.i(TAG, "开始安装APK");

                    if (listener != null) {
                        listener.onInstallStarted();
                    }
                } else {
                    AdLogger.w(TAG, "下载失败，状态: " + status);
                    Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onDownloadFailed("下载失败");
                    }
                }
            }
        } finally {
            // Closed on every path: an empty cursor and a throwing install step included.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 校验安装包与当前应用的包名及签名是否一致
     */
    private boolean hasSameSigner(File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Passes only when the archive parsed, has this app's package name and a non-empty
            // signer list, and its signer set equals the installed one; sets ignore order, so
            // {A,B} matches {B,A} but {A,B} does not match {A}. Any exception during the check
            // gives false.
            return archive != null
                    && context.getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && new HashSet<>(Arrays.asList(archive.signatures))
                            .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            AdLogger.e(TAG, "校验安装包签名失败", e);
            return false;
        }
    }

    /**
     * 取消监听
     */
    public final void unregisterReceiver() {
        if (completeReceiver != null) {
            try {
                // A failed unregister is only logged, and the field is cleared either way so the
                // next startDownload registers a fresh receiver.
                context.unregisterReceiver(completeReceiver);
            } catch (Exception e) {
                AdLogger.e(TAG, "注销下载广播失败", e);
            }
            completeReceiver = null;
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Unregisters first so a later completion broadcast no longer reaches this manager, then
        // drops the listener.
        unregisterReceiver();
        listener = null;
    }
}
