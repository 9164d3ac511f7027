/*
 * Mutable bean for one wallpaper: id, title, description, full image URL, an optional thumbnail
 * URL, a category name and a favorite flag, each with a getter and a setter. WallpaperGridAdapter
 * loads the thumbnail when it is non-empty and falls back to imageUrl, so a wallpaper without a
 * thumbnail is shown from imageUrl. id is a Long and is null until it is set.
 */
package com.ixsarix.xyzj.model;

/**
 * 壁纸
 */
public class Wallpaper {
    private Long id;
    private String title;
    private String description;
    private String imageUrl;
    private String thumbnailUrl;
    private String category;
    private boolean favorite;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
