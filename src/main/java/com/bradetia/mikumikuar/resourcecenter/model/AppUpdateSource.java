package com.bradetia.mikumikuar.resourcecenter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The URLs asked for the newest app version, in order.
 */
public class AppUpdateSource {
    private List<String> urlList;

    public AppUpdateSource() {
    }

    /**
     * Never null.
     */
    public List<String> getUrlList() {
        return urlList == null ? new ArrayList<String>() : urlList;
    }
}
