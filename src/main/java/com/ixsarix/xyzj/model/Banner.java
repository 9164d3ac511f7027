/*
 * Data holder for one carousel entry, with id, title, image URL and link URL filled from the
 * response and exposed through getters only. id is a Long, so it is null when the response omits
 * it.
 */
package com.ixsarix.xyzj.model;

/**
 * 轮播图
 */
public class Banner {
    private Long id;
    private String title;
    private String imageUrl;
    private String linkUrl;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
