/*
 * Picks the EGL framebuffer config for the GL surface, trying weaker and weaker requirements until
 * one is accepted. chooseConfig first asks for multisampling with 2 samples when the options allow
 * it and the renderer string is known and not Adreno. Otherwise, or if that fails, it repeats the
 * request without samples. chooseStencilConfig edits one attribute list in place between
 * eglChooseConfig attempts, so each fallback inherits the earlier edits unless it resets them. The
 * chosen config's bit sizes are then read back into configValues, which getChoosedConfigValues
 * exposes and logConfigValues prints.
 */
package com.bradetia.mikumikuar.activity;

import android.opengl.GLSurfaceView;

import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.utils.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class MainEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static String TAG = "MainEGLConfigChooser";
    // Same value as EGL14.EGL_OPENGL_ES2_BIT.
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * Set once; when false, the renderable-type attribute is dropped from the request.
     */
    private final boolean useGLES20;
    /**
     * Null until chooseConfig runs, and also null if any attribute read-back fails.
     */
    private EGLConfigValues configValues = null;

    public MainEGLConfigChooser(boolean _useGLES20) {
        useGLES20 = _useGLES20;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig ret = null;

        String glRendererString = Options.getGlRendererString();

        // Multisampling is only attempted when the renderer string is already known; a null string
        // goes straight to the 0-sample path.
        if (Options.isMultiSampleEnabled() && 
                glRendererString != null && 
                !glRendererString.toLowerCase().contains("adreno")) {

            Log.i(TAG, "try enable multisample.");
            ret = chooseStencilConfig(egl, display, 2);
        }

        if (ret == null) {
            Log.i(TAG, "disable multisample.");
            ret = chooseStencilConfig(egl, display, 0);
        }

        // Reads back the sizes actually granted, which can be higher than requested because EGL
        // treats sizes as minimums.
        configValues = getEGLValues(egl, display, ret);
        logConfigValues();

        return ret;
    }

    public EGLConfigValues getChoosedConfigValues() {
        return configValues;
    }

    public void logConfigValues() {
        if (configValues == null) {
            Log.w(TAG, "No config is choosed.");
        } else {
            Log.i(TAG, "config values: red: " + configValues.redSize + "+ green: " + 
                    configValues.greenSize + ", blue: " + configValues.blueSize + ", alpha: " +
                    configValues.alphaSize + ", depth: " + configValues.depthSize + ", stencil: " + 
                    configValues.stencilSize);
        }
    }

    private EGLConfig chooseStencilConfig(
            EGL10 egl, EGLDisplay display, int nSamples) {
        EGLConfig ret;

        // Key and value pairs, with the values at odd indices (1, 3, 5, 7 for colour, 9 for depth,
        // 11 for stencil); the fallbacks below overwrite them by index.
        int[] attrib_list = new int[] {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_STENCIL_SIZE, 1,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, nSamples,
                EGL10.EGL_NONE,
        };

        // Writing EGL_NONE at index 16 ends the list before the sample-buffer and sample keys, so
        // 0 or 1 sample means no multisample request.
        if (nSamples <= 1) {
            attrib_list[16] = EGL10.EGL_NONE;
        }

        // Index 14 is the renderable-type key, so this also cuts off everything after it; for
        // example, nSamples 2 with useGLES20 false sends only colour, depth, stencil and surface
        // type.
        if (!useGLES20) {
            attrib_list[14] = EGL10.EGL_NONE;
        }

        int[] tempIntArr = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        if (egl.eglChooseConfig(display, attrib_list, configs, 1, tempIntArr) && tempIntArr[0] > 0) {
            // Choose well.
            ret = configs[0];
        } else {
            // Fail to choose config.
            // Now try a smaller depth buffer.
            attrib_list[9] = 8;
            if (egl.eglChooseConfig(display, attrib_list, configs, 1, tempIntArr) && tempIntArr[0] > 0) {
                // Choose well.
                ret = configs[0];
            } else {
                // With multisampling requested, give up here and return null, so chooseConfig
                // retries with nSamples 0 and the full fallback chain.
                if (nSamples > 0) {
                    // do not try other format if not disable multisample.
                    ret = null;
                } else {
                    // Drop to 4 bits per channel while keeping depth 8 and stencil 1 from the
                    // previous step.
                    attrib_list[1] = 4;
                    attrib_list[3] = 4;
                    attrib_list[5] = 4;
                    attrib_list[7] = 4;

                    if (egl.eglChooseConfig(display, attrib_list, configs, 1, tempIntArr) && tempIntArr[0] > 0) {
                        // Choose well.
                        ret = configs[0];
                    } else {
                        // Fail to choose config.
                        // Now try without stencil buffer.
                        attrib_list[11] = 0;
                        // Stencil size 0 accepts any stencil depth; colour and depth go back to 8
                        // and 16 for this attempt.
                        attrib_list[1] = 8;
                        attrib_list[3] = 8;
                        attrib_list[5] = 8;
                        attrib_list[7] = 8;
                        attrib_list[9] = 16;
                        if (egl.eglChooseConfig(display, attrib_list, configs, 1, tempIntArr) && tempIntArr[0] > 0) {
                            // Choose well.
                            ret = configs[0];
                        } else {
                            // Fail to choose config.
                            // Now try to lessen color bit count.
                            attrib_list[1] = 4;
                            // Last explicit attempt: 4-bit colour and depth 8, still with no
                            // stencil requirement.
                            attrib_list[3] = 4;
                            attrib_list[5] = 4;
                            attrib_list[7] = 4;
                            attrib_list[9] = 8;
                            if (egl.eglChooseConfig(display, attrib_list, configs, 1, tempIntArr) && tempIntArr[0] > 0) {
                                // Choose well.
                                ret = configs[0];
                            } else {
                                // Still fail.
                                // Any way, let us try what is available.
                                if (egl.eglGetConfigs(display, configs, 1, tempIntArr)) {
                                    // Takes the first config the display lists, ignoring all
                                    // requested sizes.
                                    ret = configs[0];
                                } else {
                                    ret = null;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Reads the six sizes in order and stops at the first failed query; any failure returns null
     * rather than a partly filled object.
     */
    private static EGLConfigValues getEGLValues(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] tempIntArr = new int[1];
        EGLConfigValues ret = new EGLConfigValues();
        if (!egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, tempIntArr)) {
            ret = null;
        } else {
            ret.redSize = tempIntArr[0];
            if (!egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, tempIntArr)) {
                ret = null;
            } else {
                ret.greenSize = tempIntArr[0];
                if (!egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, tempIntArr)) {
                    ret = null;
                } else {
                    ret.blueSize = tempIntArr[0];
                    if (!egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, tempIntArr)) {
                        ret = null;
                    } else {
                        ret.alphaSize = tempIntArr[0];
                        if (!egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, tempIntArr)) {
                            ret = null;
                        } else {
                            ret.depthSize = tempIntArr[0];
                            if (!egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, tempIntArr)) {
                                ret = null;
                            } else {
                                ret.stencilSize = tempIntArr[0];
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }
}
