/*
 * Describes one selectable resource by display title, relative path, preview file path and a
 * selected flag. copy and copyList make new items with the same three strings but always
 * unselected. createEmpty gives a placeholder with empty strings instead of nulls, so code that
 * reads getPath on it gets a string.
 */
package com.bradetia.mikumikuar.model;

import java.util.ArrayList;
import java.util.List;

public class ResourceItem {
    private String title;
    private String path;
    private String previewFilePath;
    private boolean selected;

    public static ResourceItem copy(ResourceItem o) {
        // selected is not carried over; every copy starts false.
        return new ResourceItem(o.title, o.path, o.previewFilePath, false);
    }

    public static ResourceItem createEmpty() {
        return new ResourceItem("", "", "", false);
    }

    public static List<ResourceItem> copyList(List<ResourceItem> list) {
        // Keeps the source order; a null list throws NullPointerException at the loop.
        List<ResourceItem> result = new ArrayList<>();
        for (ResourceItem item : list) {
            result.add(copy(item));
        }
        return result;
    }

    public ResourceItem() {
    }

    public ResourceItem(String title, String path, String previewFilePath, boolean selected) {
        this.title = title;
        this.path = path;
        this.previewFilePath = previewFilePath;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPreviewFilePath() {
        return previewFilePath;
    }

    public void setPreviewFilePath(String previewFilePath) {
        this.previewFilePath = previewFilePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
