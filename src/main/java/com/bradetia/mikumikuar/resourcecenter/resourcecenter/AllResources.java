/*
 * Holds two process-wide ResourceCenter instances, one for models and one for motions, each built
 * at class initialisation from its info and source paths in Paths. Their lists and tag queries
 * stay empty until a caller runs load on them.
 */
package com.bradetia.mikumikuar.resourcecenter.resourcecenter;

import com.bradetia.mikumikuar.resourcecenter.options.Paths;

public class AllResources {
    private final static ResourceCenter modelCenter;
    private final static ResourceCenter motionCenter;

    static {
        modelCenter = new ResourceCenter(Paths.MODEL_INFO_PATH, Paths.MODEL_INFO_ASSETS,
                Paths.MODEL_SOURCE_PATH, Paths.MODEL_SOURCE_ASSETS);
        motionCenter = new ResourceCenter(Paths.MOTION_INFO_PATH, Paths.MOTION_INFO_ASSETS,
                Paths.MOTION_SOURCE_PATH, Paths.MOTION_SOURCE_ASSETS);
    }

    public static ResourceCenter getModelCenter() {
        return modelCenter;
    }

    public static ResourceCenter getMotionCenter() {
        return motionCenter;
    }

    public static void updateLocalList() {
    }
}
