/*
 * Mutable bean for one couple avatar group: a group code, a title, a description and two image
 * URLs, one male and one female. It is Serializable so that CoupleAvatarDialogFragment can put it
 * in its argument Bundle and read it back after the fragment is recreated. Every field is a String
 * or a Long, and both of these serialize directly.
 */
package com.ixsarix.xyzj.model;

import java.io.Serializable;

/**
 * 情侣头像（一组男女头像），作为对话框参数传递，故可序列化
 */
public class CoupleAvatar implements Serializable {
    /**
     * A fixed value keeps serialized copies readable as long as the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String groupCode;
    private String title;
    private String description;
    private String maleImageUrl;
    private String femaleImageUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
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

    public String getMaleImageUrl() {
        return maleImageUrl;
    }

    public void setMaleImageUrl(String maleImageUrl) {
        this.maleImageUrl = maleImageUrl;
    }

    public String getFemaleImageUrl() {
        return femaleImageUrl;
    }

    public void setFemaleImageUrl(String femaleImageUrl) {
        this.femaleImageUrl = femaleImageUrl;
    }
}
