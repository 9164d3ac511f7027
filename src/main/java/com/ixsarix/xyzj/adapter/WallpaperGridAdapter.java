/*
 * Shows wallpapers as cards in a RecyclerView, each with a title and an image loaded by Glide. The
 * host fills the adapter through submitList, which copies the given entries into the adapter's own
 * list and rebinds everything. It also registers a click listener that receives the tapped
 * Wallpaper. Binding uses the thumbnail URL when it is non-empty, otherwise the full image URL,
 * and passes it through UrlUtils.resolveUrl before loading.
 */
package com.ixsarix.xyzj.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixsarix.xyzj.R;
import com.ixsarix.xyzj.model.Wallpaper;

import java.util.ArrayList;
import java.util.List;

import app.core.UrlUtils;

/**
 * 壁纸网格适配器：优先显示缩略图，没有缩略图时显示原图
 */
public class WallpaperGridAdapter extends RecyclerView.Adapter<WallpaperGridAdapter.WallpaperViewHolder> {

    /** 壁纸点击回调 */
    public interface OnWallpaperClickListener {
        void onWallpaperClick(Wallpaper wallpaper);
    }

    /**
     * Owned by the adapter: submitList copies the caller's entries into it, so later changes to
     * the caller's list are not shown until the next submit.
     */
    private final List<Wallpaper> wallpapers = new ArrayList<>();
    /**
     * May be null or replaced at any time; the click lambda reads it when the click happens, so a
     * listener set after binding still receives clicks.
     */
    private OnWallpaperClickListener listener;

    /** Replaces the whole list; null clears it. */
    public void submitList(List<Wallpaper> list) {
        wallpapers.clear();
        if (list != null) {
            wallpapers.addAll(list);
        }
        // Every row is rebound, since no per-item change is computed.
        notifyDataSetChanged();
    }

    public void setOnWallpaperClickListener(OnWallpaperClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper, parent, false);
        return new WallpaperViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WallpaperViewHolder holder, int position) {
        Wallpaper wallpaper = wallpapers.get(position);
        // For a null entry the url stays null and the title is set to null, which a TextView shows
        // as empty.
        String url = null;
        if (wallpaper != null) {
            // TextUtils.isEmpty treats null and "" alike; for example, a thumbnail of "" with an
            // image of "a.jpg" loads "a.jpg".
            url = !TextUtils.isEmpty(wallpaper.getThumbnailUrl()) ? wallpaper.getThumbnailUrl() : wallpaper.getImageUrl();
        }
        holder.title.setText(wallpaper != null ? wallpaper.getTitle() : null);
        Glide.with(holder.image)
                .load(UrlUtils.resolveUrl(url))
                .centerCrop()
                .placeholder(R.drawable.wallpaper_placeholder)
                .into(holder.image);
        // Set again on every bind, so a recycled holder reports the wallpaper it currently shows,
        // not one it showed earlier.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onWallpaperClick(wallpaper);
            }
        });
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    static class WallpaperViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        WallpaperViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.wallpaper_image);
            title = itemView.findViewById(R.id.wallpaper_title);
        }
    }
}
