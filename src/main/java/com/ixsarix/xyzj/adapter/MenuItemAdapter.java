/*
 * Supplies the rows of a menu list. Each row shows an icon, a title, an optional value and an
 * optional arrow. setData replaces all rows, and a tap reports the row's item to the listener set
 * at that time.
 */
package com.ixsarix.xyzj.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsarix.xyzj.R;
import com.ixsarix.xyzj.model.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心菜单列表：图标、标题、可选的值和箭头
 */
public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {

    /**
     * Receives the MenuItem of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(MenuItem item);
    }

    /**
     * Holds copies of the elements passed to setData. A null list leaves it empty.
     */
    private final List<MenuItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setData(List<MenuItem> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // Full rebind, since the new data may differ in size and order from the old.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MenuItem item = items.get(position);
        // getIconRes must return a drawable resource id, since it is passed to setImageResource.
        holder.icon.setImageResource(item.getIconRes());
        holder.title.setText(item.getTitle());
        // Only null hides the value. An empty string keeps the value view visible but blank.
        if (item.getValue() != null) {
            holder.value.setText(item.getValue());
            holder.value.setVisibility(View.VISIBLE);
        } else {
            holder.value.setVisibility(View.GONE);
        }
        // The arrow is a TextView shown or removed by the item's isShowArrow flag. GONE lets the
        // row lay out as if it were absent.
        holder.arrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at tap time, so setting it after binding still works.
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's icon, title, value and arrow views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView value;
        public final TextView arrow;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_icon);
            title = itemView.findViewById(R.id.menu_title);
            value = itemView.findViewById(R.id.menu_value);
            arrow = itemView.findViewById(R.id.menu_arrow);
        }
    }
}
