/*
 * Computes where each model stands in multi-model mode, returning one 16-float matrix per model,
 * packed back to back into a single array. calcGlMats picks a layout from the chosen Type. DEFAULT
 * gives every model the array from MatrixUtils.newIdentity(4). HORIZONTAL lines the models up
 * along X. SQUARE splits them into rows pushed back along -Z. Both line layouts center each row on
 * X = 0 through calcMinX and keep neighbours DEFAULT_SPACING apart.
 */
package com.bradetia.mikumikuar.model;

import com.bradetia.mikumikuar.utils.MatrixUtils;

/**
 * 在多人模式下，计算人物放置的阵型
 */

public class Formation {
    /**
     * Gap in scene units between adjacent models, used both along X within a row and along -Z
     * between rows.
     */
    private static final float DEFAULT_SPACING = 20.0f;

    /**
     * Stays null when built with the no-arg constructor, so setType must run before calcGlMats.
     */
    private Type type;

    public Formation() {
    }

    public Formation(Type type) {
        this.type = type;
    }

    /**
     * 阵型类型
     */
    public enum Type {
        DEFAULT("按动作"),
        HORIZONTAL("横排"),
        SQUARE("方阵");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Model i's matrix occupies ret[i*16 .. i*16+15]. nModel must not be negative for DEFAULT and
     * HORIZONTAL, which size the array as nModel * 16.
     */
    public float[] calcGlMats(int nModel) {
        float[] ret;
        switch (type) {
            case DEFAULT:
                ret = calcGlMatsDefault(nModel);
                break;
            case HORIZONTAL:
                ret = calcGlMatsHorizontal(nModel);
                break;
            case SQUARE:
                ret = calcGlMatsSquare(nModel);
                break;
            default:
                ret = null;
        }
        return ret;
    }

    private static float[] calcGlMatsDefault(int nModel) {
        float[] ret = new float[nModel * 16];
        float[] ident = MatrixUtils.newIdentity(4);
        for (int i = 0; i < nModel; ++i) {
            System.arraycopy(ident, 0, ret, i * 16, 16);
        }
        return ret;
    }

    private static float[] calcGlMatsHorizontal(int nModel) {
        float[] ret = new float[nModel * 16];
        float minX = calcMinX(nModel);
        for (int i = 0; i < nModel; ++i) {
            // With nModel = 3, minX is -20, so the models sit at X = -20, 0 and 20.
            System.arraycopy(MatrixUtils.newTransform(minX + i * DEFAULT_SPACING, 0f, 0f),
                    0, ret, i * 16, 16);
        }
        return ret;
    }

    private static float calcMinX(int n) {
        // X of the leftmost of n evenly spaced models centred on 0; for n = 4 this is -(3) * 20 /
        // 2 = -30, giving -30, -10, 10, 30.
        return -(n - 1) * DEFAULT_SPACING / 2;
    }

    /**
     * The number of rows is the floor of the square root of nModel; rows are spread along -Z. A
     * count of zero or less yields an empty array.
     */
    private static float[] calcGlMatsSquare(int nModel) {
        float[] ret;
        if (nModel <= 0) {
            ret = new float[0];
        } else {
            ret = new float[16 * nModel];
            int nLines = (int)Math.sqrt(nModel);
            // Raises nLines to the integer square root if the floating result fell just short of a
            // perfect square.
            if ((nLines + 1) * (nLines + 1) <= nModel) {
                ++nLines;
            }
            int nPerLineMin = nModel / nLines;
            // Rows that take one extra model; they are filled first, nearest Z = 0. For nModel =
            // 7: nLines = 2, nPerLineMin = 3, nFrontLines = 1, so row 0 holds 4 models and row 1,
            // at Z = -20, holds 3.
            int nFrontLines = nModel - nPerLineMin * nLines;
            int i, j;

            // Write cursor shared by both loops; the row sizes add up to nModel, so it ends
            // exactly at ret.length.
            int dstArrayPos = 0;
            for (i = 0; i < nFrontLines; ++i) {
                float minX = calcMinX(nPerLineMin + 1);
                for (j = 0; j < nPerLineMin + 1; ++j) {
                    System.arraycopy(MatrixUtils.newTransform(minX + j * DEFAULT_SPACING,
                            0, i * -DEFAULT_SPACING),
                            0, ret, dstArrayPos, 16);
                    dstArrayPos += 16;
                }
            }
            for (i = nFrontLines; i < nLines; ++i) {
                float minX = calcMinX(nPerLineMin);
                for (j = 0; j < nPerLineMin; ++j) {
                    System.arraycopy(MatrixUtils.newTransform(minX + j * DEFAULT_SPACING,
                            0, i * -DEFAULT_SPACING),
                            0, ret, dstArrayPos, 16);
                    dstArrayPos += 16;
                }
            }
        }
        return ret;
    }
}
