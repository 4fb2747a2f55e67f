package com.bradetia.mikumikuar.resourcecenter.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A step run on a downloaded file, see ResourceProcessors for what the params of each type mean.
 */
public class AfterDownloadAction implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActionType {
        EXTRACT_FILE, RENAME_FILE, MOVE_FILE, DELAY_MUSIC
    }

    private ActionType actionType;
    private List<String> params;
    /**
     * The password typed by the user for EXTRACT_FILE. Kept in the JSON, since the action reaches
     * the download service as JSON.
     */
    private String tag;

    public AfterDownloadAction() {
    }

    /**
     * Null when the JSON names an unknown type.
     */
    public ActionType getActionType() {
        return actionType;
    }

    /**
     * Never null.
     */
    public List<String> getParams() {
        if (params == null) {
            params = new ArrayList<>();
        }
        return params;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
