/*
 * Lists the user's favourite wallpapers and couple avatars from the local repository in two grids.
 * Removal keeps the in-memory lists in step with storage. An unfavourited wallpaper comes back as
 * a result from the detail screen and is dropped. An avatar is unfavourited or refavourited
 * through its dialog, which also writes to the repository. Each change rebuilds the affected
 * adapter from a copy of its list and refreshes the empty view and the two section labels.
 */
package com.ixsarix.xyzj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsarix.xyzj.adapter.CoupleAvatarAdapter;
import com.ixsarix.xyzj.adapter.WallpaperGridAdapter;
import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.Wallpaper;
import com.ixsarix.xyzj.storage.db.FavoritesRepository;
import com.ixsarix.xyzj.ui.CoupleAvatarDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.ImageDownloader;
import app.core.UrlUtils;

/**
 * 我喜欢的：收藏的壁纸与情侣头像。取消收藏的条目从列表中移除。
 */
public class FavoritesActivity extends AppCompatActivity {
    /**
     * Request code that marks results coming back from the wallpaper detail screen.
     */
    public static final int REQUEST_WALLPAPER_DETAIL = 2001;

    public FavoritesRepository repository;
    public WallpaperGridAdapter wallpaperAdapter;
    public CoupleAvatarAdapter avatarAdapter;
    public TextView emptyView;
    public View wallpaperLabel;
    public View avatarLabel;

    /**
     * In-memory mirrors of the repository. Removals change these lists directly, and the adapters
     * only ever get copies of them.
     */
    public final List<Wallpaper> wallpapers = new ArrayList<>();
    public final List<CoupleAvatar> avatars = new ArrayList<>();
    /**
     * Keys of favourite avatars, in the form FavoritesRepository.computeCoupleAvatarKey gives.
     */
    public final Set<String> favoriteIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        repository = FavoritesRepository.getInstance(this);

        emptyView = findViewById(R.id.favorites_empty);
        wallpaperLabel = findViewById(R.id.favorites_wallpaper_label);
        avatarLabel = findViewById(R.id.favorites_avatar_label);

        RecyclerView wallpaperRecycler = findViewById(R.id.favorites_wallpaper_recycler);
        wallpaperRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        wallpaperAdapter = new WallpaperGridAdapter();
        wallpaperRecycler.setAdapter(wallpaperAdapter);
        wallpaperAdapter.setOnWallpaperClickListener(this::openWallpaper);

        RecyclerView avatarRecycler = findViewById(R.id.favorites_avatar_recycler);
        avatarRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        avatarAdapter = new CoupleAvatarAdapter();
        avatarRecycler.setAdapter(avatarAdapter);
        avatarAdapter.setOnItemClickListener(this::showAvatarDialog);

        loadFavorites();
    }

    /**
     * Reloads all three collections from the repository. The keys reach the avatar adapter before
     * showAvatars, so the first bind already shows the favourite marks.
     */
    public final void loadFavorites() {
        wallpapers.clear();
        wallpapers.addAll(repository.getWallpaperFavorites());
        avatars.clear();
        avatars.addAll(repository.getCoupleAvatarFavorites());
        favoriteIds.clear();
        favoriteIds.addAll(repository.getFavoriteCoupleAvatarIds());
        avatarAdapter.setFavoriteIds(favoriteIds);
        showWallpapers();
        showAvatars();
    }

    private void showWallpapers() {
        // A fresh list each time: the adapter may diff against the list it was given before.
        wallpaperAdapter.submitList(new ArrayList<>(wallpapers));
        updateEmptyState();
    }

    private void showAvatars() {
        avatarAdapter.setData(new ArrayList<>(avatars));
        updateEmptyState();
    }

    private void updateEmptyState() {
        // The empty message appears only when both lists are empty. Each label hides on its own
        // when its list is empty.
        emptyView.setVisibility(wallpapers.isEmpty() && avatars.isEmpty() ? View.VISIBLE : View.GONE);
        wallpaperLabel.setVisibility(wallpapers.isEmpty() ? View.GONE : View.VISIBLE);
        avatarLabel.setVisibility(avatars.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void openWallpaper(Wallpaper wallpaper) {
        long id = wallpaper.getId() == null ? 0L : wallpaper.getId();
        Intent intent = WallpaperDetailActivity.createIntent(this, id, wallpaper.getTitle(), wallpaper.getImageUrl(), false);
        // Started for a result, so a favourite removed on the detail screen can be taken off this
        // list on return.
        startActivityForResult(intent, REQUEST_WALLPAPER_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled detail screen and a result without data leave the list
        // unchanged.
        if (requestCode != REQUEST_WALLPAPER_DETAIL || resultCode != RESULT_OK || data == null) {
            return;
        }
        long id = data.getLongExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_ID, -1);
        // The default of true means a result without the favourite flag removes nothing.
        boolean favorite = data.getBooleanExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_FAVORITE, true);
        // The grid is rebuilt only when a wallpaper with that id was actually found and removed.
        if (!favorite && removeWallpaper(id)) {
            showWallpapers();
        }
    }

    /**
     * Removes only the first wallpaper whose id matches and reports whether one was found. Items
     * with a null id never match.
     */
    private boolean removeWallpaper(long id) {
        for (int i = 0; i < wallpapers.size(); i++) {
            Long itemId = wallpapers.get(i).getId();
            if (itemId != null && itemId == id) {
                wallpapers.remove(i);
                return true;
            }
        }
        return false;
    }

    public final void showAvatarDialog(CoupleAvatar avatar) {
        if (avatar == null) return;
        // Everything listed here is a favourite, so the dialog always opens favourited.
        CoupleAvatarDialogFragment dialog = CoupleAvatarDialogFragment.newInstance(avatar, true);
        dialog.setListener(new CoupleAvatarDialogFragment.ActionListener() {
            @Override
            public void onDownload(CoupleAvatar item, CoupleAvatarDialogFragment d) {
                downloadAvatar(item, d);
            }

            @Override
            public void onFavoriteChanged(CoupleAvatar item, boolean favorite) {
                setAvatarFavorite(item, favorite);
            }
        });
        dialog.show(getSupportFragmentManager(), "CoupleAvatarDialog");
    }

    /**
     * Unfavouriting drops the avatar from the repository and the list; favouriting it again (while
     * the dialog is still open) stores it again and puts it back on top, as newest.
     */
    public final void setAvatarFavorite(CoupleAvatar avatar, boolean favorite) {
        // Avatars without a key are ignored entirely: nothing is stored and the list and toast
        // stay untouched.
        String key = FavoritesRepository.computeCoupleAvatarKey(avatar);
        if (TextUtils.isEmpty(key)) return;
        // Storage is written first, then the in-memory list and key set follow the same way.
        repository.setCoupleAvatarFavorite(avatar, favorite);
        int index = indexOfAvatar(key);
        if (favorite) {
            favoriteIds.add(key);
            // The index check keeps a refavourited avatar from being listed twice.
            if (index < 0) avatars.add(0, avatar);
        } else {
            favoriteIds.remove(key);
            // Example: with avatars [A, B, C], unfavouriting B finds index 1 and leaves [A, C].
            if (index >= 0) avatars.remove(index);
        }
        showAvatars();
        Toast.makeText(this, favorite ? R.string.favorite_added : R.string.unfavorite, Toast.LENGTH_SHORT).show();
    }

    /**
     * Linear search that recomputes each avatar's key and returns the first match, or -1 when none
     * matches.
     */
    private int indexOfAvatar(String key) {
        for (int i = 0; i < avatars.size(); i++) {
            if (key.equals(FavoritesRepository.computeCoupleAvatarKey(avatars.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Enqueues the male and female images as <groupCode>_male.jpg and <groupCode>_female.jpg.
     */
    public final void downloadAvatar(CoupleAvatar avatar, CoupleAvatarDialogFragment dialog) {
        // Without a group code the files are named couple_avatar_male.jpg and
        // couple_avatar_female.jpg.
        String baseName = TextUtils.isEmpty(avatar.getGroupCode()) ? "couple_avatar" : avatar.getGroupCode();
        int enqueued = 0;
        if (!TextUtils.isEmpty(avatar.getMaleImageUrl())
                && ImageDownloader.enqueueCoupleAvatar(this, UrlUtils.resolveUrl(avatar.getMaleImageUrl()), baseName + "_male.jpg") != -1) {
            enqueued++;
        }
        if (!TextUtils.isEmpty(avatar.getFemaleImageUrl())
                && ImageDownloader.enqueueCoupleAvatar(this, UrlUtils.resolveUrl(avatar.getFemaleImageUrl()), baseName + "_female.jpg") != -1) {
            enqueued++;
        }
        // Example: a missing female URL and an accepted male request give enqueued = 1, so the
        // dialog shows the starting message.
        if (enqueued == 0) {
            dialog.setLoadingState(false, getString(R.string.download_failed));
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        } else {
            // DownloadManager's own notification reports completion; the dialog stays usable.
            dialog.setLoadingState(false, getString(R.string.starting_download));
        }
    }
}
