/*
 * Receives the result of the OkHttp call from AppUpdateManager.checkForUpdate on a background
 * thread, parses the body into AppUpdateInfo with Gson and compares its version code with the
 * manager's. Each outcome goes to the manager's listener through runOnUiThread, but only when the
 * listener is set and the manager's context is an Activity; otherwise the outcome is only logged.
 * The manager's public fields are read directly.
 */
package app.core;

import com.ixsarix.xyzj.model.AppUpdateInfo;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 版本更新检查回调
 */
public class UpdateCheckCallback implements Callback {
    public final AppUpdateManager manager;

    public UpdateCheckCallback(AppUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        AdLogger.e("AppUpdateManager", "检查更新失败", e);
        // Reached on network errors and timeouts, where no response was received.
        if (manager.listener != null && manager.context instanceof android.app.Activity) {
            ((android.app.Activity) manager.context).runOnUiThread(() ->
                    manager.listener.onError("网络连接失败，请稍后重试"));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            AdLogger.w("AppUpdateManager", "检查更新失败: " + response.code());
            if (manager.listener != null && manager.context instanceof android.app.Activity) {
                ((android.app.Activity) manager.context).runOnUiThread(() ->
                        manager.listener.onError("检查更新失败，请稍后重试"));
            }
            // The body is never read on this path, so the response is closed here.
            response.close();
            return;
        }

        // string() reads the whole body and closes it; an IOException here is thrown outside the
        // try and goes back to OkHttp, so the listener is not told.
        String responseBody = response.body().string();
        AdLogger.i("AppUpdateManager", "检查更新响应: " + responseBody);

        try {
            Gson gson = new Gson();
            // Gson returns null for an empty body; the next line then throws, and the catch below
            // reports this as a parse error.
            AppUpdateInfo updateInfo = gson.fromJson(responseBody, AppUpdateInfo.class);

            // 获取当前版本号
            int currentVersionCode = manager.getVersionCode();
            AdLogger.i("AppUpdateManager", "当前版本: " + currentVersionCode + ", 最新版本: " + updateInfo.getVersionCode());

            // The comparison is strict: a server code equal to or below the current one, such as 1
            // against 1, counts as no update.
            if (updateInfo.getVersionCode() > currentVersionCode) {
                if (manager.listener != null && manager.context instanceof android.app.Activity) {
                    ((android.app.Activity) manager.context).runOnUiThread(() ->
                            manager.listener.onUpdateAvailable(updateInfo));
                }
            } else {
                if (manager.listener != null && manager.context instanceof android.app.Activity) {
                    ((android.app.Activity) manager.context).runOnUiThread(() ->
                            manager.listener.onNoUpdate());
                }
            }
        } catch (Exception e) {
            AdLogger.e("AppUpdateManager", "解析更新信息失败", e);
            if (manager.listener != null && manager.context instanceof android.app.Activity) {
                ((android.app.Activity) manager.context).runOnUiThread(() ->
                        manager.listener.onError("解析更新信息失败"));
            }
        }
    }
}
