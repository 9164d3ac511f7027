/*
 * Supplies couple-avatar cards that each show a male and a female image, a title and a favourite
 * mark. The mark depends on a key set the adapter copies from the caller. An item counts as a
 * favourite when its FavoritesRepository.computeCoupleAvatarKey value is in that set. setData
 * replaces the cards and addData appends a page. updateFavorite changes one key and rebinds just
 * the cards that carry it.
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
import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.storage.db.FavoritesRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.UrlUtils;

/**
 * 情侣头像卡片适配器：每张卡片显示男女两张头像、标题和收藏标记
 */
public class CoupleAvatarAdapter extends RecyclerView.Adapter<CoupleAvatarAdapter.AvatarViewHolder> {

    /** 卡片点击回调 */
    public interface OnItemClickListener {
        void onItemClick(CoupleAvatar item);
    }

    /**
     * Cards in display order. setData replaces them and addData appends.
     */
    private final List<CoupleAvatar> items = new ArrayList<>();
    /** The adapter's own copy of the favourite keys. */
    private final Set<String> favoriteIds = new HashSet<>();
    private OnItemClickListener listener;

    /** Replaces the list; null clears it. */
    public void setData(List<CoupleAvatar> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Appends a page. */
    public void addData(List<CoupleAvatar> list) {
        // A null or empty page changes nothing and sends no notification.
        if (list == null || list.isEmpty()) {
            return;
        }
        int start = items.size();
        items.addAll(list);
        // Example: with 20 cards and a page of 10, positions 20 to 29 are reported as inserted, so
        // the existing cards are not rebound.
        notifyItemRangeInserted(start, list.size());
    }

    /** Copies the given keys; later changes to the caller's set are not seen. */
    public void setFavoriteIds(Set<String> ids) {
        favoriteIds.clear();
        if (ids != null) {
            favoriteIds.addAll(ids);
        }
        // Every card is rebound, because any of them may have gained or lost its mark.
        notifyDataSetChanged();
    }

    /** Adds or removes one key and rebinds the cards that carry it. */
    public void updateFavorite(String key, boolean favorite) {
        if (key == null) {
            return;
        }
        if (favorite) {
            favoriteIds.add(key);
        } else {
            favoriteIds.remove(key);
        }
        // Every position whose key matches is rebound, so duplicate cards of one avatar all
        // update.
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(keyOf(items.get(i)))) {
                notifyItemChanged(i);
            }
        }
    }

    private boolean isFavorite(CoupleAvatar item) {
        String key = keyOf(item);
        // A null item, or one with a null key, is never shown as a favourite.
        return key != null && favoriteIds.contains(key);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private static String keyOf(CoupleAvatar item) {
        return item == null ? null : FavoritesRepository.computeCoupleAvatarKey(item);
    }

    @NonNull
    @Override
    public AvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_couple_avatar, parent, false);
        return new AvatarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AvatarViewHolder holder, int position) {
        CoupleAvatar item = items.get(position);
        holder.title.setText(item != null ? item.getTitle() : null);
        loadImage(holder.maleImage, item != null ? item.getMaleImageUrl() : null);
        loadImage(holder.femaleImage, item != null ? item.getFemaleImageUrl() : null);
        // INVISIBLE rather than GONE, so the mark keeps its space and the card layout does not
        // shift.
        holder.favoriteMark.setVisibility(isFavorite(item) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Receives the bound item, which can be null when the list held a null entry.
                listener.onItemClick(item);
            }
        });
    }

    /**
     * A null URL is passed to UrlUtils.resolveUrl as is. The placeholder shows while the image
     * loads.
     */
    private static void loadImage(ImageView view, String url) {
        Glide.with(view)
                .load(UrlUtils.resolveUrl(url))
                .centerCrop()
                .placeholder(R.drawable.wallpaper_placeholder)
                .into(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the four child views of one card so each bind avoids findViewById.
     */
    public static class AvatarViewHolder extends RecyclerView.ViewHolder {
        public final ImageView maleImage;
        public final ImageView femaleImage;
        public final TextView title;
        public final TextView favoriteMark;

        AvatarViewHolder(@NonNull View itemView) {
            super(itemView);
            maleImage = itemView.findViewById(R.id.avatar_male_image);
            femaleImage = itemView.findViewById(R.id.avatar_female_image);
            title = itemView.findViewById(R.id.avatar_title);
            favoriteMark = itemView.findViewById(R.id.avatar_favorite_mark);
        }
    }
}
