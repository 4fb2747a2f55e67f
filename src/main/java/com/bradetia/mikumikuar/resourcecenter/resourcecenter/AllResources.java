package com.bradetia.mikumikuar.resourcecenter.resourcecenter;

public class AllResources {
    private final static ResourceCenter modelCenter;
    private final static ResourceCenter motionCenter;

    static {
        modelCenter = new ResourceCenter("/MikuMikuAR/config/model.json", "model_list.json",
                "/MikuMikuAR/modelSource.json", "model_source.json");
        motionCenter = new ResourceCenter("/MikuMikuAR/config/motion.json", "motion_list.json",
                "/MikuMikuAR/motionSource.json", "motion_source.json");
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
