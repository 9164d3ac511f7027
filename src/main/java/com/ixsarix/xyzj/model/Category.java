/*
 * Read-only category whose primitive id is 0 when the response omits it.
 */
package com.ixsarix.xyzj.model;

/**
 * 壁纸分类
 */
public class Category {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
