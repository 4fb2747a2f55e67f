package com.bradetia.mikumikuar.resourcecenter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a catalogue is fetched from: versionUrl gives its version number, url the catalogue JSON.
 */
public class ResourceSource {
    private String versionUrl;
    private String url;
    private boolean raw;

    public ResourceSource() {
    }

    public String getVersionUrl() {
        return versionUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRaw() {
        return raw;
    }

    /**
     * The JSON root of a source file: { "list": [...] }.
     */
    public static class ListObject {
        private final List<ResourceSource> list;

        private ListObject() {
            list = new ArrayList<>();
        }

        public List<ResourceSource> getList() {
            return list;
        }
    }
}
