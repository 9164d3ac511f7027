package com.ixsarix.xyzj;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.ImageDownloader;

/**
 * 设置：清除图片缓存（内存缓存在主线程清，磁盘缓存在后台线程清）
 */
public class SettingsActivity extends AppCompatActivity {

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.clear_cache_button).setOnClickListener(v -> clearCache());
    }

    public final void clearCache() {
        // Glide requires the memory cache to be cleared on the main thread and the disk cache off it.
        ImageDownloader.clearMemoryCache(this);
        Context appContext = getApplicationContext();
        executor.execute(() -> {
            ImageDownloader.clearDiskCache(appContext);
            runOnUiThread(() -> Toast.makeText(appContext, R.string.screens_cache_cleared, Toast.LENGTH_SHORT).show());
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown (not shutdownNow) lets a running clear finish.
        executor.shutdown();
    }
}
