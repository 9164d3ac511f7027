/*
 * Immutable profile menu row: an id, a title, an icon resource id, an optional value shown on the
 * right and whether to show an arrow. The three-argument constructor delegates to the full one
 * with a null value and the arrow shown.
 */
package com.ixsarix.xyzj.model;

/**
 * 个人中心菜单项：图标、标题，可选的右侧值与箭头
 */
public class MenuItem {
    private final int id;
    private final String title;
    private final int iconRes;
    private final String value;
    private final boolean showArrow;

    public MenuItem(int id, String title, int iconRes) {
        this(id, title, iconRes, null, true);
    }

    public MenuItem(int id, String title, int iconRes, String value, boolean showArrow) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.value = value;
        this.showArrow = showArrow;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getValue() {
        return value;
    }

    public boolean isShowArrow() {
        return showArrow;
    }
}
