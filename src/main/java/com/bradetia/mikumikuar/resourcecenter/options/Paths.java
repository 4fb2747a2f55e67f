package com.bradetia.mikumikuar.resourcecenter.options;

/**
 * Paths are either assets names or paths to be appended to the storage root, which is why most
 * start with a slash.
 */
public class Paths {

    // assets path (which is in assets dir of APK) of model info source file
    public final static String MODEL_INFO_ASSETS = "model_list.json";
    // assets path of motion info source file
    public final static String MOTION_INFO_ASSETS = "motion_list.json";
    // assets path of model source file
    public final static String MODEL_SOURCE_ASSETS = "model_source.json";
    // assets path of motion source file
    public final static String MOTION_SOURCE_ASSETS = "motion_source.json";
    // assets path of update source file
    public final static String UPDATE_SOURCE_ASSETS = "update_source.json";

    // path relative to storage root where model and motion info should be stored
    public final static String MODEL_INFO_PATH = "/MikuMikuAR/config/model.json";
    public final static String MOTION_INFO_PATH = "/MikuMikuAR/config/motion.json";

    // path relative to storage root where model and motion storing information should be stored
    public final static String MODEL_SOURCE_PATH = "/MikuMikuAR/modelSource.json";
    public final static String MOTION_SOURCE_PATH = "/MikuMikuAR/motionSource.json";

    // Resource path relative to SDCard root path
    public final static String RESOURCE_PATH = "/MikuMikuAR/download/";
    /**
     * The store and cover folders all sit under RESOURCE_PATH and end with a slash so a file name
     * can be appended directly.
     */
    public final static String MODEL_STORE_PATH = RESOURCE_PATH + "models/";
    public final static String MOTION_STORE_PATH = RESOURCE_PATH + "motions/";
    public final static String MODEL_FOLDER_COVER_PATH = RESOURCE_PATH + "model_folder_preview/";
    public final static String MOTION_FOLDER_COVER_PATH = RESOURCE_PATH + "motion_folder_preview/";
    public final static String POSE = "/MikuMikuAR/pose/";
    public final static String CACHE = "/MikuMikuAR/cache/";
    /**
     * Download and wrapper caches are subfolders of CACHE.
     */
    public final static String DOWNLOAD_CACHE = CACHE + "download/";
    public final static String WRAPPER_CACHE = CACHE + "pc_simulation/";
    // path relative to storage root where model and motion version should be stored
    public final static String MODEL_VERSION_PATH = "/MikuMikuAR/config/model_ver.json";
    public final static String MOTION_VERSION_PATH = "/MikuMikuAR/config/motion_ver.json";


    public final static String APP_ROOT = "/MikuMikuAR/";

    // file name of extracted uncompressed resource package's mark file
    public final static String RESOURCE_MARK_NAME = "mikumikuar_resource_info.json";

    public final static String PREVIEW_FILE_NAME = "MikuMikuARPreview";

}
