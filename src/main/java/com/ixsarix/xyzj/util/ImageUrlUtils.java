package com.ixsarix.xyzj.util;

import android.text.TextUtils;

import com.ixsarix.xyzj.api.RetrofitClient;

/**
 * 工具类：统一图片 URL 处理
 *
 * 作用：确保相对路径被转换为完整的绝对 URL（基于当前 RetrofitClient 的 baseUrl）。
 */
public class ImageUrlUtils {
    /**
     * 将可能的相对路径转换为绝对 URL。
     * 如果 url 已经以 http:// 或 https:// 开头，则原样返回。
     * 否则使用 RetrofitClient.getRetrofit().baseUrl() 拼接上相对路径。
     *
     * @param url 可能是相对路径
     * @return 绝对 URL 或原始输入（若为空）
     */
    public static String toAbsoluteUrl(String url) {
        // Null and empty input are returned unchanged.
        if (TextUtils.isEmpty(url)) return url;
        // The lowercase copy is used only for the scheme test, and the returned value keeps its
        // original case.
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return url;
        }

        String base = RetrofitClient.getRetrofit().baseUrl().toString();
        // 如果 base 以 / 结尾且 url 以 / 开头，避免双斜杠
        if (base.endsWith("/") && url.startsWith("/")) {
            return base + url.substring(1);
        }
        if (!base.endsWith("/") && !url.startsWith("/")) {
            return base + "/" + url;
        }
        return base + url;
    }
}
