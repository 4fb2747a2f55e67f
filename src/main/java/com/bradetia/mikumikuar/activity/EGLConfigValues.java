/*
 * Plain holder for the colour, depth and stencil bit sizes of a chosen EGL config.
 */
package com.bradetia.mikumikuar.activity;

final class EGLConfigValues {
    public int redSize;
    public int greenSize;
    public int blueSize;
    public int alphaSize;
    public int depthSize;
    public int stencilSize;
}
