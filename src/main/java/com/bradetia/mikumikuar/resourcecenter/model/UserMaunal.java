package com.bradetia.mikumikuar.resourcecenter.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of the download guide: the page to open, the tip shown above it and what to do with
 * the file downloaded in this step.
 */
public class UserMaunal implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Size of the file in bytes. -1 means the page of this step has no resource; 0 skips the size
     * check.
     */
    private long expectedLength;
    private String tip;
    private String url;
    private boolean disableJs;
    /**
     * Name of a PageModifyer, or null.
     */
    private String modify;
    private List<String> modityParams;
    private List<AfterDownloadAction> afterDownloadActions;

    public UserMaunal() {
    }

    public long getExpectedLength() {
        return expectedLength;
    }

    /**
     * Never null; may contain the variables of StringUtils.replaceVars.
     */
    public String getTip() {
        return tip == null ? "" : tip;
    }

    public String getUrl() {
        return url;
    }

    public boolean getDisableJs() {
        return disableJs;
    }

    public String getModify() {
        return modify;
    }

    /**
     * Extra parameters for the PageModifyer; may be null.
     */
    public List<String> getModityParams() {
        return modityParams;
    }

    /**
     * Never null.
     */
    public List<AfterDownloadAction> getAfterDownloadActions() {
        if (afterDownloadActions == null) {
            afterDownloadActions = new ArrayList<>();
        }
        return afterDownloadActions;
    }
}
