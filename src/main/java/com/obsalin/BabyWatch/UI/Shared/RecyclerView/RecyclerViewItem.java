/*
 * Holds the data for one adapter row. All fields start at their defaults, so a new item has icon
 * id 0, which the adapter hides, a null title and content, and no end image.
 */
package com.obsalin.BabyWatch.UI.Shared.RecyclerView;

/**
 * One row of RecyclerViewAdapter: icon, title, content and an optional end image (arrow).
 */
public class RecyclerViewItem {
    private int iconResId;
    private String title;
    private String content;
    /**
     * Read by the adapter to show or hide iv_item_end_image; SelectActivity sets it only for the
     * selected row.
     */
    private boolean isEndImageExists;

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isEndImageExists() {
        return isEndImageExists;
    }

    public void setIsEndImageExists(boolean isEndImageExists) {
        this.isEndImageExists = isEndImageExists;
    }
}
