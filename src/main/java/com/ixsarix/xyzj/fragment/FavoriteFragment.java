/*
 * Shows couple avatars from the wallpaper service in a two-column grid, page by page, and flags
 * those whose key is in the local favorites store. Scrolling near the end fetches the next page.
 * Tapping an item opens a dialog whose favorite toggle updates both the in-memory key set and the
 * store, and whose download action loads an interstitial ad before it queues the male and female
 * images with the system download manager. A receiver registered from onStart to onStop matches
 * completion broadcasts to trackers in pendingDownloads and reports each pair's result on the main
 * thread.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.adapter.InterstitialAdManager;
import app.core.AdLogger;
import app.core.ImageDownloader;
import app.core.UrlUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.ixsarix.xyzj.adapter.CoupleAvatarAdapter;
import com.ixsarix.xyzj.api.ApiResponse;
import com.ixsarix.xyzj.api.RetrofitClient;
import com.ixsarix.xyzj.api.WallpaperApiService;
import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.TableData;
import com.ixsarix.xyzj.ui.CoupleAvatarDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ixsarix.xyzj.R;

import com.ixsarix.xyzj.storage.db.FavoritesRepository;

public class FavoriteFragment extends Fragment {

    public RecyclerView rvFavorites;
    public GridLayoutManager layoutManager;
    public CoupleAvatarAdapter adapter;

    public WallpaperApiService wallpaperService;
    public FavoritesRepository favoriteStore;
    public InterstitialAdManager interstitialAdManager;

    /**
     * Keys from FavoritesRepository.computeCoupleAvatarKey for every stored favorite. The set is
     * refilled from the store in onViewCreated and onResume, and setFavorite edits it.
     */
    public final Set<String> favoriteIds = new HashSet<>();
    /**
     * Maps each download-manager id to the tracker of the request that queued it, so both ids of
     * one avatar pair share one tracker. An entry is removed when its broadcast arrives, and the
     * whole map is cleared when the receiver is unregistered.
     */
    public final Map<Long, DownloadTracker> pendingDownloads = new HashMap<>();
    /**
     * Keeps registerReceiver and unregisterReceiver from running twice in a row.
     */
    public boolean receiverRegistered = false;
    /**
     * Broadcast results are posted here so that dialog and toast updates run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // ========== 分页 ==========
    private static final int FIRST_PAGE_SIZE = 16;
    /**
     * Every request asks for 16 rows, the first one included. Progress is counted in rows through
     * loadedCount.
     */
    private static final int NORMAL_PAGE_SIZE = 16;

    /**
     * The next page number to request, starting at 1. It advances only after a page that leaves
     * hasMore true.
     */
    public int page = 1;
    /**
     * True while a request is in flight. Both the scroll listener and loadCoupleAvatars check it,
     * so only one page request runs at a time.
     */
    public boolean loading = false;
    /**
     * An empty or final page clears it, and so does every failure. Scroll-triggered loads then
     * stop until a refresh.
     */
    public boolean hasMore = true;
    /**
     * Starts at Long.MAX_VALUE so the loadedCount < total test cannot end paging before the server
     * has reported its total.
     */
    public long total = Long.MAX_VALUE;
    /**
     * Rows received since the last refresh, compared against total to decide whether paging
     * continues.
     */
    public int loadedCount = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wallpaperService = RetrofitClient.getWallpaperService();
        favoriteStore = FavoritesRepository.getInstance(requireContext());

        // The favorite keys are loaded before setupList so the adapter gets a filled set before
        // the first page arrives.
        favoriteIds.clear();
        favoriteIds.addAll(favoriteStore.getFavoriteCoupleAvatarIds());

        findViews(view);
        setupList();
        // The refresh needs the adapter from setupList, because it empties the adapter's data
        // before the first request.
        loadCoupleAvatars(true);
    }

    private void findViews(View view) {
        rvFavorites = view.findViewById(R.id.rv_favorites);
    }

    private void setupList() {
        // Two columns per row.
        layoutManager = new GridLayoutManager(getContext(), 2);
        rvFavorites.setLayoutManager(layoutManager);

        adapter = new CoupleAvatarAdapter();
        adapter.setFavoriteIds(favoriteIds);
        rvFavorites.setAdapter(adapter);

        adapter.setOnItemClickListener(item -> {
            showAvatarDialog(item);
        });

        rvFavorites.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a downward scroll can reach the end, so an upward scroll skips the check.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // Loads when the last visible position is within two of the end. With 16
                    // items, first visible 10 and 4 children, 14 >= 14 triggers the next page.
                    if (!loading && hasMore && (visibleItemCount + firstVisibleItem) >= (totalItemCount - 2)) {
                        loadCoupleAvatars(false);
                    }
                }
            }
        });
    }

    /**
     * Requests one page. A refresh first resets the page, the counters and the list. The method
     * returns early while a request is in flight or after paging has stopped. The response handler
     * reads page again to choose between replacing and appending, and that stays in step with
     * currentPage because no other request can start while loading is true.
     */
    public final void loadCoupleAvatars(boolean isRefresh) {
        if (loading) return;
        if (isRefresh) {
            page = 1;
            loadedCount = 0;
            total = Long.MAX_VALUE;
            hasMore = true;
            adapter.setData(new ArrayList<>());
        }
        // After a refresh hasMore is true again, so this only stops non-refresh loads once paging
        // has ended.
        if (!hasMore) return;

        loading = true;

        int currentPage = page;
        int pageSize = (currentPage == 1) ? FIRST_PAGE_SIZE : NORMAL_PAGE_SIZE;

        Call<ApiResponse<TableData<CoupleAvatar>>> call =
                wallpaperService.getCoupleAvatarList(currentPage, pageSize, null);

        call.enqueue(new Callback<ApiResponse<TableData<CoupleAvatar>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<TableData<CoupleAvatar>>> call,
                                   @NonNull Response<ApiResponse<TableData<CoupleAvatar>>> response) {
                // Cleared first so that every path below, the early returns included, lets the
                // next load start.
                loading = false;

                // An HTTP error or an empty body stops paging, and the rows already shown stay in
                // the list.
                if (!response.isSuccessful() || response.body() == null) {
                    showToast("情侣头像加载失败:" + response.code());
                    hasMore = false;
                    return;
                }

                ApiResponse<TableData<CoupleAvatar>> body = response.body();
                // An API-level failure or missing data also stops paging, and the message from the
                // body is shown.
                if (!body.isSuccess() || body.getData() == null) {
                    showToast("情侣头像数据为空: " + body.getMsg());
                    hasMore = false;
                    return;
                }

                TableData<CoupleAvatar> pageData = body.getData();
                List<CoupleAvatar> rows = pageData.getRows();
                // Null rows are treated as an empty page, which then ends paging below.
                if (rows == null) rows = new ArrayList<>();

                // Page 1 replaces the list and later pages append to it.
                if (page == 1) adapter.setData(rows);
                else adapter.addData(rows);

                // Flags the rows of this page whose keys are already favorites.
                markFavoriteCards(rows);

                loadedCount += rows.size();
                total = pageData.getTotal();
                // With total 20, page 1 brings loadedCount to 16, so paging continues and page
                // becomes 2. Page 2 brings the last 4 rows to make 20, and paging stops. An empty
                // page also stops paging, whatever total says.
                hasMore = !rows.isEmpty() && loadedCount < total;

                // The page number advances only while more rows remain. After the last page it
                // stays at the number last requested.
                if (hasMore) page++;

                AdLogger.d("FavoriteFragment", "loadCoupleAvatars page=" + page
                        + ", loaded=" + loadedCount + ", total=" + total);
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<TableData<CoupleAvatar>>> call, @NonNull Throwable t) {
                // A network failure stops paging until the next refresh.
                loading = false;
                hasMore = false;
                showToast("情侣头像网络异常: " + t.getMessage());
                AdLogger.e("FavoriteFragment", "loadCoupleAvatars onFailure", t);
            }
        });
    }

    /**
     * Changes one avatar's favorite state in the key set, the store and the adapter, then confirms
     * with a toast. It is reached through the dialog's listener.
     */
    public final void setFavorite(CoupleAvatar item, boolean favorite) {
        String key = FavoritesRepository.computeCoupleAvatarKey(item);

        if (item == null || TextUtils.isEmpty(key)) {
            showToast("缺少头像唯一标识，无法收藏");
            return;
        }

        if (favorite) {
            favoriteIds.add(key);
            // The store is set in onViewCreated. Before that, these null checks let the change
            // apply to the in-memory set alone.
            if (favoriteStore != null) favoriteStore.addCoupleAvatarFavorite(item);
        } else {
            favoriteIds.remove(key);
            if (favoriteStore != null) favoriteStore.removeCoupleAvatarFavorite(key);
        }

        if (adapter != null) adapter.updateFavorite(key, favorite);
        showToast(favorite ? "已收藏" : "已取消收藏");
    }

    public final void showAvatarDialog(CoupleAvatar item) {
        if (item == null) return;

        String key = FavoritesRepository.computeCoupleAvatarKey(item);
        // A null key counts as not favorite, so the dialog opens unmarked.
        boolean fav = (key != null) && favoriteIds.contains(key);

        CoupleAvatarDialogFragment dialog =
                CoupleAvatarDialogFragment.newInstance(item, fav);

        // Sends the dialog's download action through the ad flow, and its favorite toggle back to
        // setFavorite.
        dialog.setListener(new CoupleAvatarDialogFragment.ActionListener() {
            @Override
            public void onDownload(CoupleAvatar avatar, CoupleAvatarDialogFragment dialog) {
                showAdAndDownload(avatar, dialog);
            }

            @Override
            public void onFavoriteChanged(CoupleAvatar avatar, boolean favorite) {
                setFavorite(avatar, favorite);
            }
        });

        dialog.show(getChildFragmentManager(), "CoupleAvatarDialog");
    }

    /**
     * Creates a new ad manager for each request. The download starts only when the ad is closed or
     * fails to load. onAdNotReady and the other callbacks take no action.
     */
    private void showAdAndDownload(CoupleAvatar item, CoupleAvatarDialogFragment dialog) {
        if (item == null || getContext() == null) return;

        interstitialAdManager = new InterstitialAdManager();
        interstitialAdManager.load(requireActivity(), "YOUR_PLACEMENT_ID", new InterstitialAdManager.InterstitialListener() {
            @Override public void onAdLoaded() {
                // The load can finish after the user left the screen; then there is no activity.
                if (getActivity() != null) interstitialAdManager.show(getActivity());
            }

            @Override public void onAdLoadFailed(AdError adError) {
                downloadAvatars(item, dialog);
            }

            @Override public void onAdShow(ATAdInfo entity) { }
            @Override public void onAdClick(ATAdInfo entity) { }
            @Override public void onAdClosed(ATAdInfo entity) {
                downloadAvatars(item, dialog);
            }

            @Override public void onAdNotReady() { }
            @Override public void onAdVideoStart(ATAdInfo entity) { }
            @Override public void onAdVideoEnd(ATAdInfo entity) { }
            @Override public void onAdVideoError(AdError adError) { }
        });
    }

    /**
     * Queues up to two files, named from the group code or from a fixed base name. Group code G7,
     * for example, gives G7_male.jpg and G7_female.jpg. An id of -1 from
     * ImageDownloader.enqueueDownload is left out, and if no id remains the dialog shows failure
     * at once.
     */
    private void downloadAvatars(CoupleAvatar item, CoupleAvatarDialogFragment dialog) {
        if (item == null || getContext() == null) return;

        String baseName = TextUtils.isEmpty(item.getGroupCode())
                ? "couple_avatar"
                : item.getGroupCode();

        String male = UrlUtils.resolveUrl(item.getMaleImageUrl());
        String female = UrlUtils.resolveUrl(item.getFemaleImageUrl());

        List<Long> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(male)) {
            long id = ImageDownloader.enqueueDownload(
                    requireContext(), male, baseName + "_male.jpg", null, false);
            if (id != -1) ids.add(id);
        }
        if (!TextUtils.isEmpty(female)) {
            long id = ImageDownloader.enqueueDownload(
                    requireContext(), female, baseName + "_female.jpg", null, false);
            if (id != -1) ids.add(id);
        }

        if (ids.isEmpty()) {
            dialog.setLoadingState(false, getString(R.string.download_failed));
            showToast(getString(R.string.download_failed));
            return;
        }

        dialog.setLoadingState(true, getString(R.string.starting_download));

        // One tracker expects one broadcast per queued file: 2 when both images were queued, 1
        // when only one was.
        DownloadTracker tracker = new DownloadTracker(dialog, ids.size());
        for (Long id : ids) pendingDownloads.put(id, tracker);

        if (!TextUtils.isEmpty(item.getGroupCode())) {
            // Recording the download with the service is separate from the files themselves. A
            // failure here only shows a toast.
            Call<ApiResponse<Void>> downloadCall = wallpaperService.downloadCoupleAvatar(item.getGroupCode());
            downloadCall.enqueue(new Callback<ApiResponse<Void>>() {
                @Override
                public void onResponse(@NonNull Call<ApiResponse<Void>> call,
                                       @NonNull Response<ApiResponse<Void>> response) {
                    if (!response.isSuccessful()) {
                        showToast("下载记录失败:" + response.code());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ApiResponse<Void>> call,
                                     @NonNull Throwable t) {
                    showToast("下载记录异常: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Marks loaded rows whose key is a favorite. It only sets marks to true and never clears one.
     */
    public final void markFavoriteCards(List<CoupleAvatar> rows) {
        if (rows == null || adapter == null) return;
        for (CoupleAvatar item : rows) {
            if (item == null) continue;
            String key = FavoritesRepository.computeCoupleAvatarKey(item);
            if (key != null && favoriteIds.contains(key)) {
                adapter.updateFavorite(key, true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver exists only while the fragment is started.
        registerDownloadReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterDownloadReceiver();
    }

    public final void registerDownloadReceiver() {
        if (receiverRegistered || getContext() == null) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        requireContext().registerReceiver(downloadReceiver, filter);
        receiverRegistered = true;
    }

    public final void unregisterDownloadReceiver() {
        if (!receiverRegistered || getContext() == null) return;
        requireContext().unregisterReceiver(downloadReceiver);
        receiverRegistered = false;
        // Trackers are dropped together with the receiver. A dialog still loading when the
        // fragment stops therefore gets no final state from this fragment.
        pendingDownloads.clear();
    }

    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;

            // -1 stands for a broadcast that carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == -1) return;

            // Removing the entry means each id is counted once. A broadcast for an id this
            // fragment did not queue finds no tracker and is ignored.
            DownloadTracker tracker = pendingDownloads.remove(downloadId);
            if (tracker == null) return;

            boolean success = isDownloadComplete(context, downloadId);
            // One failed file marks the whole pair as failed.
            tracker.failed = tracker.failed || !success;
            tracker.remaining--;

            // Report only once every file of the pair has finished
            if (tracker.remaining <= 0) {
                // The dialog is held weakly. If it has been collected, only the toast is shown.
                // The message is resolved here, before the post.
                CoupleAvatarDialogFragment dialog = tracker.dialogRef.get();
                String message = getString(tracker.failed ? R.string.download_failed : R.string.download_finished);

                handler.post(() -> {
                    if (dialog != null) dialog.setLoadingState(false, message);
                    showToast(message);
                });
            }
        }
    };

    /**
     * Looks up the download's status row and returns true only for STATUS_SUCCESSFUL. It returns
     * false when the service, the row or the status column is missing. The finally block closes
     * the cursor even when the status read returns early.
     */
    public final boolean isDownloadComplete(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return false;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = dm.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (statusIndex >= 0) {
                    int status = cursor.getInt(statusIndex);
                    return status == DownloadManager.STATUS_SUCCESSFUL;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the keys so that favorites changed while this fragment was not resumed show up.
        refreshFavoriteIds();
    }

    /**
     * Does nothing until onViewCreated has set the store.
     */
    public final void refreshFavoriteIds() {
        if (favoriteStore == null) return;
        favoriteIds.clear();
        favoriteIds.addAll(favoriteStore.getFavoriteCoupleAvatarIds());
        if (adapter != null) adapter.setFavoriteIds(favoriteIds);
    }

    /**
     * Toasts are dropped once the fragment has no context, which can happen before asynchronous
     * callbacks return.
     */
    private void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by the ids of one download request. remaining counts the broadcasts still expected,
     * and failed records whether any file failed. The dialog is held through a weak reference so
     * that a pending download does not keep a dismissed dialog reachable.
     */
    public static class DownloadTracker {
        public final WeakReference<CoupleAvatarDialogFragment> dialogRef;
        public int remaining;
        public boolean failed = false;

        public DownloadTracker(CoupleAvatarDialogFragment dialog, int remaining) {
            this.dialogRef = new WeakReference<>(dialog);
            this.remaining = remaining;
        }
    }
}
