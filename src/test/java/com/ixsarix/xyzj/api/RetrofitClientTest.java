/*
 * Calls getCoupleAvatarList on RetrofitClient for page 2 with size 8, reaching StubBackend through
 * the proxy properties set by the rule. The callback stores the response, await idles the main
 * looper until it arrives, and onFailure turns any error into an AssertionError. Page 2 of size 8
 * starts at item (2-1)*8+1 = 9, so the first group is G09. The backend's request log must contain
 * exactly that query.
 */
package com.ixsarix.xyzj.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsarix.xyzj.TestSupport;
import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.TableData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
/**
 * 真实的 Retrofit 调用经 http 代理设置到达后端替身，JSON 解析进模型，回调在主线程
 */
@RunWith(RobolectricTestRunner.class)
public class RetrofitClientTest {
    @Rule
    public final TestSupport.Backend server = new TestSupport.Backend();

    @Test
    public void coupleAvatarPageArrivesInModels() {
        AtomicReference<Response<ApiResponse<TableData<CoupleAvatar>>>> result = new AtomicReference<>();
        RetrofitClient.getWallpaperService().getCoupleAvatarList(2, 8, null)
                .enqueue(new Callback<ApiResponse<TableData<CoupleAvatar>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<TableData<CoupleAvatar>>> call,
                                           Response<ApiResponse<TableData<CoupleAvatar>>> response) {
                        result.set(response);
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<TableData<CoupleAvatar>>> call, Throwable t) {
                        // This runs on the main looper, so the error is thrown out of await's idle
                        // call and fails the test.
                        throw new AssertionError(t);
                    }
                });
        TestSupport.await(() -> result.get() != null);

        ApiResponse<TableData<CoupleAvatar>> body = result.get().body();
        assertTrue(body.isSuccess());
        // The total counts all 20 avatars, while rows holds only this page's 8.
        assertEquals(20, body.getData().getTotal());
        assertEquals(8, body.getData().getRows().size());
        for (CoupleAvatar avatar : body.getData().getRows()) {
            assertFalse(avatar.getGroupCode().isEmpty());
            assertTrue(avatar.getMaleImageUrl(), avatar.getMaleImageUrl().startsWith("images/avatar/"));
        }
        assertEquals("G09", body.getData().getRows().get(0).getGroupCode());
        assertTrue(server.backend.getRequests().toString(),
                server.backend.getRequests().contains("GET /api/wpCoupleAvatar/avatar/app/list?pageNum=2&pageSize=8"));
    }
}
