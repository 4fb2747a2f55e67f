package com.bradetia.mikumikuar.resourcecenter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the catalogue tree. A folder without sub folders lists the resources carrying any
 * of its tags.
 */
public class ResourceFolder {
    private String name;
    private List<String> tags;
    private List<ResourceFolder> subFolders;
    private String localCoverPath;
    private String webCoverUrl;

    public ResourceFolder() {
    }

    public String getName() {
        return name;
    }

    /**
     * Never null.
     */
    public List<String> getTags() {
        return tags == null ? new ArrayList<String>() : tags;
    }

    /**
     * Never null; empty for a leaf folder.
     */
    public List<ResourceFolder> getSubFolders() {
        return subFolders == null ? new ArrayList<ResourceFolder>() : subFolders;
    }

    /**
     * File name of the cover in the folder preview directory, without extension when any image
     * format may do; "" when there is none.
     */
    public String getLocalCoverPath() {
        return localCoverPath == null ? "" : localCoverPath;
    }

    /**
     * May be null.
     */
    public String getWebCoverUrl() {
        return webCoverUrl;
    }
}
