package com.bradetia.mikumikuar.resourcecenter.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One model or motion of the online catalogue, read from the catalogue JSON with Gson. It also
 * travels in Intent extras, so it and everything it holds is Serializable.
 */
public class ResourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private List<String> tags;
    private String title;
    private String author;
    private String description;
    private String localFolderName;
    /**
     * Keys are in AttributeKeys.
     */
    private Map<String, Object> attributes;
    /**
     * Total size in bytes; 0 when unknown.
     */
    private int totalLength;
    private List<UserMaunal> userMaunals;

    public ResourceInfo() {
    }

    public String getId() {
        return id;
    }

    /**
     * Never null; a resource without tags gives an empty list.
     */
    public List<String> getTags() {
        return tags == null ? new ArrayList<String>() : tags;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * May be null.
     */
    public String getDescription() {
        return description;
    }

    public String getLocalFolderName() {
        return localFolderName;
    }

    /**
     * May be null.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public int getTotalLength() {
        return totalLength;
    }

    /**
     * One manual per download step; never null, empty when the resource offers no download.
     */
    public List<UserMaunal> getUserMaunals() {
        return userMaunals == null ? new ArrayList<UserMaunal>() : userMaunals;
    }
}
