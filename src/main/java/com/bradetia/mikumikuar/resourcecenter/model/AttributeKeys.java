package com.bradetia.mikumikuar.resourcecenter.model;

/**
 * Attribute keys to ModelInfo or MotionInfo
 */
public class AttributeKeys {

    // inner attributes
    // 图片/UP主/扩展名
    // key to the text representing preview picture address
    public static String PREVIEW_WEB_PATH = "previewWebPath";

    /**
     * Key for the uploader attribute.
     */
    public final static String UPLOADER = "uploader";
    /**
     * Key for the file extension attribute.
     */
    public final static String EXT = "ext";

    private AttributeKeys() {}
}
