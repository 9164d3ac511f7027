/*
 * One page of results: its rows, which are null when the response omits them, and the row total
 * across all pages.
 */
package com.ixsarix.xyzj.model;

import java.util.List;

/**
 * 分页数据：当前页的行与总数
 */
public class TableData<T> {
    private List<T> rows;
    private long total;

    public List<T> getRows() {
        return rows;
    }

    public long getTotal() {
        return total;
    }
}
