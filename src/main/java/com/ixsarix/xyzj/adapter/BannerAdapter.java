/*
 * Supplies ViewPager2 banner pages from a list it owns, each page showing an image loaded by Glide
 * and a title. setBanners replaces the whole list and rebinds every page. A tap reports the banner
 * shown on that page to the listener, if one is set.
 */
package com.ixsarix.xyzj.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixsarix.xyzj.R;
import com.ixsarix.xyzj.model.Banner;

import java.util.ArrayList;
import java.util.List;

import app.core.UrlUtils;

/**
 * 轮播图适配器（ViewPager2 页面），每页一张图片和标题
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    /** 轮播图点击回调 */
    public interface OnBannerClickListener {
        /**
         * Receives the bound banner, which may be null if the list held a null entry.
         */
        void onBannerClick(Banner banner);
    }

    /**
     * Holds copies of the elements passed to setBanners, so later changes to the caller's list do
     * not reach the pager.
     */
    private final List<Banner> banners = new ArrayList<>();
    private OnBannerClickListener listener;

    /** Replaces all pages; null clears them. */
    public void setBanners(List<Banner> list) {
        banners.clear();
        if (list != null) {
            banners.addAll(list);
        }
        // A full refresh, since a new banner list can differ in size and order from the old one.
        notifyDataSetChanged();
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // Null entries are allowed. They bind an empty title and the placeholder image.
        Banner banner = banners.get(position);
        holder.title.setText(banner != null ? banner.getTitle() : null);
        Glide.with(holder.image)
                .load(UrlUtils.resolveUrl(banner != null ? banner.getImageUrl() : null))
                .centerCrop()
                .placeholder(R.drawable.wallpaper_placeholder)
                .into(holder.image);
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at tap time, so one set after binding still receives the
            // clicks.
            if (listener != null) {
                listener.onBannerClick(banner);
            }
        });
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    /**
     * Caches the image and title views of one page so each bind avoids findViewById.
     */
    static class BannerViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.banner_image);
            title = itemView.findViewById(R.id.banner_title);
        }
    }
}
