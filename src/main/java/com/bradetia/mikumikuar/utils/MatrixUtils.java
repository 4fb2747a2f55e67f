/*
 * Matrix and vector helpers on flat float arrays, with 4x4 matrices in the column-major layout of
 * android.opengl.Matrix, so element (row r, column c) sits at index c*4+r and the translation is
 * at indices 12 to 14. Products, inverses and rotations go through android.opengl.Matrix.
 * Hand-written loops handle matrix-vector products, vector math and identity or translation
 * matrices. The model-placement helpers postRotate and postRotateTo read the current model center
 * from Native and keep that center fixed in world space while the rotation changes.
 */
package com.bradetia.mikumikuar.utils;

import android.opengl.Matrix;

import com.google.common.base.Preconditions;
import com.bradetia.mikumikuar.Native;

import java.util.Arrays;

/**
 * 数学相关功能，单位矩阵、矩阵乘法、逆矩阵等等。
 */
public class MatrixUtils {
    public static void copyMat4x4(float[] dst, float[] src) {
        for (int i = 0; i < 16; i++) {
            dst[i] = src[i];
        }
    }

    /**
     * 矩阵左乘向量
     * @param mat 大小为4*4矩阵
     * @param vec 大小为 4*1
     * @return 长度为4的vector
     */
    public static float[] matMultVec4(float[] mat, float[] vec) {
        // Computes mat·vec for a column-major matrix, where mat[j*4+i] is row i, column j. For
        // example, with vec (x, y, z, 1), ret[0] = mat[0]x + mat[4]y + mat[8]z + mat[12].
        float[] ret = new float[4];
        for (int i = 0; i < 4; i ++) {
            float sum = 0;
            for (int j = 0; j < 4; j ++) {
                sum += mat[j * 4 + i] * vec[j];
            }
            ret[i] = sum;
        }
        return ret;
    }

    /**
     * Returns left·right in a new array, so a vector is transformed by right first and by left
     * second.
     */
    public static float[] matMult(float[] left, float[] right) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, left, 0, right, 0);
        return result;
    }

    public static float[] matInvert(float[] m) {
        float[] result = new float[16];
        // invertM returns false for a singular matrix; this is turned into an exception instead of
        // handing back a zero matrix.
        if (!Matrix.invertM(result, 0, m, 0)) {
            throw new IllegalStateException("Mat cant be inverted");
        }
        return result;
    }

    public static float[] matMultMulti(float[]... mats) {
        Preconditions.checkArgument(mats.length >= 1);
        // With a single argument, the caller's own array is returned rather than a copy.
        float[] result = mats[0];
        for(int i = 1; i < mats.length; i++) {
            // Multiplies left to right, so (A, B, C) gives A·B·C and C is applied to vectors
            // first.
            result  = matMult(result, mats[i]);
        }
        return result;
    }

    /**
     * 对模型位置的处理。
     *
     * 就是把整个东西，先平移回世界坐标系的(0, 0, 0)点，然后施加rotMat指定的旋转，
     * 然后再移回去。
     *
     * @param dst 模型现有的模型转换矩阵
     * @param rotMat 要叠加的旋转
     */
    public static void postRotate(float[] dst, float[] rotMat) {
        float[] transMat = new float[16];
        Matrix.setIdentityM(transMat, 0);

        float[] orgModelMat = dst.clone();

        float[] center = Native.getCurrentModelCenter();
        // 把中心也变换到世界坐标系
        float[] center4 = vec3To4(center);
        // The model center is taken into world space by the current model matrix, then divided by
        // w. This gives T(-c), which moves that world point to the origin.
        float[] movedCenter = matMultVec4(orgModelMat, center4);
        for (int i = 0; i < 3; i ++) {
            transMat[i + 12] = -movedCenter[i] / movedCenter[3];
        }

        // 先把整个物体挪到世界的坐标原点
        float[] transToO = new float[16];
        Matrix.multiplyMM(transToO, 0, transMat, 0, orgModelMat, 0);
        // 然后在坐标原点叠加一个rotMat的旋转
        float[] rotateOnO = new float[16];
        // rotMat is multiplied on the left, so the rotation acts in world space around the origin,
        // not in model space.
        Matrix.multiplyMM(rotateOnO, 0, rotMat, 0, transToO, 0);

        // 再把物体移回去
        for (int i = 12; i < 15; i ++) {
            // The translation entries are negated in place, turning T(-c) into T(+c). The result
            // is dst = T(c)·R·T(-c)·M.
            transMat[i] = -transMat[i];
        }

        // 赋值到最终结果
        Matrix.multiplyMM(dst, 0, transMat, 0, rotateOnO, 0);
    }

    /**
     * 把模型矩阵换成rotToMat，并平移使模型中心在世界坐标系中的位置保持不变
     */
    public static void postRotateTo(float[] dst, float[] rotToMat) {
        float[] transMat = new float[16];
        Matrix.setIdentityM(transMat, 0);

        float[] orgModelMat = dst.clone();

        float[] center = Native.getCurrentModelCenter();
        float[] center4 = vec3To4(center);
        // rotToMat replaces the old matrix entirely, so the added translation t must satisfy
        // rotToMat·c + t = M·c. For example, if M puts the center at (5,0,0) and rotToMat puts it
        // at (1,0,0), then t = (4,0,0). Unlike postRotate, no division by w is done here.
        float[] movedCenter = matMultVec4(orgModelMat, center4);
        float[] rotToMatCenter = matMultVec4(rotToMat, center4);
        for (int i = 0; i < 3; i ++) {
            transMat[i + 12] = movedCenter[i] - rotToMatCenter[i];
        }
        Matrix.multiplyMM(dst, 0, transMat, 0, rotToMat, 0);
    }

    public static void normalizeVec4(float[] vec) {
        // Points whose w is already 1 are left untouched; any other w scales x, y and z by 1/w.
        if (vec[3] != 1) {
            for (int i = 0; i < 3; i++) {
                vec[i] /= vec[3];
            }
            vec[3] = 1;
        }
    }



    /**
     * 计算一个平移矩阵：它作用在globalTransMat之前，使原点经过globalTransMat变换后
     * 的位置在x、y方向上分别移动transX和transY。
     */
    public static float[] calcTransOnExtraMat(float transX, float transY, float[] globalTransMat) {
        // 求原点经过globalTransMat变换后的位置
        float[] orgVecTo = matMultVec4(globalTransMat, new float[]{0,0,0,1});
        normalizeVec4(orgVecTo);
        // 平移的方向是transX和transY
        float[] t = new float[]{orgVecTo[0] + transX, orgVecTo[1] + transY, orgVecTo[2], 1};
        float[] gMatInv = new float[16];
        if (!Matrix.invertM(gMatInv, 0, globalTransMat, 0)) {
            throw new IllegalStateException("mat can't be interted.");
        }
        // Solves G·v = target for v, so that G·T(v)·origin lands on the target. With G as the
        // identity matrix, v is just (transX, transY, 0).
        float[] transVec = matMultVec4(gMatInv, t);
        normalizeVec4(transVec);

        float[] transMat = newIdentity(4);
        Matrix.translateM(transMat, 0, transVec[0], transVec[1], transVec[2]);

        return transMat;
    }

    public static void main(String[] args) {
        float[] gMat = newIdentity(4);
        Matrix.rotateM(gMat, 0, 30, 1, 0, 0);
        Matrix.rotateM(gMat, 0, 45, 0, 1, 0);
        Matrix.rotateM(gMat, 0, 60, 0, 0, 1);

        float transX = 0.1f, transY = 0.2f;
        calcTransOnExtraMat(transX, transY, gMat);
    }

    /**
     * 把sensorMat的旋转以模型中心为中心叠加到manualMat的副本上。
     */
    public static float[] combineSensorAndManualMat(
            float[] sensorMat, float[] manualMat) {
        // Works on a clone so that manualMat itself is never modified.
        float[] ret = manualMat.clone();

        postRotate(ret, sensorMat);
        return ret;
    }

    public static float[] rotMat3x3To4x4(float[] rotMat) {
        float[] ret = new float[16];
        for (int i = 0; i < 3; i ++) {
            for (int j = 0; j < 3; j ++) {
                // Each group of three values from the 3x3 array becomes the first three entries of
                // a four-value group. The fourth entry of each group and the last group stay zero,
                // with 1 at index 15.
                ret[i * 4 + j] = rotMat[i * 3 + j];
            }
        }
        for (int i = 0; i < 3; i ++) {
            ret[i * 4 + 3] = 0;
            ret[12 + i] = 0;
        }
        ret[15] = 1;
        return ret;
    }



    /**
     * 把3维向量的第4项设置为1，转成4维，用于齐次坐标
     */
    public static float[] vec3To4(float[] vec) {
        float[] ret = new float[4];
        for (int i = 0; i < 3; i++) {
            ret[i] = vec[i];
        }
        ret[3] = 1.0f;
        return ret;
    }

    public static double vec3Angle(float[] vec1, float[] vec2) {
        double sum = 0.0;
        for (int i = 0; i < 3; i ++) {
            sum += vec1[i] * vec2[i];
        }
        double len1Sqr = vec1[0] * vec1[0] + vec1[1] * vec1[1] + vec1[2] * vec1[2];
        double len2Sqr = vec2[0] * vec2[0] + vec2[1] * vec2[1] + vec2[2] * vec2[2];
        // Returns the angle in degrees. acos yields 0 to π, so the result lies between 0 and 180;
        // a zero-length vector gives NaN.
        double cosVal = sum / Math.sqrt(len1Sqr * len2Sqr);
        double angle = Math.acos(cosVal) / Math.PI * 180;
        if (angle < 0)
            angle = 180 - angle;
        return angle;
    }

    public static float[] crossVec3(float[] vec1, float[] vec2) {
        // Only indices 0 to 2 are written; the remaining entries of the 16-element array stay
        // zero.
        float[] ret = new float[16];
        ret[0] = vec1[1] * vec2[2] - vec1[2] * vec2[1];
        ret[1] = vec1[2] * vec2[0] - vec1[0] * vec2[2];
        ret[2] = vec1[0] * vec2[1] - vec1[1] * vec2[0];
        return ret;
    }

    /**
     * 生成一个旋转矩阵，是从vecFrom旋转到vecTo的
     */
    public static float[] rotateMatFromVecToVec(float[] vecFrom, float[] vecTo) {
        float[] ret = new float[16];
        Matrix.setIdentityM(ret, 0);

        float[] rotVec = crossVec3(vecFrom, vecTo);
        // Parallel or opposite vectors have a zero cross product, so an axis perpendicular to
        // vecFrom is used instead: the z axis when vecFrom lies in the xy-plane, else (z, 0, -x).
        if (rotVec[0] == 0 && rotVec[1] == 0 && rotVec[2] == 0) {
            if (vecFrom[2] == 0) {
                rotVec[2] = 1;
            } else {
                rotVec[0] = vecFrom[2];
                rotVec[2] = -vecFrom[0];
            }
        }
        float rotAngle = (float)vec3Angle(vecFrom, vecTo);
        // rotateM takes the angle in degrees and normalises the axis itself. For example, from
        // (1,0,0) to (0,1,0) the axis is (0,0,1) and the angle is 90, which is a quarter turn
        // about z.
        Matrix.rotateM(ret, 0, rotAngle, rotVec[0], rotVec[1], rotVec[2]);
        return ret;
    }

    public static float vec3Dot(float[] vec1, float[] vec2) {
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += vec1[i] * vec2[i];
        }
        return (float)sum;
    }

    public static float[] vec3Normalize(float[] vec) {
        float div = (float)Math.sqrt(vec3Dot(vec, vec));
        float[] ret = new float[3];
        for (int i = 0; i < 3; i++) {
            // A zero vector makes div zero, and every component becomes NaN.
            ret[i] = vec[i] / div;
        }
        return ret;
    }

    public static float[] newIdentity(int n) {
        float[] result = new float[n * n];
        Arrays.fill(result, 0f);
        for(int i = 0; i < n; i++) {
            // Row-major and column-major layouts agree on the diagonal, so index n*i+i is correct
            // for either.
            result[n * i + i] = 1f;
        }
        return result;
    }

    public static float[] newTransform(float x, float y, float z) {
        float[] result = newIdentity(4);

        // Indices 12 to 14 are the translation column in the column-major layout used by
        // android.opengl.Matrix.
        result[12] = x;
        result[13] = y;
        result[14] = z;

        return result;
    }

    private MatrixUtils() {
    }
}
