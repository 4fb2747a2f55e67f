/*
 * GL surface view for the main activity. It picks GLES 2.0 when the device supports it, installs
 * the matching config chooser and a MainRenderer, and forwards every touch to the owning
 * MainActivity.
 */
package com.bradetia.mikumikuar.activity;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.bradetia.mikumikuar.utils.Log;

public class MainGlSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "MainGLSurfaceView";
    private MainActivity parentActivity;
    private MainRenderer mRenderer;


    public MainGlSurfaceView(Context context){
        super(context);
        // The context must be a MainActivity; any other context fails this cast.
        parentActivity = (MainActivity) context;
        // The context version and config chooser must be set before setRenderer, which starts the
        // GL thread.
        if (MainRenderer.detectOpenGLES20(context)) {
            // Tell the surface view we want to use GLES 2.0.
            setEGLContextClientVersion(2);

            // Set up EGL config chooser.
            setEGLConfigChooser(new MainEGLConfigChooser(true));
        } else {
            setEGLConfigChooser(new MainEGLConfigChooser(false));
        }

        mRenderer = new MainRenderer(parentActivity);
        mRenderer.enableNotifyUI(true);
        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(mRenderer);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
        Log.i(TAG, "Surface changed.");
        super.surfaceChanged(_holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // The renderer is paused before the base class tears down the surface.
        mRenderer.pause();
        super.surfaceDestroyed(holder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        parentActivity.onGlSurfaceTouchEvent(e);
        // Returning true consumes every touch, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    public MainRenderer getRenderer() {
        return mRenderer;
    }

}
