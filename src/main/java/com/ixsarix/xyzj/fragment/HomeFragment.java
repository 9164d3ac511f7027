/*
 * Runs the app's home screen. It binds the views, builds the adapters for the banner pager and the
 * wallpaper and couple-avatar grids, then starts asynchronous Retrofit requests for banners,
 * twelve recommended wallpapers, hot categories and eight couple avatars, and each callback fills
 * its own adapter. Banner auto-scroll runs on a main-looper Handler: onResume starts it and
 * onPause stops it. Tapping an avatar opens a dialog whose download action loads an interstitial
 * ad and then queues both images with the system DownloadManager. A completion receiver,
 * registered between onStart and onStop, counts these downloads down through DownloadBatch.
 * Favorite avatar keys are kept in favoriteIds and reloaded from the repository on every resume.
 */
package com.ixsarix.xyzj.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.ixsarix.xyzj.CategoryDetailActivity;
import com.ixsarix.xyzj.HomeActivity;
import com.ixsarix.xyzj.WallpaperDetailActivity;
import com.ixsarix.xyzj.adapter.BannerAdapter;
import com.ixsarix.xyzj.adapter.CoupleAvatarAdapter;
import com.ixsarix.xyzj.adapter.WallpaperGridAdapter;
import com.ixsarix.xyzj.api.ApiResponse;
import com.ixsarix.xyzj.api.RetrofitClient;
import com.ixsarix.xyzj.api.WallpaperApiService;
import com.ixsarix.xyzj.model.Banner;
import com.ixsarix.xyzj.model.Category;
import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.Wallpaper;
import com.ixsarix.xyzj.ui.CoupleAvatarDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixsarix.xyzj.R;

import app.ads.adapter.InterstitialAdManager;

import com.ixsarix.xyzj.storage.db.FavoritesRepository;

import app.core.AdLogger;
import app.core.ImageDownloader;
import app.core.UrlUtils;

/**
 * 首页Fragment
 * 包含Banner、推荐壁纸、情侣头像列表
 */
public class HomeFragment extends Fragment {
    
    /**
     * Filled by bindViews from the inflated layout and null before onViewCreated. A view whose id
     * is absent stays null, which is why the category and nav-button code checks for null before
     * using it.
     */
    public ViewPager2 bannerPager;
    public TabLayout bannerIndicator;
    public TabLayout mainTabs;
    public RecyclerView wallpaperRecycler;
    public RecyclerView avatarRecycler;
    public Button categoryButton1;
    public Button categoryButton2;
    public Button categoryButton3;
    public Button categoryButton4;
    public TextView categoryLabel1;
    public TextView categoryLabel2;
    public TextView categoryLabel3;
    public TextView categoryLabel4;
    public View divider1;
    public View divider2;
    public View divider3;
    public View divider4;
    public View homeSection;
    public View hotSection;
    public View avatarSection;
    
    public BannerAdapter bannerAdapter;
    public WallpaperGridAdapter wallpaperAdapter;
    public CoupleAvatarAdapter avatarAdapter;
    public WallpaperApiService apiService;
    /**
     * Holds at most four hot categories, where entry i belongs to button i. openCategory looks up
     * a tapped button's category by that index.
     */
    public final List<Category> categories = new ArrayList<>();
    /**
     * Parallel lists indexed 0 to 3 over buttons, labels and dividers. bindViews rebuilds them,
     * and setupCategoryButtons and applyHotCategories walk them in step.
     */
    public final List<Button> categoryButtons = new ArrayList<>(4);
    public final List<TextView> categoryLabels = new ArrayList<>(4);
    public final List<View> dividers = new ArrayList<>(4);
    public TextView homeNavButton;
    public FavoritesRepository favoriteStore;
    /**
     * Favorite couple-avatar keys as produced by FavoritesRepository.computeCoupleAvatarKey. The
     * same set is handed to the avatar adapter and is checked when the dialog opens.
     */
    public final Set<String> favoriteIds = new HashSet<>();
    public InterstitialAdManager interstitialAdManager;
    /**
     * Maps a DownloadManager id to its batch, and both images of one avatar map to the same batch.
     * An entry is removed when its completion broadcast arrives, and all entries are cleared on
     * unregister.
     */
    public final Map<Long, DownloadBatch> pendingDownloads = new HashMap<>();
    /**
     * Guards against registering twice or unregistering a receiver that is not registered; the
     * framework throws IllegalArgumentException in the second case.
     */
    public boolean receiverRegistered = false;
    public final BroadcastReceiver downloadReceiver = new DownloadReceiver();
    /**
     * Bound to the main looper, so autoScrollTask and the receiver's posted UI update both run on
     * the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Moves the banner pager forward one page every 4000 ms and wraps at the end. With three
     * banners on page 2, the next page is (2 + 1) % 3 = 0. The task re-posts itself, so a single
     * removeCallbacks ends the whole chain.
     */
    public final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // With fewer than two banners the task returns without re-posting, so scrolling stays
            // stopped until restartAutoScroll schedules it again.
            if (bannerPager == null || bannerAdapter == null || bannerAdapter.getItemCount() <= 1) {
                return;
            }
            int next = (bannerPager.getCurrentItem() + 1) % bannerAdapter.getItemCount();
            bannerPager.setCurrentItem(next, true);
            handler.postDelayed(this, 4000);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The service and the favorite keys are loaded before the setup calls, because
        // setupAvatarList hands favoriteIds to the adapter and setupCategoryButtons starts a
        // request through apiService.
        apiService = RetrofitClient.getWallpaperService();
        favoriteStore = FavoritesRepository.getInstance(requireContext());
        favoriteIds.clear();
        favoriteIds.addAll(favoriteStore.getFavoriteCoupleAvatarIds());
        
        // 打印调试信息
        AdLogger.info("HomeFragment", "========== HomeFragment 初始化 ==========");
        AdLogger.info("HomeFragment", "Base URL: " + RetrofitClient.getRetrofit().baseUrl());
        AdLogger.info("HomeFragment", "API Service: " + (apiService != null ? "已创建" : "创建失败"));
        AdLogger.info("HomeFragment", "Context: " + (getContext() != null ? "可用" : "不可用"));
        AdLogger.info("HomeFragment", "========================================");
        
        // bindViews must come first, since every setup method dereferences the bound fields and
        // the three parallel lists. setupCategoryButtons also starts the hot-category request.
        bindViews(view);
        setupTabs();
        setupBanners();
        setupCategoryButtons();
        setupWallpaperGrid();
        setupAvatarList();
        
        // 加载数据
        loadBanners();
        loadRecommendedWallpapers();
        loadCoupleAvatars();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The receiver only listens while the fragment is started, and the onStop counterpart also
        // drops any pending batches.
        registerDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartAutoScroll removes any queued task before scheduling, so repeated resumes never
        // stack more than one scroll chain.
        restartAutoScroll();
        // Re-reads the stored favorite keys on every resume and pushes them to the avatar adapter.
        loadFavorites();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoScroll();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        unregisterDownloadReceiver();
    }
    
    /**
     * Each of the three lists is cleared before it is refilled. Without the clear, a second call
     * for a recreated view would append another four entries, and index-based lookups would mix
     * old and new views.
     */
    public final void bindViews(View view) {
        bannerPager = view.findViewById(R.id.banner_pager);
        bannerIndicator = view.findViewById(R.id.banner_indicator);
        mainTabs = view.findViewById(R.id.main_tabs);
        wallpaperRecycler = view.findViewById(R.id.wallpaper_recycler);
        avatarRecycler = view.findViewById(R.id.avatar_recycler);
        categoryButton1 = view.findViewById(R.id.category_button_1);
        categoryButton2 = view.findViewById(R.id.category_button_2);
        categoryButton3 = view.findViewById(R.id.category_button_3);
        categoryButton4 = view.findViewById(R.id.category_button_4);
        categoryLabel1 = view.findViewById(R.id.category_label_1);
        categoryLabel2 = view.findViewById(R.id.category_label_2);
        categoryLabel3 = view.findViewById(R.id.category_label_3);
        categoryLabel4 = view.findViewById(R.id.category_label_4);
        divider1 = view.findViewById(R.id.divider_1);
        divider2 = view.findViewById(R.id.divider_2);
        divider3 = view.findViewById(R.id.divider_3);
        divider4 = view.findViewById(R.id.divider_4);
        homeSection = view.findViewById(R.id.home_section);
        hotSection = view.findViewById(R.id.hot_section);
        avatarSection = view.findViewById(R.id.avatar_section);
        homeNavButton = view.findViewById(R.id.home_nav_button);

        categoryButtons.clear();
        categoryButtons.add(categoryButton1);
        categoryButtons.add(categoryButton2);
        categoryButtons.add(categoryButton3);
        categoryButtons.add(categoryButton4);

        categoryLabels.clear();
        categoryLabels.add(categoryLabel1);
        categoryLabels.add(categoryLabel2);
        categoryLabels.add(categoryLabel3);
        categoryLabels.add(categoryLabel4);

        dividers.clear();
        dividers.add(divider1);
        dividers.add(divider2);
        dividers.add(divider3);
        dividers.add(divider4);
    }
    
    /**
     * Wires the banner adapter, its click handling and the page indicator.
     */
    public final void setupBanners() {
        bannerAdapter = new BannerAdapter();
        bannerPager.setAdapter(bannerAdapter);
        // A banner whose link yields no id does nothing when tapped. Otherwise it opens the
        // wallpaper detail with fromBanner set to true.
        bannerAdapter.setOnBannerClickListener(banner -> {
            Long wallpaperId = getBannerWallpaperId(banner);
            if (wallpaperId != null) {
                openWallpaperDetail(wallpaperId, banner != null ? banner.getTitle() : null, banner != null ? banner.getImageUrl() : null, true);
            }
        });
        // The mediator creates one indicator tab per adapter item and keeps the selected tab in
        // step with the pager. The tab configuration callback is left empty.
        new TabLayoutMediator(bannerIndicator, bannerPager, (tab, position) -> {
            // 空实现，只需要指示器即可
        }).attach();
        // Right after setup the indicator has no tabs yet, so this call returns early. It runs
        // again once banner data arrives.
        applyTabPadding();
    }
    
    public final void setupWallpaperGrid() {
        // Three wallpaper columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        wallpaperRecycler.setLayoutManager(layoutManager);
        wallpaperAdapter = new WallpaperGridAdapter();
        wallpaperRecycler.setAdapter(wallpaperAdapter);
        wallpaperAdapter.setOnWallpaperClickListener(wallpaper -> {
            // A wallpaper without an id cannot be opened, so the click shows a toast and logs a
            // warning instead.
            if (wallpaper != null && wallpaper.getId() != null) {
                openWallpaperDetail(wallpaper.getId(), wallpaper.getTitle(), wallpaper.getImageUrl(), false);
            } else {
                Toast.makeText(getContext(), "壁纸信息不完整，无法打开详情", Toast.LENGTH_SHORT).show();
                AdLogger.warn("HomeFragment", "Wallpaper click but id missing: " + wallpaper);
            }
        });
    }
    
    public final void setupAvatarList() {
        // Two couple-avatar columns per row.
        GridLayoutManager avatarLayoutManager = new GridLayoutManager(getContext(), 2);
        avatarRecycler.setLayoutManager(avatarLayoutManager);
        avatarAdapter = new CoupleAvatarAdapter();
        avatarAdapter.setFavoriteIds(favoriteIds);
        avatarRecycler.setAdapter(avatarAdapter);
        // A tapped avatar opens the download and favorite dialog.
        avatarAdapter.setOnItemClickListener(this::showAvatarDialog);
        // The home nav button may be absent from the layout. When present, it switches back to the
        // first section tab.
        if (homeNavButton != null) {
            homeNavButton.setOnClickListener(v -> selectHomeTab());
        }
    }
    
    /**
     * The URL in the log is built by hand for logging only. The actual request path comes from
     * WallpaperApiService.getBanners.
     */
    public final void loadBanners() {
        AdLogger.info("HomeFragment", "=== 开始加载轮播图数据 ===");
        AdLogger.info("HomeFragment", "Banner API URL: " + RetrofitClient.getRetrofit().baseUrl() + "wpBanner/banner/app/list");
        
        // enqueue runs the call in the background. On Android, Retrofit delivers these callbacks
        // on the main thread, so the adapter can be touched directly.
        apiService.getBanners().enqueue(new Callback<ApiResponse<List<Banner>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Banner>>> call, Response<ApiResponse<List<Banner>>> response) {
                AdLogger.info("HomeFragment", "Banner API Response - HTTP状态码: " + response.code());
                AdLogger.info("HomeFragment", "Banner API Response - isSuccessful: " + response.isSuccessful());
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<Banner>> apiResponse = response.body();
                    AdLogger.info("HomeFragment", "Banner API Response - 响应体不为空");
                    AdLogger.info("HomeFragment", "Banner API Response - code: " + apiResponse.getCode());
                    AdLogger.info("HomeFragment", "Banner API Response - msg: " + apiResponse.getMsg());
                    AdLogger.info("HomeFragment", "Banner API Response - data是否为空: " + (apiResponse.getData() == null));
                    
                    // The banners are applied only when the HTTP call succeeds and the body
                    // reports code 200 with non-null data. Any other result is only logged, and
                    // the pager keeps whatever it showed before, which is empty on first load.
                    if (apiResponse.getCode() == 200 && apiResponse.getData() != null) {
                        List<Banner> banners = apiResponse.getData();
                        AdLogger.info("HomeFragment", "Banner API Response - 数据数量: " + banners.size());
                        
                        // 打印每个banner的详细信息
                        for (int i = 0; i < banners.size(); i++) {
                            Banner banner = banners.get(i);
                            AdLogger.info("HomeFragment", "Banner[" + i + "] - ID: " + banner.getId() 
                                + ", Title: " + banner.getTitle() 
                                + ", ImageUrl: " + banner.getImageUrl());
                        }
                        
                        // The new item count may create indicator tabs, so the 4 dp margins are
                        // applied again right after.
                        bannerAdapter.setBanners(banners);
                        applyTabPadding();
                        // Scrolling is scheduled only when there is more than one item, so it must
                        // be re-evaluated after the data changes. A response that arrives while the
                        // fragment is not resumed leaves it to onResume.
                        if (isResumed()) {
                            restartAutoScroll();
                        }
                    } else {
                        AdLogger.error("HomeFragment", "Banner API Error - code: " + apiResponse.getCode() + ", msg: " + apiResponse.getMsg());
                    }
                } else {
                    AdLogger.error("HomeFragment", "Banner API Error - HTTP状态码: " + response.code());
                    AdLogger.error("HomeFragment", "Banner API Error - 响应体: " + (response.body() != null ? response.body().toString() : "null"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<Banner>>> call, Throwable t) {
                AdLogger.error("HomeFragment", "Banner API Failure - 异常类型: " + t.getClass().getSimpleName());
                AdLogger.error("HomeFragment", "Banner API Failure - 异常消息: " + t.getMessage());
                AdLogger.error("HomeFragment", "Banner API Failure - 异常堆栈", t);
            }
        });
    }

    /**
     * Returns null for a null banner, an empty link, a link with no digits, or a digit run too
     * large for a long. A 20-digit run throws NumberFormatException, which is caught and logged.
     * For example, "detail?id=abc" gives null.
     */
    public final Long getBannerWallpaperId(@Nullable Banner banner) {
        if (banner == null) {
            return null;
        }
        String linkUrl = banner.getLinkUrl();
        if (!TextUtils.isEmpty(linkUrl)) {
            try {
                // The last run of digits in the link is taken as the id. "detail?id=345" and a
                // link with an earlier number, such as "v2/detail/345", both give 345.
                Matcher matcher = Pattern.compile("(\\d+)\\D*$").matcher(linkUrl);
                if (matcher.find()) {
                    return Long.parseLong(matcher.group(1));
                }
            } catch (NumberFormatException e) {
                AdLogger.warn("HomeFragment", "Failed to parse wallpaper id from banner link: " + linkUrl, e);
            }
        }
        return null;
    }
    
    /**
     * Asks for twelve random wallpapers, and on success replaces the grid's content.
     */
    public final void loadRecommendedWallpapers() {
        AdLogger.info("HomeFragment", "=== 开始加载推荐壁纸数据 ===");
        AdLogger.info("HomeFragment", "Recommended Wallpaper API URL: " + RetrofitClient.getRetrofit().baseUrl() + "wpWallpaper/wallpaper/app/random?pageSize=12");
        
        apiService.getRecommendedWallpapers(12).enqueue(new Callback<ApiResponse<List<Wallpaper>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Wallpaper>>> call, Response<ApiResponse<List<Wallpaper>>> response) {
                AdLogger.info("HomeFragment", "Wallpaper API Response - HTTP状态码: " + response.code());
                AdLogger.info("HomeFragment", "Wallpaper API Response - isSuccessful: " + response.isSuccessful());
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<Wallpaper>> apiResponse = response.body();
                    AdLogger.info("HomeFragment", "Wallpaper API Response - 响应体不为空");
                    AdLogger.info("HomeFragment", "Wallpaper API Response - code: " + apiResponse.getCode());
                    AdLogger.info("HomeFragment", "Wallpaper API Response - msg: " + apiResponse.getMsg());
                    AdLogger.info("HomeFragment", "Wallpaper API Response - data是否为空: " + (apiResponse.getData() == null));
                    
                    if (apiResponse.getCode() == 200 && apiResponse.getData() != null) {
                        List<Wallpaper> wallpapers = apiResponse.getData();
                        AdLogger.info("HomeFragment", "Wallpaper API Response - 数据数量: " + wallpapers.size());
                        
                        // 打印前3个wallpaper的详细信息
                        for (int i = 0; i < Math.min(wallpapers.size(), 3); i++) {
                            Wallpaper wallpaper = wallpapers.get(i);
                            AdLogger.info("HomeFragment", "Wallpaper[" + i + "] - ID: " + wallpaper.getId() 
                                + ", Title: " + wallpaper.getTitle() 
                                + ", ImageUrl: " + wallpaper.getImageUrl());
                        }
                        
                        // Hands the adapter a new ArrayList copy rather than the response's own
                        // list object.
                        wallpaperAdapter.submitList(new ArrayList<>(wallpapers));
                    } else {
                        AdLogger.error("HomeFragment", "Wallpaper API Error - code: " + apiResponse.getCode() + ", msg: " + apiResponse.getMsg());
                    }
                } else {
                    AdLogger.error("HomeFragment", "Wallpaper API Error - HTTP状态码: " + response.code());
                    AdLogger.error("HomeFragment", "Wallpaper API Error - 响应体: " + (response.body() != null ? response.body().toString() : "null"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<Wallpaper>>> call, Throwable t) {
                AdLogger.error("HomeFragment", "Wallpaper API Failure - 异常类型: " + t.getClass().getSimpleName());
                AdLogger.error("HomeFragment", "Wallpaper API Failure - 异常消息: " + t.getMessage());
                AdLogger.error("HomeFragment", "Wallpaper API Failure - 异常堆栈", t);
            }
        });
    }
    

    /**
     * Every button starts disabled and blank, and every label shows the loading text until
     * applyHotCategories fills them. The click listener is attached now, so it exists before any
     * data arrives.
     */
    public final void setupCategoryButtons() {
        for (int i = 0; i < categoryButtons.size(); i++) {
            Button button = categoryButtons.get(i);
            TextView label = categoryLabels.size() > i ? categoryLabels.get(i) : null;
            if (button != null) {
                button.setEnabled(false);
                button.setText("");
                // The lambda needs an effectively final copy of the loop counter, so each button
                // opens its own index.
                final int index = i;
                button.setOnClickListener(v -> openCategory(index));
            }
            if (label != null) {
                label.setText(getString(R.string.loading_ellipsis));
            }
        }
        // Starts the request whose result enables the buttons.
        loadHotCategories();
    }
    /**
     * If tab 0 is not already selected, selecting it fires the section listener from setupTabs.
     * The bottom navigation is then synced, but only when the host is HomeActivity.
     */
    public final void selectHomeTab() {
        // Section tab 0 shows the home and hot sections again.
        mainTabs.selectTab(mainTabs.getTabAt(0));
        // The instanceof test also returns false when the fragment has no activity.
        if (getActivity() instanceof HomeActivity) {
            BottomNavigationView navigationView = ((HomeActivity) getActivity()).findViewById(R.id.bottom_navigation);
            if (navigationView != null) {
                navigationView.setSelectedItemId(R.id.navigation_home);
            }
        }
    }

    /**
     * The three tabs are added only when the layout defines none, so tabs declared in XML are kept
     * as they are. The selection listener only toggles the visibility of the three sections.
     */
    public final void setupTabs() {
        if (mainTabs.getTabCount() == 0) {
            mainTabs.addTab(mainTabs.newTab().setText("首页"));
            mainTabs.addTab(mainTabs.newTab().setText("头像"));
            mainTabs.addTab(mainTabs.newTab().setText("热门"));
        }
        // Adding a listener does not fire it for the tab that is already selected, so the first
        // visible sections come from the layout.
        mainTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    homeSection.setVisibility(View.VISIBLE);
                    hotSection.setVisibility(View.VISIBLE);
                    avatarSection.setVisibility(View.GONE);
                } else if (position == 1) {
                    homeSection.setVisibility(View.GONE);
                    hotSection.setVisibility(View.GONE);
                    avatarSection.setVisibility(View.VISIBLE);
                } else {
                    homeSection.setVisibility(View.GONE);
                    hotSection.setVisibility(View.VISIBLE);
                    avatarSection.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The TabLayout's first child is its tab strip. Each tab view in it gets equal horizontal
     * margins and no vertical margin. The method returns early while the indicator has no tabs or
     * no strip.
     */
    public final void applyTabPadding() {
        if (bannerIndicator == null || bannerIndicator.getTabCount() == 0) {
            return;
        }
        ViewGroup tabStrip = (ViewGroup) bannerIndicator.getChildAt(0);
        if (tabStrip == null) {
            return;
        }
        // Converts 4 dp to pixels. At a density of 2.75 this gives (int) (11.0 + 0.5) = 11 px per
        // side.
        int horizontal = dpToPx(4);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            if (tabView != null) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                params.setMargins(horizontal, 0, horizontal, 0);
                tabView.setLayoutParams(params);
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 4 dp at density 3.0 gives 12
     * px. While the fragment is detached it returns dp unconverted.
     */
    public final int dpToPx(int dp) {
        if (getContext() == null) {
            return dp;
        }
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Does nothing before onViewCreated has set favoriteStore. Otherwise it replaces the whole key
     * set and hands it to the adapter again.
     */
    private void loadFavorites() {
        if (favoriteStore == null) {
            return;
        }
        favoriteIds.clear();
        favoriteIds.addAll(favoriteStore.getFavoriteCoupleAvatarIds());
        if (avatarAdapter != null) {
            avatarAdapter.setFavoriteIds(favoriteIds);
        }
    }

    /**
     * Both callbacks check isAdded, because a response can arrive after the fragment is detached,
     * when getString and getContext are no longer usable.
     */
    public final void loadHotCategories() {
        if (apiService == null) {
            return;
        }
        apiService.getHotCategories().enqueue(new Callback<ApiResponse<List<Category>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Category>>> call, Response<ApiResponse<List<Category>>> response) {
                if (!isAdded()) {
                    return;
                }
                // Success here is judged by ApiResponse.isSuccess(), not by the code == 200 test
                // that the other loads use.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Category> data = response.body().getData();
                    // A null list is treated as empty, so every button is hidden and the home
                    // section is hidden too.
                    if (data == null) {
                        data = new ArrayList<>();
                    }
                    applyHotCategories(data);
                } else {
                    Toast.makeText(getContext(), R.string.category_load_failed, Toast.LENGTH_SHORT).show();
                    AdLogger.warn("HomeFragment", "loadHotCategoriesForButtons failed: code=" + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<Category>>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), getString(R.string.category_load_failed) + ": " + t.getMessage(), Toast.LENGTH_SHORT).show();
                AdLogger.error("HomeFragment", "loadHotCategoriesForButtons error", t);
            }
        });
    }

    /**
     * Keeps at most four categories. With six, the first four fill the buttons. With two, buttons
     * 0 and 1 are shown, buttons 2 and 3 are gone with "--" labels, and their dividers are hidden.
     * With none, homeSection is hidden.
     */
    public final void applyHotCategories(List<Category> list) {
        categories.clear();
        if (list != null) {
            int limit = Math.min(list.size(), 4);
            categories.addAll(list.subList(0, limit));
        }

        for (int i = 0; i < categoryButtons.size(); i++) {
            Button button = categoryButtons.get(i);
            TextView label = categoryLabels.size() > i ? categoryLabels.get(i) : null;
            View divider = dividers.size() > i ? dividers.get(i) : null;
            if (button == null) {
                continue;
            }
            if (i < categories.size()) {
                Category category = categories.get(i);
                if (label != null) {
                    // A null category or an empty name shows the placeholder string instead.
                    label.setText(category != null && !TextUtils.isEmpty(category.getName())
                            ? category.getName()
                            : getString(R.string.placeholder_category));
                }
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setText("--");
                }
                button.setEnabled(false);
                button.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }

        // After this runs, the home section is shown only when at least one category was loaded.
        homeSection.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Rejects an index past the loaded categories, a null category, or an id of zero or less with
     * a "category missing" toast. Otherwise it starts the category detail screen with the
     * category's id and name.
     */
    public final void openCategory(int index) {
        if (index >= categories.size()) {
            Toast.makeText(getContext(), R.string.category_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        Category category = categories.get(index);
        if (category == null || category.getId() <= 0) {
            Toast.makeText(getContext(), R.string.category_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(CategoryDetailActivity.createIntent(requireContext(), category.getId(), category.getName()));
    }
    /**
     * Requests eight recommended avatars and also caps the list locally at eight.
     */
    public final void loadCoupleAvatars() {
        AdLogger.info("HomeFragment", "=== 开始加载推荐情侣头像数据 ===");
        AdLogger.info("HomeFragment", "Couple Avatar API URL: " + RetrofitClient.getRetrofit().baseUrl() + "wpCoupleAvatar/avatar/app/recommend");
        
        apiService.getRecommendedCoupleAvatars(8).enqueue(new Callback<ApiResponse<List<CoupleAvatar>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<CoupleAvatar>>> call, Response<ApiResponse<List<CoupleAvatar>>> response) {
                AdLogger.info("HomeFragment", "Couple Avatar API Response - HTTP状态码: " + response.code());
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<List<CoupleAvatar>> apiResponse = response.body();
                    
                    if (apiResponse.getCode() == 200 && apiResponse.getData() != null) {
                        List<CoupleAvatar> avatarList = apiResponse.getData();
                        
                        if (avatarList != null) {
                            // subList returns a view of the first eight items, which is then
                            // copied into a new ArrayList. For example, a list of ten shows items
                            // 0 to 7.
                            List<CoupleAvatar> displayList = avatarList.size() > 8 ? avatarList.subList(0, 8) : avatarList;
                            avatarAdapter.setData(new ArrayList<>(displayList));
                        } else {
                            avatarAdapter.setData(new ArrayList<>());
                        }
                        // Walks the full response list, including any items past the eighth, and
                        // marks each one whose key is in favoriteIds.
                        highlightFavorites(avatarList);
                    } else {
                        AdLogger.warn("HomeFragment", "Couple Avatar API 返回异常: " + apiResponse.getMsg());
                    }
                } else {
                    AdLogger.error("HomeFragment", "Couple Avatar API 请求失败，响应码: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<List<CoupleAvatar>>> call, Throwable t) {
                AdLogger.error("HomeFragment", "Couple Avatar API Failure", t);
            }
        });
    }

    /**
     * Marks as favorite each avatar whose computed key is non-null and present in favoriteIds. It
     * only sets flags to true and never clears them.
     */
    private void highlightFavorites(List<CoupleAvatar> data) {
        for (CoupleAvatar avatar : data) {
            String key = FavoritesRepository.computeCoupleAvatarKey(avatar);
            if (key != null && favoriteIds.contains(key)) {
                avatarAdapter.updateFavorite(key, true);
            }
        }
    }

    /**
     * The favorite flag is read once, when the dialog opens. The listener routes the dialog's
     * download and favorite actions back to this fragment. The child fragment manager ties the
     * dialog to this fragment's lifetime.
     */
    private void showAvatarDialog(CoupleAvatar avatar) {
        if (avatar == null) {
            return;
        }
        String key = FavoritesRepository.computeCoupleAvatarKey(avatar);
        boolean isFavorite = key != null && favoriteIds.contains(key);
        CoupleAvatarDialogFragment dialog = CoupleAvatarDialogFragment.newInstance(avatar, isFavorite);
        dialog.setListener(new CoupleAvatarDialogFragment.ActionListener() {
            @Override
            public void onDownload(CoupleAvatar data, CoupleAvatarDialogFragment dialogFragment) {
                showAdThenDownload(data, dialogFragment);
            }

            @Override
            public void onFavoriteChanged(CoupleAvatar data, boolean favorite) {
                applyFavorite(data, favorite);
            }
        });
        dialog.show(getChildFragmentManager(), "CoupleAvatarDialog");
    }

    /**
     * Each request creates a new ad manager and overwrites the field. downloadAvatarImages runs
     * only from onAdLoadFailed or onAdClosed; the other callbacks take no action.
     */
    private void showAdThenDownload(CoupleAvatar avatar, CoupleAvatarDialogFragment dialog) {
        if (avatar == null || getContext() == null) {
            return;
        }
        interstitialAdManager = new InterstitialAdManager();
        interstitialAdManager.load(requireActivity(), "YOUR_PLACEMENT_ID", new InterstitialAdManager.InterstitialListener() {
            @Override
            public void onAdLoaded() {
                // The load can finish after the user left the screen; then there is no activity.
                if (getActivity() != null) {
                    interstitialAdManager.show(getActivity());
                }
            }

            @Override
            public void onAdLoadFailed(AdError error) {
                downloadAvatarImages(avatar, dialog);
            }

            @Override
            public void onAdNotReady() {
                // ignore
            }

            @Override
            public void onAdVideoStart(ATAdInfo info) {
                // ignore
            }

            @Override
            public void onAdClosed(ATAdInfo info) {
                downloadAvatarImages(avatar, dialog);
            }

            @Override
            public void onAdVideoEnd(ATAdInfo info) {
                // ignore
            }

            @Override
            public void onAdVideoError(AdError error) {
                // ignore
            }

            @Override
            public void onAdClick(ATAdInfo info) {
                // ignore
            }

            @Override
            public void onAdShow(ATAdInfo info) {
                // ignore
            }
        });
    }

    /**
     * Queues the male and female images as separate downloads, then groups the ids that were
     * accepted into one batch that the receiver counts down. When the avatar has a group code, it
     * also reports the download to the server, and only an error from that report is shown as a
     * toast.
     */
    private void downloadAvatarImages(CoupleAvatar avatar, CoupleAvatarDialogFragment dialog) {
        if (avatar == null || getContext() == null) {
            return;
        }
        // An empty group code falls back to "couple_avatar", giving file names such as
        // couple_avatar_male.jpg and couple_avatar_female.jpg.
        String groupCode = TextUtils.isEmpty(avatar.getGroupCode()) ? "couple_avatar" : avatar.getGroupCode();
        String maleUrl = UrlUtils.resolveUrl(avatar.getMaleImageUrl());
        String femaleUrl = UrlUtils.resolveUrl(avatar.getFemaleImageUrl());
        List<Long> downloadIds = new ArrayList<>();

        if (!TextUtils.isEmpty(maleUrl)) {
            long maleId = ImageDownloader.enqueueDownload(requireContext(), maleUrl, groupCode + "_male.jpg", null, false);
            // This code treats -1 as a failed enqueue, so that image is left out of the batch.
            if (maleId != -1) {
                downloadIds.add(maleId);
            }
        }
        if (!TextUtils.isEmpty(femaleUrl)) {
            long femaleId = ImageDownloader.enqueueDownload(requireContext(), femaleUrl, groupCode + "_female.jpg", null, false);
            if (femaleId != -1) {
                downloadIds.add(femaleId);
            }
        }

        // Having no usable URL, or two failed enqueues, ends the dialog's loading state with the
        // failure message at once.
        if (downloadIds.isEmpty()) {
            dialog.setLoadingState(false, getString(R.string.couple_avatar_download_fail));
            showToast(getString(R.string.couple_avatar_download_fail));
            return;
        }

        dialog.setLoadingState(true, getString(R.string.couple_avatar_downloading));
        // The batch counts only the accepted ids. If both images were queued, remaining starts at
        // 2 and the dialog finishes only after both completion broadcasts.
        DownloadBatch batch = new DownloadBatch(dialog, downloadIds.size());
        for (Long id : downloadIds) {
            pendingDownloads.put(id, batch);
        }

        // The raw group code is checked, not the fallback, so an avatar without a group code is
        // never reported to the server.
        if (!TextUtils.isEmpty(avatar.getGroupCode())) {
            // The server record runs independently of the file downloads, and its result does not
            // change the batch.
            apiService.downloadCoupleAvatar(avatar.getGroupCode()).enqueue(new Callback<ApiResponse<Void>>() {
                @Override
                public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                    if (!response.isSuccessful()) {
                        showToast("下载记录失败:" + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                    showToast("下载记录异常: " + t.getMessage());
                }
            });
        }
    }
    
    /**
     * Returns with a warning while the fragment has no context. Otherwise it starts the wallpaper
     * detail screen with the given id, title, image URL and source flag.
     */
    public final void openWallpaperDetail(long wallpaperId, @Nullable String title, @Nullable String imageUrl, boolean fromBanner) {
        if (getContext() == null) {
            AdLogger.warn("HomeFragment", "Context is null, cannot open detail. id=" + wallpaperId);
            return;
        }
        startActivity(WallpaperDetailActivity.createIntent(requireContext(), wallpaperId, title, imageUrl, fromBanner));
    }

    /**
     * Listens for the system's download-complete broadcast for as long as the fragment is started.
     */
    private void registerDownloadReceiver() {
        if (receiverRegistered || getContext() == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        requireContext().registerReceiver(downloadReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Clearing pendingDownloads means a broadcast for one of those ids that arrives after a later
     * restart finds no batch and is ignored.
     */
    private void unregisterDownloadReceiver() {
        if (!receiverRegistered || getContext() == null) {
            return;
        }
        requireContext().unregisterReceiver(downloadReceiver);
        receiverRegistered = false;
        pendingDownloads.clear();
    }

    /**
     * Skips the toast while the fragment is detached, so late network or download callbacks cannot
     * crash on a missing context.
     */
    private void showToast(String message) {
        if (getContext() == null) {
            return;
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Scheduling happens only with two or more banners. The first page change comes 4000 ms after
     * this call.
     */
    public final void restartAutoScroll() {
        stopAutoScroll();
        if (bannerAdapter != null && bannerAdapter.getItemCount() > 1) {
            handler.postDelayed(autoScrollTask, 4000);
        }
    }

    public final void stopAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
    }

    /**
     * Returns true only when the DownloadManager row for the id reports STATUS_SUCCESSFUL. A
     * missing service, a missing row, a missing status column or any other status gives false. The
     * cursor is closed in the finally block on every path.
     */
    private boolean isDownloadSuccessful(@NonNull Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return false;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = manager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (columnIndex >= 0) {
                    int status = cursor.getInt(columnIndex);
                    return status == DownloadManager.STATUS_SUCCESSFUL;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Updates the in-memory key set, the repository and the adapter together, then shows a toast.
     * An avatar without a computable key is rejected before any state changes.
     */
    private void applyFavorite(@Nullable CoupleAvatar avatar, boolean favorite) {
        String key = FavoritesRepository.computeCoupleAvatarKey(avatar);
        if (avatar == null || TextUtils.isEmpty(key)) {
            showToast("缺少头像唯一标识，无法收藏");
            return;
        }
        if (favorite) {
            favoriteIds.add(key);
            if (favoriteStore != null) {
                favoriteStore.addCoupleAvatarFavorite(avatar);
            }
        } else {
            favoriteIds.remove(key);
            if (favoriteStore != null) {
                favoriteStore.removeCoupleAvatarFavorite(key);
            }
        }
        if (avatarAdapter != null) {
            avatarAdapter.updateFavorite(key, favorite);
        }
        showToast(favorite ? "已收藏" : "已取消收藏");
    }

    /**
     * Shared by every download id of one avatar request. remaining counts completions still to
     * come, and failed stays true once any download has failed. The weak reference lets a
     * dismissed dialog be collected before the downloads finish.
     */
    public static class DownloadBatch {
        public final WeakReference<CoupleAvatarDialogFragment> dialogRef;
        public int remaining;
        public boolean failed = false;

        public DownloadBatch(CoupleAvatarDialogFragment dialog, int total) {
            this.dialogRef = new WeakReference<>(dialog);
            this.remaining = total;
        }
    }

    /**
     * An inner, non-static class, so it can reach pendingDownloads, the handler and the fragment's
     * string resources.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            // A broadcast without an id extra yields -1 and is ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == -1) {
                return;
            }
            // Removing the entry makes sure each id counts only once. Ids this fragment did not
            // queue find no batch and are skipped.
            DownloadBatch batch = pendingDownloads.remove(downloadId);
            if (batch == null) {
                return;
            }
            // One failed download marks the whole batch as failed. For example, if the male image
            // succeeds and the female image fails, remaining goes 2, 1, 0 with failed set to true,
            // so the failure message is shown.
            boolean success = isDownloadSuccessful(context, downloadId);
            if (!success) {
                batch.failed = true;
            }
            batch.remaining--;
            if (batch.remaining <= 0) {
                // The dialog is read before posting. If it has already been collected, only the
                // toast appears.
                CoupleAvatarDialogFragment dialog = batch.dialogRef.get();
                String message = batch.failed ? getString(R.string.couple_avatar_download_fail) : getString(R.string.couple_avatar_download_success);
                // The UI update is posted to the main-looper handler so the dialog and the toast
                // are touched on the UI thread.
                handler.post(() -> {
                    if (dialog != null) {
                        dialog.setLoadingState(false, message);
                    }
                    showToast(message);
                });
            }
        }
    }
}
