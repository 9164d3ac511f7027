package com.ixsarix.xyzj.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.ixsarix.xyzj.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.function.UnaryOperator;

import app.core.ImageDownloader;
import app.core.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndUrlRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));

    @Test
    public void fileNamesAreSanitisedLowercasedAndGetAnExtension() {
        Uri uri = Uri.parse("http://backend.example/api/images/Pic%201.png");
        assertEquals("avatar_1.png", ImageDownloader.buildFileName("Avatar 1.PNG", uri));
        assertEquals("sunset.jpg", ImageDownloader.buildFileName("Sunset", uri));
        assertEquals("pic_1.png", ImageDownloader.buildFileName("", uri));
    }

    @Test
    public void imageDownloaderEnqueuesIntoPicturesWithDefaultFolder() {
        assertEquals(-1, ImageDownloader.enqueueDownload(context, "", "a.png", "Walls", false));
        assertEquals(0, downloads.getRequestCount());

        long id = ImageDownloader.enqueueDownload(context, "http://backend.example/api/a.png", "Avatar 1.PNG", "", false);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertTrue(request.getDestination().getPath().endsWith("/Pictures/CoupleAvatars/avatar_1.png"));
        assertEquals("avatar_1.png", request.getTitle());
        assertEquals("image/png", request.getMimeType());
    }

    @Test
    public void imageDownloadHelperEnqueuesIntoItsSubFolder() {
        assertEquals(-1, ImageDownloadHelper.downloadImage(context, null, "a.png"));
        assertEquals(0, downloads.getRequestCount());

        long id = ImageDownloadHelper.downloadImage(context, "http://backend.example/api/b", "我的 头像", "");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertTrue(request.getDestination().getPath().endsWith("/Pictures/CoupleAvatars/_____.jpg"));
        assertEquals("image/jpeg", request.getMimeType());
    }

    @Test
    public void relativeUrlsAreJoinedToTheBaseUrlWithOneSlash() {
        for (UnaryOperator<String> resolve : new UnaryOperator[]{
                (UnaryOperator<String>) UrlUtils::resolveUrl,
                (UnaryOperator<String>) ImageUrlUtils::toAbsoluteUrl}) {
            assertEquals("HTTPS://cdn.example/A.png", resolve.apply("HTTPS://cdn.example/A.png"));
            assertEquals(AppConfig.BASE_URL + "images/a.png", resolve.apply("/images/a.png"));
            assertEquals(AppConfig.BASE_URL + "images/a.png", resolve.apply("images/a.png"));
            assertEquals("", resolve.apply(""));
            assertNull(resolve.apply(null));
        }
    }
}
