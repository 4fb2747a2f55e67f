/*
 * A SurfaceView that hands its surface to CameraLogic as the camera preview target. Each
 * surfaceChanged passes the holder in, which may start a capture that was deferred, and
 * surfaceDestroyed clears it so that later starts wait for a new surface.
 */
package com.bradetia.mikumikuar.camera;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bradetia.mikumikuar.utils.Log;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "CameraView";

    private SurfaceHolder holder = null;

    public CameraView(Context context) {
        super(context);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        // Runs on every size or format change, so a deferred start replays on the first change
        // after creation, not in surfaceCreated.
        CameraLogic.setSurfaceHolder(holder);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG,"surfaceCreated");
        Log.i(TAG,"debug camera cam surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        Log.i(TAG,"debug camera cam surfaceDestroyed");
        // Without a holder, the next startCameraCapture is deferred instead of attaching a dead
        // surface.
        CameraLogic.setSurfaceHolder(null);
    }

    public SurfaceHolder getSurfaceHolder() {
        return holder;
    }
}
