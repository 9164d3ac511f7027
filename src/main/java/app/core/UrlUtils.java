package app.core;

import android.text.TextUtils;

import com.ixsarix.xyzj.api.RetrofitClient;

/**
 * URL 工具类
 * 提供 URL 解析功能
 */
public abstract class UrlUtils {

    /**
     * 解析 URL，处理相对路径
     * 如果 url 不是 http/https 绝对地址，则拼接到 API base URL 上
     *
     * @param url 原始 URL，可能是绝对路径或相对路径
     * @return 完整的绝对 URL
     */
    public static String resolveUrl(String url) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return url;
        }

        String baseUrl = RetrofitClient.getRetrofit().baseUrl().toString();
        // Joins with exactly one slash: base "/api/" plus "/a.png" or base "/api" plus "a.png"
        // both give "/api/a.png".
        if (baseUrl.endsWith("/") && url.startsWith("/")) {
            return baseUrl + url.substring(1);
        }
        if (!baseUrl.endsWith("/") && !url.startsWith("/")) {
            return baseUrl + "/" + url;
        }
        return baseUrl + url;
    }
}
