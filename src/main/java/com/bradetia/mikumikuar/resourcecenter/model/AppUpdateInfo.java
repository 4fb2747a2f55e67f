package com.bradetia.mikumikuar.resourcecenter.model;

/**
 * The newest app version as answered by an update source.
 */
public class AppUpdateInfo {
    private int versionCode;
    private String versionName;
    /**
     * Page or file opened to update.
     */
    private String url;
    private String description;

    public AppUpdateInfo() {
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
