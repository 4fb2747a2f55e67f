/*
 * Plain holder for a scene's model and motion path lists, music and camera paths, the multi-model
 * flag and the extraGlMats array.
 */
package com.bradetia.mikumikuar.activity;

import java.util.List;

/**
 * 简单数据类，存储资源本页面的资源信息。
 */
class ResourceList {
    List<String> modelList;
    List<String> motionList;
    String musicPath;
    String cameraPath;
    boolean multiModelDisplay;
    float[] extraGlMats;

    /**
     * Leaves every field at its default: null references and false.
     */
    public ResourceList() {
    }

    public ResourceList(List<String> modelList, List<String> motionList,
                        String musicPath, String cameraPath, boolean multiModelDisplay,
                        float[] extraGlMats) {
        this.modelList = modelList;
        this.motionList = motionList;
        this.musicPath = musicPath;
        this.cameraPath = cameraPath;
        this.multiModelDisplay = multiModelDisplay;
        this.extraGlMats = extraGlMats;
    }
}
