/*
 * Lazily builds one Retrofit instance and one WallpaperApiService proxy that the rest of the app
 * shares. Both getters are synchronized on the class, so concurrent first calls still create a
 * single client and a single service. getWallpaperService goes through getRetrofit, so the service
 * always uses the same base URL, timeouts, Gson converter and main-thread callback executor.
 */
package com.ixsarix.xyzj.api;

import android.os.Handler;
import android.os.Looper;

import com.ixsarix.xyzj.AppConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 全局唯一的 Retrofit；回调在主线程执行，调用方可直接更新界面
 */
public final class RetrofitClient {

    private static Retrofit retrofit;
    private static WallpaperApiService wallpaperService;

    private RetrofitClient() {
    }

    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            // Connect, read and write timeouts all come from one AppConfig setting, in seconds.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(AppConfig.NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(AppConfig.NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(AppConfig.NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            // Callbacks of enqueued calls are posted to this main-looper handler, which is why
            // they run on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.BASE_URL)
                    .client(client)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static synchronized WallpaperApiService getWallpaperService() {
        if (wallpaperService == null) {
            wallpaperService = getRetrofit().create(WallpaperApiService.class);
        }
        return wallpaperService;
    }
}
