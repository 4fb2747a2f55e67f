/*
 * Couples one model resource with the motion it plays, as one entry of the multi-model list. copy
 * and copyList build new pairs from fresh ResourceItem copies, so the results share no item
 * objects with the source, and each copied item has selected cleared.
 */
package com.bradetia.mikumikuar.model;

import java.util.ArrayList;
import java.util.List;

public class ModelMotionPair {
    private ResourceItem model;
    private ResourceItem motion;

    public ModelMotionPair() {
    }

    public ModelMotionPair(ResourceItem model, ResourceItem motion) {
        this.model = model;
        this.motion = motion;
    }

    /**
     * Both items must be non-null, because ResourceItem.copy reads their fields directly.
     */
    public static ModelMotionPair copy(ModelMotionPair modelMotionPair) {
        return new ModelMotionPair(
                ResourceItem.copy(modelMotionPair.model),
                ResourceItem.copy(modelMotionPair.motion));
    }

    public static List<ModelMotionPair> copyList(List<ModelMotionPair> list) {
        // Presized to the source length and filled in the same order.
        List<ModelMotionPair> result = new ArrayList<>(list.size());
        for (ModelMotionPair modelMotionPair : list) {
            result.add(copy(modelMotionPair));
        }
        return result;
    }

    public ResourceItem getModel() {
        return model;
    }

    public void setModel(ResourceItem model) {
        this.model = model;
    }

    public ResourceItem getMotion() {
        return motion;
    }

    public void setMotion(ResourceItem motion) {
        this.motion = motion;
    }
}
