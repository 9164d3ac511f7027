/*
 * Declares the backend endpoints as Retrofit calls: banners, random and per-category wallpapers,
 * hot categories, couple avatars, an avatar download report and feedback. Every call returns the
 * ApiResponse envelope. The two list endpoints return a TableData page addressed by pageNum and
 * pageSize. The random and recommend endpoints take only a size and return a plain list.
 */
package com.ixsarix.xyzj.api;

import com.ixsarix.xyzj.model.Banner;
import com.ixsarix.xyzj.model.Category;
import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.TableData;
import com.ixsarix.xyzj.model.Wallpaper;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 壁纸后端接口，路径相对于 AppConfig.BASE_URL
 */
public interface WallpaperApiService {

    @GET("wpBanner/banner/app/list")
    Call<ApiResponse<List<Banner>>> getBanners();

    @GET("wpWallpaper/wallpaper/app/random")
    Call<ApiResponse<List<Wallpaper>>> getRecommendedWallpapers(@Query("pageSize") int pageSize);

    /**
     * Query parameters are appended in declaration order; for example, categoryId 2, pageNum 1 and
     * pageSize 16 give ?categoryId=2&pageNum=1&pageSize=16.
     */
    @GET("wpWallpaper/wallpaper/app/list")
    Call<ApiResponse<TableData<Wallpaper>>> getCategoryWallpapers(@Query("categoryId") long categoryId,
                                                                  @Query("pageNum") int pageNum,
                                                                  @Query("pageSize") int pageSize);

    @GET("wpCategory/category/app/hot")
    Call<ApiResponse<List<Category>>> getHotCategories();

    @GET("wpCoupleAvatar/avatar/app/recommend")
    Call<ApiResponse<List<CoupleAvatar>>> getRecommendedCoupleAvatars(@Query("pageSize") int pageSize);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null title requests the list
     * without a title filter.
     */
    @GET("wpCoupleAvatar/avatar/app/list")
    Call<ApiResponse<TableData<CoupleAvatar>>> getCoupleAvatarList(@Query("pageNum") int pageNum,
                                                                   @Query("pageSize") int pageSize,
                                                                   @Query("title") String title);

    /**
     * The group code is inserted into the path and URL-encoded by Retrofit; the response has no
     * payload.
     */
    @POST("wpCoupleAvatar/avatar/app/download/{groupCode}")
    Call<ApiResponse<Void>> downloadCoupleAvatar(@Path("groupCode") String groupCode);

    @FormUrlEncoded
    @POST("wpFeedback/feedback/app/add")
    Call<ApiResponse<Void>> sendFeedback(@Field("content") String content);
}
