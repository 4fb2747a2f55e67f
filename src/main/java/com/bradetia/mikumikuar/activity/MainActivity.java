/*
 * Runs the main AR screen, which holds the OpenGL surface, a 3×3-pixel camera view and several
 * overlay panels of buttons that call Native methods and change Options flags. Touch events go to
 * two gesture detectors. Their callbacks edit the renderer's shared matVal matrix, or, when one
 * model of a multi-model scene is selected, that model's entry in the renderer's extra matrix
 * list, always while holding the lock on matVal. Picking resources in ResourceActivity comes back
 * through onActivityResult, which queues a load task on the renderer. Other threads drive the
 * loading screen, toasts and seek bar through the sendMsg* methods, which post their work to the
 * UI thread. The static lastCreated field lets static helpers reach the newest instance. At
 * startup, background tasks refresh the resource lists and check for a newer app version.
 */
package com.bradetia.mikumikuar.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.code.microlog4android.config.PropertyConfigurator;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradetia.mikumikuar.DefaultExceptionHandler;
import com.bradetia.mikumikuar.MusicPlayer;
import com.bradetia.mikumikuar.Native;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.activity.components.ButtonRotateAnimationPlayer;
import com.bradetia.mikumikuar.activity.components.MultiPointGestureDetector;
import com.bradetia.mikumikuar.activity.components.SensorValues;
import com.bradetia.mikumikuar.activity.components.TipOnce;
import com.bradetia.mikumikuar.camera.CameraLogic;
import com.bradetia.mikumikuar.camera.CameraView;
import com.bradetia.mikumikuar.model.ModelMotionPair;
import com.bradetia.mikumikuar.model.WholeResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.globalresource.GlobalExecutors;
import com.bradetia.mikumikuar.resourcecenter.model.AppUpdateInfo;
import com.bradetia.mikumikuar.resourcecenter.model.AppUpdateSource;
import com.bradetia.mikumikuar.resourcecenter.options.ResourceCenterOptions;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.AllResources;
import com.bradetia.mikumikuar.utils.FileUtils;
import com.bradetia.mikumikuar.utils.ImageUtils;
import com.bradetia.mikumikuar.utils.ListUtils;
import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.MatrixUtils;
import com.bradetia.mikumikuar.utils.NetResourceUtils;
import com.bradetia.mikumikuar.utils.ResourceScanner;
import com.bradetia.mikumikuar.utils.SingleMediaScanner;
import com.bradetia.mikumikuar.utils.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";


    /**
     * Request codes that onActivityResult uses to tell the resource picker (1) apart from the
     * rules screen (2).
     */
    private static final int RCODE_FILE_SELECT = 1;
    private static final int RCODE_RULES = 2;
    /**
     * ruleShowing is true while RulesActivity is open. If the start page hides during that time,
     * shouldShowHelpTipAfterRule holds the "see help?" prompt until the rules result arrives.
     */
    private boolean ruleShowing = false;
    private boolean shouldShowHelpTipAfterRule = false;

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour. It is the minimum gap between app update checks and
     * the starting value of UPDATE_INTERVAL.
     */
    private static final long UPDATE_APP_INTERVAL = 1000 * 60 * 60;
    /**
     * UPDATE_INTERVAL is the gap shouldUpdateModel and shouldUpdateMotion require since the last
     * successful list refresh before they allow another one.
     */
    private long UPDATE_INTERVAL = UPDATE_APP_INTERVAL;
    /**
     * Holds the time of the last back press that showed the exit toast. Because it starts at 0,
     * the first press always yields an elapsed time far above 2000 ms and shows the toast.
     */
    private long exitTime = 0;
    
    private MainGlSurfaceView mGlSurfaceView = null;
    private CameraView camView;
    
    private LinearLayout lytLoadGl;
    private LinearLayout lytModelSelector;
    private LinearLayout lytModelSelectorContainer;
    private RelativeLayout lytMainControls;
    private LinearLayout lytMainFunc;
    private LinearLayout lytSelectModel;
    private LinearLayout lytView;
    private TextView[] descriptionTextViews;
    private Button btnMenu;
    private Button btnPlayBar;
    private Button btnSelectModel;
    private Button btnView;
    private Button btnUnlockModel;
    private ToggleButton btnLockModel;

    /**
     * This flag is set in onCreate when the previous load crashed. The static loadResourceList
     * reads it and clears it, so the default resource list replaces the saved selection exactly
     * once.
     */
    private volatile static boolean crashedAndLoadDefault = false;
    /**
     * Path of the folder being browsed, relative to the pose folder. The empty string means the
     * pose root. Entering a folder appends "/name", so two levels down it reads "/a/b".
     */
    private String currentPosePath = "";
    /**
     * Tracks whether the start page is hidden. sendMsgHideStartPage and sendMsgShowStartPage each
     * act only when this flag shows the opposite state, so repeated calls post one change.
     */
    private boolean startPageHided = false;

    /**
     * Progress thread for the start page. It is started in onCreate, stopped and set to null when
     * the start page hides, and created again when the page is shown again.
     */
    private ThreadIncPb threadIncPb;
    private RelativeLayout lytBottomBar;
    
    private TextView txtLoad;
    private ProgressBar pbLoad;
    private ProgressBar pbExtract;
    private Button btnPlay;
    private Button btnCameraMode;
    private Button btnPoseMode;
    private ToggleButton btnCameraShow;
    
    private TextView txtPlayTime;
    private SeekBar seekBarPlay;

    private RelativeLayout lytStart;
    private LinearLayout lytPoseSelectorContainer;
    private LinearLayout lytPoseSelector;
    private LinearLayout lytModelSwitcherForPose;

    /**
     * soundPool and cameraSoundID are set by initCameraSound and used by playCameraSound to play
     * the shutter sound.
     */
    private SoundPool soundPool = null;
    private int cameraSoundID;

    private GestureDetector mGestureDetector;
    /**
     * Background color of the selected model thumbnail. clearUIModelSelection resets every
     * thumbnail to a transparent background.
     */
    private static final int SELECT_MODEL_COLOR = 0x8f3d45ff;
    /**
     * Index of the model picked in the formation selector. -1 means none. A value of 0 or more in
     * a multi-model scene makes gestures move only that model (see isManualingSingleModel).
     */
    private int iCurrentSelectingModel = -1;
    /**
     * Model index passed to Native.setPose. refreshPoseSelectorUI sets it to -1 for a single-model
     * scene and to 0 for a multi-model one. The pose prev/next buttons then cycle it through
     * 0..n-1.
     */
    private int iCurrentPoseModel = -1;
    private ButtonRotateAnimationPlayer buttonAnimationPlayer;
    /**
     * Screen size read by updateScreenSize. The gesture handlers divide drag distances by
     * screenHeight, so a gesture has the same effect whatever the pixel density.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * When true, a two-finger drag on a selected model keeps element 13 of its matrix, and
     * one-finger drags spin it instead of using the general rotation. Updated by the "on ground"
     * checkbox.
     */
    private boolean modelMoveOnGround = true;

    /**
     * Newest activity instance, set first thing in onCreate. The static sendMsg* methods and
     * loadResourceList dereference it, so they must not run before the first onCreate.
     */
    private static MainActivity lastCreated = null;

    /**
     * Duration passed to every UIUtils fade call made by alterVisibleViewGroup.
     */
    private static final long FADE_ANIMATION_DURATION = 0;
    /**
     * Panel that alterVisibleViewGroup most recently faded in. It is null when every overlay is
     * hidden. A single tap toggles the controls only when this is null or the main controls.
     */
    private ViewGroup currentVisibleViewGroup;

    /**
     * While lockModel is true, every drag, zoom and twist only shows btnUnlockModel. That button
     * is hidden again 2000 ms later by unlockButtonHideTimer.
     */
    private boolean lockModel = false;
    private Timer unlockButtonHideTimer = new Timer();
    private static final long UNLOCK_BUTTON_HIDE_DELAY_MILLI = 2 * 1000;

    /**
     * Toggled by btnPoseMode. In pose mode the play button opens the pose selector instead of
     * playing, the reset button is hidden, and the seek bar listener stops updating the time text.
     */
    private boolean poseMode = false;

    /**
     * Both detectors must see every event: one finds taps and flings, the other finds multi-finger
     * moves. The detectors are created at the end of onCreate, so events before that point would
     * hit null fields.
     */
    public void onGlSurfaceTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mMultiPointGestureDetector.onTouchEvent(event);
    }

    /**
     * Handles single taps (show or hide the controls) and flings. A fling counts only when its
     * direction is clearly horizontal or vertical.
     */
    private class MainGestureListener extends GestureDetector.SimpleOnGestureListener {
        MainGestureListener(Context context) {
            super();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // With no panel showing, a tap fades the main controls in. With the controls showing,
            // a tap fades them out. When another panel is open, a tap does nothing, so that panel
            // closes only through its own close button.
            if (currentVisibleViewGroup == null) {
                alterVisibleViewGroup(null, lytMainControls);
            }
            else if (currentVisibleViewGroup == lytMainControls) {
                alterVisibleViewGroup(lytMainControls, null);
            }

            // onGlSurfaceTouchEvent ignores this result, so returning false changes nothing about
            // how the event is handled.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.i(TAG, "up");
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();
            float dx = x2 - x1;
            float dy = y2 - y1;
            float absdx = Math.abs(dx);
            float absdy = Math.abs(dy);
            // 忽略误差和自旋
            if (absdy < 1.0f && absdx < 1.0f) {
                return false;
            }

            // mul is the ratio of the larger delta to the smaller. If the smaller delta is 0, the
            // float division gives Infinity, which passes the check below. Example: dx=90, dy=20
            // gives 4.5, a horizontal fling. dx=50, dy=30 gives about 1.67, which is rejected.
            float mul;
            if (absdx > absdy) {
                mul = absdx / absdy;
            }
            else {
                mul = absdy / absdx;
            }
            // 方向不够明确时不算滑动
            if (mul < 3.0f) {
                return false;
            }
            
            // Screen y grows downward, so a negative dy means an upward fling and a negative dx a
            // leftward one.
            if (absdx > absdy) {
                if (dx < 0.0f) {
                    onLeftFling();
                }
                else {
                    onRightFling();
                }
            }
            else {
                if (dy < 0.0f) {
                    onUpFling();
                }
                else {
                    onDownFling();
                }
            }

            return false;
        }

        private void onLeftFling() {
            Log.i(TAG, "onLeftFling");
        }

        private void onRightFling() {
            Log.i(TAG, "onRightFling");
        }

        private void onUpFling() {
        }

        private void onDownFling() {
        }
    }

    /**
     * Converts two-finger zoom, two-finger drag, one-finger drag and two-finger twist into scale,
     * translation and rotation. Each handler first checks the view mode (card, sensor, camera
     * file) and the lock state, then edits either the whole-scene matrix or the selected model's
     * matrix.
     */
    private class MainMultiPointGestureListener extends MultiPointGestureDetector {
        private static final String TAG = "MainMultiPointGestureListener";

        @Override
        public void onZoom(double factor) {
            // Zoom is ignored while a camera file drives the view or while a single model is
            // selected. When the model is locked, zoom only reveals the unlock button. Otherwise
            // the factor goes straight to Native.scaleModel.
            if (!Options.isUseCameraFile() && !isManualingSingleModel()) {
                if (lockModel) {
                    showUnlockModelButton();
                }
                else {
                    Log.i(TAG, "onZoom, factor=" + factor);
                    Native.scaleModel(factor);
                }
            }
        }

        @Override
        public void onTwoPointMove(double dx, double dy) {
            Log.i(TAG, "onTwoPointMove, dx=" + dx + ", dy=" + dy);
            // Translation is disabled when an AR card or a camera file sets the view, because the
            // manual matrix is not the view source then.
            if (Options.isCardOn() || Options.isUseCameraFile()) {
                return;
            }
            if (lockModel) {
                showUnlockModelButton();
                return;
            }

            MainRenderer renderer = mGlSurfaceView.getRenderer();
            // Every matrix edit in this activity holds the lock on renderer.matVal, and this one
            // also reads and writes the extra model matrices under it. All writers of either must
            // use this same lock.
            synchronized (renderer.matVal) {
                // Drag pixels become scene units at 5 units per screen height. Example: with
                // screenHeight 1080, dx=216 gives transX = 216/1080*5 = 1.0.
                float transX = (float)(dx / screenHeight * 5);
                float transY = (float)(dy / screenHeight * 5);
                float[] transMat = new float[16];
                Matrix.setIdentityM(transMat, 0);

                Matrix.translateM(transMat, 0, transX, transY, 0);

                // For a selected model, the view-space translation is placed between the inverse
                // of baseMat and baseMat before it is combined with the model's own matrix. The
                // drag therefore moves the model as seen on screen, not along its local axes.
                if (isManualingSingleModel()) {
                    float modelScale = (float) Native.getModelScale();
                    ImmutableList<float[]> extraGlMats = renderer.getExtraGlMats();
                    // The index may point past the list if the scene was reloaded with fewer
                    // models, so the edit is skipped in that case.
                    if (extraGlMats.size() > iCurrentSelectingModel) {
                        float[] glMat = extraGlMats.get(iCurrentSelectingModel);
                        float[] baseMat;
                        // With the sensor on, the base view is the sensor matrix combined with the
                        // manual one. Otherwise a clone is taken so that the scaleM below does not
                        // change matVal itself.
                        if (Options.isSensorOn()) {
                            baseMat = MatrixUtils.combineSensorAndManualMat(SensorValues.getGLMat(), renderer.matVal);
                        }
                        else {
                            baseMat = renderer.matVal.clone();
                        }
                        // The base gets the same scale as the models, with z negated, so that the
                        // inverse maps screen movement into the models' own scaled space.
                        Matrix.scaleM(baseMat, 0, modelScale, modelScale, -modelScale);
                        float[] newGlMat = MatrixUtils.matMultMulti(
                            MatrixUtils.matInvert(baseMat),
                            transMat,
                            baseMat,
                            glMat
                        );
                        // Element 13 is the y translation of a column-major OpenGL matrix.
                        // Restoring it keeps the model at its old height, so the drag changes only
                        // the other axes.
                        if (modelMoveOnGround) {
                            newGlMat[13] = glMat[13];
                        }
                        // The result is copied into glMat in place, so the array held in the
                        // renderer's list changes. Assigning newGlMat to the variable would not
                        // reach the renderer.
                        System.arraycopy(newGlMat, 0, glMat, 0, 16);
                    }
                }
                else {
                    // Matrix.multiplyMM must not write into an array it is also reading, so the
                    // old matVal is cloned first. Putting transMat on the left applies the move in
                    // view space, after the existing transform.
                    float[] orgMat = renderer.matVal.clone();
                    Matrix.multiplyMM(renderer.matVal, 0, transMat, 0, orgMat, 0 );
                }
            }
        }

        @Override
        public void onOnePointMove(double dx, double dy) {
            if (Options.isCardOn() || Options.isUseCameraFile()) {
                return;
            }
            if (lockModel) {
                showUnlockModelButton();
                return;
            }

            // With the sensor on and no single model selected, a drag only adjusts the sensor
            // pre-rotation angle, by (dy - dx) / screenHeight * 300. Example: screenHeight 1000
            // and a left drag of dx = -100 add 30.
            if (Options.isSensorOn() && !isManualingSingleModel()) {
                float rotVal = SensorValues.getPreRotAngle();
                SensorValues.setPreRotAngle((float)(rotVal + ((dy - dx) / screenHeight * 300)));
            }
            else if (isManualingSingleModel() && modelMoveOnGround) {
                MainRenderer renderer = mGlSurfaceView.getRenderer();
                synchronized (renderer.matVal) {
                    ImmutableList<float[]> extraGlMats = renderer.getExtraGlMats();
                    if (extraGlMats.size() > iCurrentSelectingModel) {
                        float[] extraMat = extraGlMats.get(iCurrentSelectingModel);
                        float rotAngle = (float)((dy - dx) / screenHeight * 300);
                        float[] rotMat = new float[16];
                        Matrix.setIdentityM(rotMat, 0);
                        Matrix.rotateM(rotMat, 0, rotAngle, 0.0f, -1.0f, 0.0f);
                        MatrixUtils.postRotate(extraMat, rotMat);
                    }
                }
            }
            else {
                Log.i(TAG, "onOnePointMove, dx=" + dx + ", dy=" + dy);
                MainRenderer renderer = mGlSurfaceView.getRenderer();
                float[] rotMat = new float[16];
                Matrix.setIdentityM(rotMat, 0);
                Matrix.rotateM(rotMat, 0, (float)(dx / screenHeight * 300), 0.0f, -1.0f, 0.0f);
                Matrix.rotateM(rotMat, 0, (float)(dy / screenHeight * 300), 1.0f, 0.0f, 0.0f);

                postRotateModel(renderer, rotMat);
            }
        }

        /**
         * For a selected model, the model matrix is brought into view space (baseMat times glMat),
         * rotated there, then mapped back with the inverse of baseMat. The rotation thus follows
         * the screen, and the result is written into the renderer's array in place. Without a
         * selection, the whole-scene matVal is rotated directly.
         */
        private void postRotateModel(final MainRenderer renderer, final float[] rotMat) {
            synchronized (renderer.matVal) {
                if (isManualingSingleModel()) {
                    ImmutableList<float[]> extraGlMats = renderer.getExtraGlMats();
                    if (extraGlMats.size() > iCurrentSelectingModel) {
                        float modelScale = (float) Native.getModelScale();
                        float[] glMat = extraGlMats.get(iCurrentSelectingModel);
                        float[] baseMat;
                        if (Options.isSensorOn()) {
                            baseMat = MatrixUtils.combineSensorAndManualMat(SensorValues.getGLMat(), renderer.matVal);
                        }
                        else {
                            baseMat = renderer.matVal.clone();
                        }
                        Matrix.scaleM(baseMat, 0, modelScale, modelScale, -modelScale);
                        float[] newGlMat = MatrixUtils.matMult(baseMat, glMat);
                        MatrixUtils.postRotate(newGlMat, rotMat);
                        System.arraycopy(MatrixUtils.matMult(
                                MatrixUtils.matInvert(baseMat),
                                newGlMat
                        ), 0, glMat, 0, 16);
                    }

                }
                else {
                    MatrixUtils.postRotate(renderer.matVal, rotMat);
                }
            }
        }

        @Override
        public void onRotate(double angle) {
            Log.i(TAG, "onRotate, angle=" + angle);
            // Twist rotation is off whenever the card, the sensor or a camera file controls
            // orientation.
            if (Options.isCardOn() || Options.isSensorOn() || Options.isUseCameraFile()) {
                return;
            }

            if (lockModel) {
                showUnlockModelButton();
                return;
            }
            // A model kept on the ground may only spin about the vertical axis (see
            // onOnePointMove), so the screen-axis twist is ignored for it.
            if (isManualingSingleModel() && modelMoveOnGround) {
                return;
            }

            MainRenderer renderer = mGlSurfaceView.getRenderer();
            float[] rotMat = new float[16];
            Matrix.setIdentityM(rotMat, 0);
            // The detector gives the angle in radians, and rotateM expects degrees. Example: π/2
            // gives 90 degrees about the screen's z axis.
            Matrix.rotateM(rotMat, 0, (float)(angle / Math.PI * 180), 0, 0, 1);

            postRotateModel(renderer, rotMat);
        }
    }
    /**
     * Created at the end of onCreate, next to mGestureDetector.
     */
    private MainMultiPointGestureListener mMultiPointGestureDetector;

    public void disableCameraShow() {
        // Unchecking the toggle fires its change listener, which updates Options and
        // Native.setNoCameraDisplay, so both stay in step with the button.
        btnCameraShow.setChecked(false);
    }

    /**
     * Rebuilds the formation thumbnails on the UI thread. It fills the row only for multi-model
     * scenes, so a single-model scene leaves it empty. Each preview is decoded on the local IO
     * executor. The bitmap, or the no_image placeholder on failure, is set back on
     * the UI thread.
     */
    public void refreshModelSelectorPictures() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lytModelSelector.removeAllViews();
                WholeResourceInfo wholeResourceInfo = WholeResourceInfo.getCurrent();
                if (wholeResourceInfo.isMultiModel()) {
                    List<ModelMotionPair> modelMotionPairs = wholeResourceInfo.getModelMotionPairs();
                    int index = 0;
                    for (final ModelMotionPair item : modelMotionPairs) {
                        View inflate = getLayoutInflater().inflate(R.layout.model_selector_item, null);
                        final ImageView imageView = (ImageView) inflate.findViewById(R.id.model_preview);
                        ImageUtils.loadLoacalBitmapAsync(ResourceActivity.relativePathToWholePath(item.getModel().getPreviewFilePath()),
                                GlobalExecutors.getLocalIoExecutor(),
                                new ImageUtils.AsyncLoadListener() {
                                    @Override
                                    public void onCompleted(final Bitmap loaded) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setImageBitmap(loaded);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setImageResource(R.drawable.no_image);
                                            }
                                        });
                                    }
                                });
                        // The position is copied into a final value for the listener. Thumbnail
                        // order matches the order of getModelMotionPairs, and that position is
                        // also the index used for the renderer's extra matrices.
                        final int finalIndex = index;
                        index++;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            private final int iModel = finalIndex;

                            // CHECKSTYLE:OFF
                            private static final int flashMilli = 1000;
                            // CHECKSTYLE:ON

                            @Override
                            public void onClick(View v) {
                                // Highlights are cleared first. Tapping the selected thumbnail
                                // again deselects it (index -1, flashModel(-1, -1)). Tapping
                                // another selects it, highlights it and asks Native to flash that
                                // model for flashMilli.
                                clearUIModelSelection();

                                if (iCurrentSelectingModel == iModel) {
                                    iCurrentSelectingModel = -1;
                                    Native.flashModel(-1, -1);
                                }
                                else {
                                    iCurrentSelectingModel = iModel;
                                    imageView.setBackgroundColor(SELECT_MODEL_COLOR);
                                    Native.flashModel(iModel, flashMilli);
                                }
                            }
                        });
                        lytModelSelector.addView(inflate);
                    }
                }
            }
        });
    }

    /**
     * Lists currentPosePath under the pose folder of the storage root and rebuilds the row: an
     * "up" item first, then folders, then .vmd pose files. Without storage, or when the path is
     * not a folder, the old row is left untouched.
     */
    public void refreshPoseSelectorPictures() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String sdPath = Options.getStorageRootPath();
                if (sdPath != null) {
                    File currentDir = new File(sdPath + "/MikuMikuAR/pose/" + currentPosePath);
                    if (currentDir.isDirectory()) {
                        File[] filesAndDirs = currentDir.listFiles();
                        List<File> dirs = new ArrayList<>();
                        List<File> files = new ArrayList<>();
                        // sortDirsAndFiles splits the listing into the two lists passed in.
                        FileUtils.sortDirsAndFiles(filesAndDirs, dirs, files);
                        lytPoseSelector.removeAllViews();
                        putUpperFolderItem();
                        putDirsToUI(dirs);
                        putFilesToUI(files);
                    }
                }
            }

            private void putUpperFolderItem() {
                // The ".." item appears only below the pose root, where currentPosePath is not
                // empty.
                if (!Strings.isNullOrEmpty(currentPosePath)) {
                    View inflate = getLayoutInflater().inflate(R.layout.pose_selector_item, null);
                    final ImageView imageView = (ImageView) inflate.findViewById(R.id.pose_preview);
                    imageView.setImageResource(R.drawable.folder_upper);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentPosePath = FileUtils.upperFolderPath(currentPosePath);
                            refreshPoseSelectorPictures();
                        }
                    });
                    TextView textView = (TextView) inflate.findViewById(R.id.pose_name);
                    textView.setText("..");
                    lytPoseSelector.addView(inflate);
                }
            }

            private void putFilesToUI(List<File> files) {
                for (final File file : files) {
                    // Only files whose extension, as returned by getExt, is exactly "vmd" get an
                    // item. Other files are skipped.
                    if ("vmd".equals(FileUtils.getExt(file.getName()))) {
                        View inflate = getLayoutInflater().inflate(R.layout.pose_selector_item, null);
                        final ImageView imageView = (ImageView) inflate.findViewById(R.id.pose_preview);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Applies the pose to iCurrentPoseModel, which is -1 in a
                                // single-model scene.
                                Native.setPose(file.getAbsolutePath(), iCurrentPoseModel);
                            }
                        });
                        // Without a preview file the placeholder is set at once. Otherwise the
                        // image loads asynchronously, with no_image as its fallback.
                        String posePreviewPath = ResourceScanner.findPosePreviewPath(file);
                        if (posePreviewPath == null) {
                            imageView.setImageResource(R.drawable.no_image);
                        }
                        else {
                            ImageUtils.loadLocalBitmapToImageViewAsync(
                                    posePreviewPath,
                                    GlobalExecutors.getLocalIoExecutor(),
                                    imageView,
                                    R.drawable.no_image,
                                    MainActivity.this
                            );
                        }

                        TextView textView = (TextView) inflate.findViewById(R.id.pose_name);
                        textView.setText(FileUtils.getFileNameWithoutExt(file));
                        lytPoseSelector.addView(inflate);
                    }
                }
            }

            private void putDirsToUI(List<File> dirs) {
                for (final File dir : dirs) {
                    View inflate = getLayoutInflater().inflate(R.layout.pose_selector_item, null);
                    final ImageView imageView = (ImageView) inflate.findViewById(R.id.pose_preview);
                    imageView.setImageResource(R.drawable.folder);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileName = dir.getName();
                            // Descends one level and redraws. Starting from the root "" this gives
                            // "/name". The upper-folder item later strips it again through
                            // upperFolderPath.
                            currentPosePath = currentPosePath + '/' + fileName;
                            refreshPoseSelectorPictures();
                        }
                    });
                    TextView textView = (TextView) inflate.findViewById(R.id.pose_name);
                    textView.setText(dir.getName());
                    lytPoseSelector.addView(inflate);
                }
            }
        });
    }

    /**
     * Resets every thumbnail background to transparent. Children without a model_preview view are
     * skipped.
     */
    private void clearUIModelSelection() {
        for (int i = 0; i < lytModelSelector.getChildCount(); i++) {
            View imageView = lytModelSelector.getChildAt(i).findViewById(R.id.model_preview);
            if (imageView != null) {
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so that static helpers called during the rest of setup already
        // reach this instance.
        lastCreated = MainActivity.this;

        // The old log file is deleted before the logger is configured, so each launch starts a
        // fresh log.
        Log.deleteLogFile();

        PropertyConfigurator.getConfigurator(this).configure();
        printSystemInfo();

        Log.i(TAG, "onCreate");

        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(getApplicationContext()));

        // Options must be initialised and loaded before any Options getter below. TipOnce and the
        // crash check both depend on it.
        Options.init(this);
        Options.load();
        TipOnce.init(this);
        // When the previous resource load crashed, the user is told, and loadResourceList is made
        // to return the default set once.
        if (Options.crashedLastLoadRes()) {
            Toast.makeText(this, "上次载入资源时崩溃了。这次载入默认资源。", Toast.LENGTH_LONG).show();

            crashedAndLoadDefault = true;
        }

        // The rules screen opens on first run or until the rules are agreed. Options are saved
        // before it opens. Its result (RCODE_RULES) either finishes this activity or releases the
        // held help hint.
        if (Options.firstRun() || !Options.isRulesAgreed()) {
            ruleShowing = true;

            Options.save();

            Intent showRuleIntent = new Intent(MainActivity.this, RulesActivity.class);
            startActivityForResult(showRuleIntent, RCODE_RULES);
        }

        initCameraSound();
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        mGlSurfaceView = new MainGlSurfaceView(this);
        
        // requestWindowFeature has to come before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ResourceCenterOptions has to be initialised before updateResourceList and
        // checkNewAppVersion read it.
        ResourceCenterOptions.init(this);

        updateResourceList();
        checkNewAppVersion();

        setContentView(R.layout.activity_main);
        // Must follow the fullscreen flag and the landscape request, because the gesture math
        // reads these sizes.
        updateScreenSize();

        camView = new CameraView(this);
        RelativeLayout lytMain = (RelativeLayout)findViewById(R.id.lytMain);
        // The camera view is added at 3×3 pixels in the bottom-right corner of the main layout.
        RelativeLayout.LayoutParams camLayoutParam = new RelativeLayout.LayoutParams(3, 3);
        camLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        camLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lytMain.addView(camView, camLayoutParam);
        
        LinearLayout lytGl = (LinearLayout)findViewById(R.id.lytGl);
        lytGl.addView(mGlSurfaceView);
        
        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtVersion.setText("version: " + Options.getVersionName());

        lytBottomBar = (RelativeLayout)findViewById(R.id.lytBottomBar);
        
        if (!Options.shouldShowPlayBar()) {
            lytBottomBar.setVisibility(View.INVISIBLE);
        }
        
        lytStart = (RelativeLayout)findViewById(R.id.lytStart);
        lytLoadGl = (LinearLayout)findViewById(R.id.lytLoadGl);
        txtLoad = (TextView)findViewById(R.id.txtLoad);
        pbLoad = (ProgressBar)findViewById(R.id.pbLoad);
        pbExtract = (ProgressBar)findViewById(R.id.pbExtract);
        
        btnPlay = (Button)findViewById(R.id.btnPlay);
        // In pose mode this button opens the pose selector. Otherwise it toggles playback, and the
        // playing state that Native returns picks the play or pause icon.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (poseMode) {
                    refreshPoseSelectorUI();
                    alterVisibleViewGroup(lytMainControls, lytPoseSelectorContainer);
                }
                else {
                    boolean playing = Native.onBtnPlay();
                    setPlayIcon(playing);
                }
            }
        });
        
        Button btnReset = (Button)findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a reset the icon goes back to "play". As everywhere in this file, each
                // background change is followed by refreshViewRotate on that button.
                Native.onBtnReset();
                btnPlay.setBackgroundResource(R.drawable.play);
                buttonAnimationPlayer.refreshViewRotate(btnPlay);
            }
        });
        
        Button btnOption = (Button)findViewById(R.id.btnOption);
        btnOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alterVisibleViewGroup(lytMainFunc, lytMainControls);

                Intent i = new Intent(MainActivity.this, OptionActivity.class);
                startActivity(i);
            }
        });

        Button btnList = (Button)findViewById(R.id.btnList);
        btnList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, ResourceActivity.class);
                startActivityForResult(i, RCODE_FILE_SELECT);
            }
        });

        Button btnTakePhoto = (Button)findViewById(R.id.btnTakePhoto);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file name comes from the current time, the folders are created, the shutter
                // sound plays, and Native writes the photo with the current rotation's ordinal.
                // The file is then polled every 500 ms for up to 10 checks (5 s) before the
                // gallery is told about it.
                String sdPath = Options.getStorageRootPath();
                if (sdPath != null) {
                    String wholePath = currentTimeToPhotoFileWholePath(sdPath);

                    makePhotoDir(sdPath);

                    playCameraSound();
                    Native.takePhoto(wholePath, SensorValues.getPhotoRotation().ordinal());
                    TipOnce.getInstance().showOnceTip(MainActivity.this, TipOnce.Tip.WHERE_IS_PHOTO, true);

                    Toast.makeText(MainActivity.this, "图片已保存到" + wholePath, Toast.LENGTH_SHORT).show();

                    monitorSavingPicture(500, 10, wholePath);
                }
                else {
                    Toast.makeText(MainActivity.this, "存储器不存在，无法保存照片", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnManualFormation = (Button)findViewById(R.id.btnManualFormation);
        btnManualFormation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formation editing needs more than one model, so single-model scenes only get a
                // toast.
                if (WholeResourceInfo.getCurrent().isMultiModel()) {
                    alterVisibleViewGroup(lytSelectModel, lytModelSelectorContainer);
                }
                else {
                    Toast.makeText(MainActivity.this, "多人同屏模式才可以调整队形", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnNextModel = (Button)findViewById(R.id.btnNextModel);
        btnNextModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainRenderer renderer = mGlSurfaceView.getRenderer();
                if (renderer != null) {
                    // Sends TASK_NEXT_MODEL (and TASK_PREV_MODEL below). Nothing is sent while the
                    // GL view has no renderer.
                    renderer.sendTask(new MainRendererTask(MainRenderer.TASK_NEXT_MODEL, null));
                }
            }
        });

        Button btnPrevModel = (Button)findViewById(R.id.btnPrevModel);
        btnPrevModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainRenderer renderer = mGlSurfaceView.getRenderer();
                if (renderer != null) {
                    renderer.sendTask(new MainRendererTask(MainRenderer.TASK_PREV_MODEL, null));
                }
            }
        });

        btnCameraShow = (ToggleButton)findViewById(R.id.btnCameraShow);
        btnCameraShow.setChecked(Options.isCameraShowOn());
        btnCameraShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The option stores "show", and Native takes the inverse flag, "no camera
                // display".
                Options.setCameraShowOn(isChecked);
                Native.setNoCameraDisplay(!isChecked);

                buttonAnimationPlayer.refreshViewRotate(buttonView);
            }
        });

        btnPoseMode = (Button)findViewById(R.id.btnPoseMode);
        btnPoseMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the branch. Entering pose mode switches Native, icons and
                // the reset button, and opens the pose selector. Leaving restores the dance
                // controls and leaves the panels as they are.
                poseMode = !poseMode;
                if (poseMode) {
                    Native.enterPoseMode();
                    btnPoseMode.setBackgroundResource(R.drawable.dance_mode);
                    showToastText("进入写真模式");
                    refreshPoseSelectorUI();
                    btnPlay.setBackgroundResource(R.drawable.show_pose);
                    buttonAnimationPlayer.refreshViewRotate(btnPlay);
                    btnReset.setVisibility(View.INVISIBLE);
                    alterVisibleViewGroup(lytMainControls, lytPoseSelectorContainer);
                }
                else {
                    Native.exitPoseMode();
                    btnPoseMode.setBackgroundResource(R.drawable.pose_mode);
                    showToastText("进入跳舞模式");
                    btnPlay.setBackgroundResource(R.drawable.play);
                    buttonAnimationPlayer.refreshViewRotate(btnPlay);
                    btnReset.setVisibility(View.VISIBLE);
                }
            }
        });

        btnCameraMode = (Button)findViewById(R.id.btnCard);
        btnCameraMode.setBackgroundResource(selectResourceByCameraMode());
        btnCameraMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item index 0 is manual, 1 is AR card and 2 is camera file. Only the card mode
                // turns off the external matrix. Camera-file mode keeps it on and sets its own
                // flag.
                final String [] items = new String[] {"手动", "AR卡", "镜头文件"};

                AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                ab.setTitle("选择视角");
                ab.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: // 手动视角
                                Options.setCardOn(false);
                                Native.setExternMatUse(true);
                                Options.setUseCameraFile(false);
                                break;
                            case 1: // card mode
                                Options.setCardOn(true);
                                Native.setExternMatUse(false);
                                Options.setUseCameraFile(false);
                                break;
                            case 2: // use camera file
                                Options.setCardOn(false);
                                Native.setExternMatUse(true);
                                Options.setUseCameraFile(true);
                                break;
                            default:
                        }
                        // The icon is refreshed only for one of the three known items.
                        // selectResourceByCameraMode reads back the flags just set.
                        if (item >= 0 && item < 3) {
                            btnCameraMode.setBackgroundResource(selectResourceByCameraMode());
                        }
                    }
                });
                ab.show();
            }
        });

        ToggleButton btnCameraLock = (ToggleButton)findViewById(R.id.btnCameraLock);
        btnCameraLock.setChecked(false);
        btnCameraLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CameraLogic.setCameraLock(isChecked);

                buttonAnimationPlayer.refreshViewRotate(buttonView);
            }
        });

        Button btnResetHorizontal = (Button)findViewById(R.id.btnResetHorizontal);
        btnResetHorizontal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainRenderer renderer = mGlSurfaceView.getRenderer();
                if (renderer != null) {
                    renderer.resetMatHorizontal();
                    // Along with the renderer reset, the sensor pre-rotation angle goes back to 0,
                    // so drag-added rotation is cleared too.
                    SensorValues.setPreRotAngle(0.0f);
                }
            }
        });

        Button btnResetVertical = (Button)findViewById(R.id.btnResetVertical);
        btnResetVertical.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainRenderer renderer = mGlSurfaceView.getRenderer();
                if (renderer != null) {
                    // With the sensor on, the vertical reset does the same as the horizontal one.
                    if (Options.isSensorOn()) {
                        renderer.resetMatHorizontal();
                    }
                    else {
                        renderer.resetMatVertical();
                    }
                    SensorValues.setPreRotAngle(0.0f);
                }
            }
        });

        ToggleButton btnUseSensor = (ToggleButton)findViewById(R.id.btnUseSensor);
        btnUseSensor.setChecked(Options.isSensorOn());
        btnUseSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Options.setSensorOn(isChecked);

                MainRenderer renderer = mGlSurfaceView.getRenderer();
                if (renderer != null) {
                    // Turning the sensor on resets the rotation part of matVal. Turning it off
                    // copies the combined sensor-and-manual matrix into matVal, so the orientation
                    // the sensor supplied remains once only the manual matrix is used. Both run
                    // under the matVal lock.
                    if (isChecked) {
                        synchronized (renderer.matVal) {
                            renderer.resetMatRotHorizontal();
                        }
                    }
                    else {
                        synchronized (renderer.matVal) {
                            float[] newMat = MatrixUtils.combineSensorAndManualMat(
                                    SensorValues.getGLMat(), renderer.matVal);
                            MatrixUtils.copyMat4x4(renderer.matVal, newMat);
                        }
                    }
                    buttonAnimationPlayer.refreshViewRotate(buttonView);
                }
            }
        });

        ToggleButton btnUseMagnetic = (ToggleButton)findViewById(R.id.btnUseMagnetic);
        btnUseMagnetic.setChecked(Options.isMagneticOn());
        btnUseMagnetic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Options.setMagneticOn(isChecked);
                buttonAnimationPlayer.refreshViewRotate(buttonView);
            }
        });

        ToggleButton btnVRMode = (ToggleButton)findViewById(R.id.btnVRMode);
        btnVRMode.setChecked(Options.isVrMode());
        btnVRMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Options.setVrMode(isChecked);
            }
        });

        btnLockModel = (ToggleButton)findViewById(R.id.btnLockModel);
        btnLockModel.setChecked(false);
        btnLockModel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every gesture handler checks this flag first.
                lockModel = isChecked;
            }
        });

        btnUnlockModel = (Button)findViewById(R.id.btnUnlockModel);
        btnUnlockModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking fires the lock listener above, which sets lockModel back to false
                // before the button hides itself.
                btnLockModel.setChecked(false);
                btnUnlockModel.setVisibility(View.GONE);
            }
        });
        
        lytMainControls = (RelativeLayout)findViewById(R.id.lytMainControls);
        lytMainFunc = (LinearLayout)findViewById(R.id.lytMainFunc);
        lytSelectModel = (LinearLayout)findViewById(R.id.lytSelectModel);
        lytView = (LinearLayout)findViewById(R.id.lytView);
        lytModelSelectorContainer = (LinearLayout)findViewById(R.id.lytModelSelectorContainer);
        lytModelSelector = (LinearLayout)findViewById(R.id.lytModelSelector);
        lytPoseSelectorContainer = (LinearLayout)findViewById(R.id.lytPoseSelectorContainer);
        lytPoseSelector = (LinearLayout)findViewById(R.id.lytPoseSelector);
        lytModelSwitcherForPose = (LinearLayout)findViewById(R.id.lytModelSwitcherForPose);

        Button btnPoseToFormation = (Button)findViewById(R.id.btnPoseToFormation);
        btnPoseToFormation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alterVisibleViewGroup(lytPoseSelectorContainer, lytModelSelectorContainer);
            }
        });

        // Steps back through the models with wrap-around. With 3 models: 0 goes to -1 and wraps to
        // 2. The model is then flashed for 1000 so the user sees which one is chosen.
        ImageButton btnPosePrevModel = (ImageButton)findViewById(R.id.btnPosePrevModel);
        btnPosePrevModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WholeResourceInfo wholeResourceInfo = WholeResourceInfo.getCurrent();
                if (wholeResourceInfo.isMultiModel()) {
                    int nModel = wholeResourceInfo.getModelMotionPairs().size();

                    iCurrentPoseModel--;
                    if (iCurrentPoseModel < 0) {
                        iCurrentPoseModel = nModel - 1;
                    }

                    Native.flashModel(iCurrentPoseModel, 1000);
                }
            }
        });
        ImageButton btnPoseNextModel = (ImageButton)findViewById(R.id.btnPoseNextModel);
        btnPoseNextModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WholeResourceInfo wholeResourceInfo = WholeResourceInfo.getCurrent();
                if (wholeResourceInfo.isMultiModel()) {
                    int nModel = wholeResourceInfo.getModelMotionPairs().size();

                    // Steps forward with wrap-around. With 3 models: 2 goes to 3 and wraps to 0.
                    iCurrentPoseModel++;
                    if (iCurrentPoseModel >= nModel) {
                        iCurrentPoseModel = 0;
                    }

                    Native.flashModel(iCurrentPoseModel, 1000);
                }
            }
        });

        btnMenu = (Button)findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterVisibleViewGroup(lytMainControls, lytMainFunc);
            }
        });

        btnPlayBar = (Button)findViewById(R.id.btnPlayBar);
        btnPlayBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The play bar is not offered in pose mode.
                if (!poseMode) {
                    lytBottomBar.setVisibility(View.VISIBLE);
                    alterVisibleViewGroup(lytMainFunc, lytMainControls);
                }
            }
        });

        btnSelectModel = (Button)findViewById(R.id.btnSelectModel);
        btnSelectModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterVisibleViewGroup(lytMainFunc, lytSelectModel);
            }
        });

        Button btnHelp = (Button)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        btnView = (Button)findViewById(R.id.btnView);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterVisibleViewGroup(lytMainFunc, lytView);
            }
        });

        initCloseButtons();
        
        // Every button the rotation animation turns. ToggleButton is a kind of Button, so toggles
        // fit in this array. A button left out here is not turned by rotateButtonTo.
        Button[] allRotateButtons = new Button[] {
            btnList,
            btnOption,
            btnPlay,
            btnReset,
            btnTakePhoto,
            btnNextModel,
            btnPrevModel,
            btnCameraShow,
            btnCameraMode,
            btnPoseMode,
            btnCameraLock,
            btnResetHorizontal,
            btnResetVertical,
            btnUseSensor,
            btnUseMagnetic,
            btnMenu,
            btnSelectModel,
            btnPlayBar,
            btnView,
            btnHelp,
            btnLockModel,
            btnManualFormation,
        };

        txtPlayTime = (TextView)findViewById(R.id.txtPlayTime);
        seekBarPlay = (SeekBar)findViewById(R.id.seekBarPlay);
        seekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only between start and stop of a user drag. Calls to setProgress from
            // sendMsgSetSeekBarPos therefore update the time text without seeking back into
            // Native.
            private boolean needSeekTo = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!poseMode) {
                    // Shows position and length as mm:ss. Example: progress 125000 of max 240000
                    // gives "02:05/04:00".
                    txtPlayTime.setText(
                            seekPosToTimeStr(progress)
                                    + "/" + seekPosToTimeStr(seekBar.getMax())
                    );

                    if (needSeekTo) {
                        Log.i(TAG, "onProgressChanged, progress=" + progress);
                        Native.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                needSeekTo = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                needSeekTo = false;
            }
        });

        CheckBox chkMoveOnGround = (CheckBox)findViewById(R.id.chkFormationOnGround);
        chkMoveOnGround.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read by the one- and two-finger handlers when a single model is being moved.
                modelMoveOnGround = isChecked;
            }
        });

        tryShowSdCardStartImage();

        SensorValues.init(this);

        // The 0.36f and the button array are handed to ButtonRotateAnimationPlayer. It must exist
        // before any button listener that calls refreshViewRotate fires.
        buttonAnimationPlayer = new ButtonRotateAnimationPlayer(0.36f, allRotateButtons);

        // The main controls begin visible, so the first single tap hides them.
        currentVisibleViewGroup = lytMainControls;
        
        initDescriptionTextViews();
        // initDescriptionTextViews has to run first, because this loops over its array.
        setDescriptionTextViewsVisivility(Options.isShowDescriptionTexts() ? View.VISIBLE : View.GONE);

        // The detectors are created last. onGlSurfaceTouchEvent depends on both.
        mGestureDetector = new GestureDetector(this, new MainGestureListener(this));
        mMultiPointGestureDetector = new MainMultiPointGestureListener();

        // Starts the loading progress thread that sendMsgHideStartPage stops later.
        threadIncPb = new ThreadIncPb(this);
        threadIncPb.start();
    }

    /**
     * Rebuilds the pose list, shows the model switcher only for multi-model scenes, and resets the
     * pose target to model 0, or to -1 when there is one model.
     */
    private void refreshPoseSelectorUI() {
        refreshPoseSelectorPictures();
        boolean multiModel = WholeResourceInfo.getCurrent().isMultiModel();
        lytModelSwitcherForPose.setVisibility(multiModel ? View.VISIBLE : View.GONE);
        iCurrentPoseModel = multiModel ? 0 : -1;
    }

    /**
     * The camera-file mode wins over the card mode, and manual is the fallback. This matches the
     * flag pairs that the mode dialog writes.
     */
    private int selectResourceByCameraMode() {
        return Options.isUseCameraFile() ? R.drawable.camera_file :
               Options.isCardOn() ? R.drawable.card : R.drawable.manual_camera;
    }

    /**
     * Collects the labels that the "show descriptions" option toggles. Every id must exist in
     * activity_main, because a missing one leaves null in the array and setVisibility would fail.
     */
    private void initDescriptionTextViews() {
        int[] descriptionTexts = new int[] {
            R.id.txtLockModel,
            R.id.txtManualFormation,
            R.id.txtList,
            R.id.txtOption,
            R.id.txtNextModel,
            R.id.txtPrevModel,
            R.id.txtCameraShow,
            R.id.txtCard,
            R.id.txtCameraLock,
            R.id.txtResetHorizontal,
            R.id.txtResetVertical,
            R.id.txtUseSensor,
            R.id.txtUseMagnetic,
            R.id.txtSelectModel,
            R.id.txtPlayBar,
            R.id.txtView,
            R.id.txtHelp,
        };

        descriptionTextViews = new TextView[descriptionTexts.length];
        for (int i = 0; i < descriptionTexts.length; i++) {
            descriptionTextViews[i] = (TextView)findViewById(descriptionTexts[i]);
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread may use it. It must not run before
     * initDescriptionTextViews.
     */
    public void setDescriptionTextViewsVisivility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TextView textView : descriptionTextViews) {
                    textView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Runs on the local IO executor. Each check while the file is missing sleeps
     * intervalMillis. Once the file exists it waits 2000 ms more before the gallery scan, then
     * stops. If the file never appears within tryTime checks, no scan is made.
     */
    private void monitorSavingPicture(final int intervalMillis, final int tryTime, final String path) {
        GlobalExecutors.getLocalIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tryTime; i++) {
                    File file = new File(path);
                    if (!file.exists()) {
                        try {
                            Thread.sleep(intervalMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // 文件出现后再等一会儿，等图片写完
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshGallery(path);
                    break;
                }
            }
        });
    }

    /**
     * Asks SingleMediaScanner to scan the single file so the photo appears in gallery apps. The
     * finish callback does nothing.
     */
    private void refreshGallery(String path) {
        new SingleMediaScanner(
                MainActivity.this,
                new File(path),
                new SingleMediaScanner.ScanListener() {
                    @Override
                    public void onScanFinish() {
                    }
                }
        ).connect();
    }

    /**
     * Get a file path from a Uri by querying the _data column of its ContentProvider.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    private String getFilePathByContentResolver(Context context, Uri uri) {
        // A null Uri gives null. A query that returns no cursor throws. A result without exactly
        // one row gives null. A missing _data column throws from getColumnIndexOrThrow. In every
        // case the cursor is closed in the finally block.
        String filePath = null;
        if (uri == null) {
            return filePath;
        }

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try {
            if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
                return filePath;
            }

            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            filePath = cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Wires the close buttons. Each fades its panel out and the main controls in, except the
     * bottom bar, which is hidden directly, and the model selector, which returns to the panel it
     * came from.
     */
    private void initCloseButtons() {
        findViewById(R.id.btnCloseSelectModel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterVisibleViewGroup(lytSelectModel, lytMainControls);
            }
        });

        findViewById(R.id.btnCloseView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterVisibleViewGroup(lytView, lytMainControls);
            }
        });

        findViewById(R.id.btnCloseMainFunc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterVisibleViewGroup(lytMainFunc, lytMainControls);
            }
        });

        findViewById(R.id.btnClosePoseSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alterVisibleViewGroup(lytPoseSelectorContainer, lytMainControls);
            }
        });

        findViewById(R.id.btnCloseButtomBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytBottomBar.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btnCloseModelSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the formation selector drops the model selection, so gestures act on the
                // whole scene again. It returns to the pose selector in pose mode, and to the
                // select-model panel otherwise.
                iCurrentSelectingModel = -1;
                clearUIModelSelection();

                if (poseMode) {
                    alterVisibleViewGroup(lytModelSelectorContainer, lytPoseSelectorContainer);
                }
                else {
                    alterVisibleViewGroup(lytModelSelectorContainer, lytSelectModel);
                }
            }
        });
    }

    /**
     * Either argument may be null. currentVisibleViewGroup always takes toFadeIn, so fading in
     * null records "nothing visible" and lets the next single tap bring the controls back.
     */
    private void alterVisibleViewGroup(ViewGroup toFadeOut, ViewGroup toFadeIn) {
        if (toFadeOut != null) {
            UIUtils.fadeOut(toFadeOut, FADE_ANIMATION_DURATION);
        }
        if (toFadeIn != null) {
            UIUtils.fadeIn(toFadeIn, FADE_ANIMATION_DURATION);
        }

        currentVisibleViewGroup = toFadeIn;
    }

    private void updateResourceList() {
        if (shouldUpdateModel()) {
            // The model and motion lists refresh in separate tasks on the network executor. Each
            // captures the stored version before it is posted. The date, version and "updated"
            // flag are saved only when the web returns a newer version, so an unchanged or failed
            // check is tried again on the next onCreate.
            final long modelVer = ResourceCenterOptions.getCurrentModelVer();
            GlobalExecutors.getNetIoExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    long newVer = AllResources.getModelCenter().updateListFromWeb(modelVer, getAssets());
                    if (newVer > modelVer) {
                        ResourceCenterOptions.setLastUpdateModel(new Date());
                        ResourceCenterOptions.setCurrentModelVer(newVer);
                        ResourceCenterOptions.setResourceUpdated(true);
                        ResourceCenterOptions.save();
                    }
                }
            });
        }

        if (shouldUpdateMotion()) {
            final long motionVer = ResourceCenterOptions.getCurrentMotionVer();
            GlobalExecutors.getNetIoExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    long newVer = AllResources.getMotionCenter().updateListFromWeb(motionVer, MainActivity.this.getAssets());
                    if (newVer > motionVer) {
                        ResourceCenterOptions.setLastUpdateMotion(new Date());
                        ResourceCenterOptions.setCurrentMotionVer(newVer);
                        ResourceCenterOptions.setResourceUpdated(true);
                        ResourceCenterOptions.save();
                    }
                }
            });
        }
    }

    private boolean shouldUpdateModel()
    {
        boolean shouldUpdate = false;
        // Checks the Wi-Fi-only option first. The refresh then needs more than UPDATE_INTERVAL
        // since the last model update. Example: 90 minutes gives 5,400,000 ms, above 3,600,000, so
        // it returns true.
        if (!ResourceCenterOptions.isUpdateOnlyWithWifi() || NetResourceUtils.isWifiConnected(this)) {
            Date now = new Date();
            if (now.getTime() - ResourceCenterOptions.getLastUpdateModel().getTime() > UPDATE_INTERVAL) {
                shouldUpdate = true;
            }
        }
        return shouldUpdate;
    }

    private boolean shouldUpdateMotion()
    {
        boolean shouldUpdate = false;
        // Same rule as shouldUpdateModel, measured from the last motion list update.
        if (!ResourceCenterOptions.isUpdateOnlyWithWifi() || NetResourceUtils.isWifiConnected(this)) {
            Date now = new Date();
            if (now.getTime() - ResourceCenterOptions.getLastUpdateMotion().getTime() > UPDATE_INTERVAL) {
                shouldUpdate = true;
            }
        }
        return shouldUpdate;
    }

    private void checkNewAppVersion()
    {
        Date lastUpdate = ResourceCenterOptions.getLastUpdateApp();
        Date now = new Date();
        // The check time is saved before any network work, so a failed check still waits a full
        // hour before the next try.
        if (now.getTime() - lastUpdate.getTime() >= UPDATE_APP_INTERVAL) {
            ResourceCenterOptions.setLastUpdateApp(now);
            ResourceCenterOptions.save();

            final String readStr;
            try {
                readStr = FileUtils.readFromAssets("update_source.json", getAssets());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Gson gson = new Gson();
            // The source list comes from the update_source.json asset. The local versionCode is
            // then compared against each source's answer.
            final List<String> urlList = gson.fromJson(readStr, AppUpdateSource.class).getUrlList();

            int versionCode;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            final int finalVersionCode = versionCode;
            GlobalExecutors.getNetIoExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (final String url : urlList) {
                        String json = NetResourceUtils.fetchUrl(url);
                        // A null or empty response ends the whole loop, while a response that
                        // fails to parse only skips to the next URL. Each source that reports a
                        // higher version code shows its own dialog.
                        if (json == null || json.equals("")) {
                            break;
                        }

                        final AppUpdateInfo updateInfo;
                        try {
                            updateInfo = gson.fromJson(json, AppUpdateInfo.class);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }

                        if (updateInfo.getVersionCode() > finalVersionCode) {
                            final Uri uri = Uri.parse(updateInfo.getUrl());

                            final TextView textView = new TextView(MainActivity.this);
                            textView.setText(updateInfo.getDescription() + "\n\n要更新吗？");
                            textView.setSingleLine(false);

                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("发现新版本 " + updateInfo.getVersionName())
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setView(textView)
                                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // "Yes" opens the update URL with ACTION_VIEW, and
                                                    // "No" just closes the dialog.
                                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                    MainActivity.this.startActivity(it);
                                                }
                                            })
                                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * 弹出系统通知
     * @param title    标题
     * @param content  内容
     * @param id       标识ID
     * @param clazz    点击通知后要打开的Activity的class对象
     */
    public void showInform(String title, String content, int id, Class clazz) {
        // The notification opens clazz through a PendingIntent with request code 0. Posting again
        // with the same id replaces the earlier notification.
        Intent it = new Intent(this, clazz);
        PendingIntent pit = PendingIntent.getActivity(this, 0, it, 0);
        Notification notification = new Notification(R.drawable.notification, "MikuMikuAR", System.currentTimeMillis());
        notification.setLatestEventInfo(this, title, content, pit);
        NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(id, notification);
    }
    
    @Override
    protected void onStart() {
        // Sensors start here and are paused in onStop, so they run only while the activity is
        // visible.
        super.onStart();
        SensorValues.startSensors();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Options are saved and music stopped before teardown. The renderer is released after
        // super.onDestroy.
        Options.save();
        MusicPlayer.stop();
        unlockButtonHideTimer.cancel();
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
        mGlSurfaceView.getRenderer().release();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The mode icons are put back on resume. In pose mode Native is also reset.
        if (poseMode) {
            btnPlay.setBackgroundResource(R.drawable.show_pose);
            btnPoseMode.setBackgroundResource(R.drawable.dance_mode);
            Native.onBtnReset();
        }
        else {
            btnPlay.setBackgroundResource(R.drawable.play);
            btnPoseMode.setBackgroundResource(R.drawable.pose_mode);
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();

        // Pauses the sensors and the music, and sets the play icon, since playback is paused.
        SensorValues.pauseSensors();
        MusicPlayer.pause();
        btnPlay.setBackgroundResource(R.drawable.play);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RCODE_FILE_SELECT:
                // A result other than cancelled is expected to carry data with the extras read
                // below.
                if (resultCode != RESULT_CANCELED) {
                    lytLoadGl.setVisibility(View.VISIBLE);

                    final boolean isMulti = data.getBooleanExtra("isMulti", false);
                    final List<String> modelList = data.getStringArrayListExtra("modelList");
                    final String musicPath = data.getStringExtra("musicPath");
                    final String cameraPath = data.getStringExtra("cameraPath");
                    final List<String> motionList;
                    // In single mode the one motion path is repeated once per model. Example:
                    // three models give a motion list of three equal paths.
                    if (isMulti) {
                        motionList = data.getStringArrayListExtra("motionList");
                    }
                    else {
                        motionList = ListUtils.newSameItemList(
                                data.getCharSequenceExtra("motionPath").toString(),
                                modelList.size());
                    }
                    
                    final MainRenderer renderer = mGlSurfaceView.getRenderer();
                    // Without a renderer there is nothing to load into. The start page is hidden
                    // and marked hidden, and the selection is dropped.
                    if (renderer == null) {
                        lytStart.setVisibility(View.INVISIBLE);
                        startPageHided = true;
                        
                        break;
                    }
                    
                    // Formation matrices come from the current WholeResourceInfo, one set per
                    // model, and only for multi-model scenes.
                    final float[] formationMats = isMulti ? WholeResourceInfo.getCurrent().getFormation()
                            .calcGlMats(modelList.size()) : null;
                    
                    renderer.enableDelayTask(1);
                    renderer.enableNotifyUI(true);
                    refreshModelSelectorPictures();
                    
                    // The load task is handed to the local IO executor, which immediately posts back
                    // to the UI thread. sendTask therefore runs on the UI thread, after this callback has
                    // returned.
                    GlobalExecutors.getLocalIoExecutor().execute(new Runnable() {
                        public void run() {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    renderer.sendTask(new MainRendererTask(
                                            MainRenderer.TASK_SET_RESOURCE,
                                            new ResourceList(modelList, motionList, musicPath, cameraPath, isMulti, formationMats)));
                                }
                            });
                        }
                    });

                    if (poseMode) {
                        Native.onBtnReset();
                    }
                    lytLoadGl.setVisibility(View.VISIBLE);
                }
                break;
            case RCODE_RULES:
                // Leaving the rules screen without agreeing closes the app. Agreeing shows the
                // help prompt that was held back while the rules were open.
                if (resultCode != RESULT_OK) {
                    finish();
                }
                else {
                    if (shouldShowHelpTipAfterRule) {
                        showSeeHelpHint();
                        Options.setSeeHelpAsked(true);
                        Options.save();

                        shouldShowHelpTipAfterRule = false;
                    }
                    ruleShowing = false;
                }
                break;
            default:

        }
    }

    /**
     * Offers the help screen. Callers set the "asked" option themselves so that the prompt appears
     * only once.
     */
    private void showSeeHelpHint() {
        new AlertDialog.Builder(MainActivity.this)
        .setTitle("提示")
        .setMessage("要先查看一下使用方法吗？如果您是第一次使用，建议看一下。")
        .setPositiveButton("看一下", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showHelpDialog();
            }
        })
        .setNegativeButton("算了", null)
        .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back press is handled here. A second press within 2000 ms of the first closes the
        // activity, and any other press shows the toast and restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 双击退出
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
                     .show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The icon follows the state Native reports: pause while playing, play otherwise.
     */
    public void setPlayIcon(boolean isPlaying) {
        if (isPlaying) {
            btnPlay.setBackgroundResource(R.drawable.pause);
        }
        else {
            btnPlay.setBackgroundResource(R.drawable.play);
        }
        buttonAnimationPlayer.refreshViewRotate(btnPlay);
    }
    
    public void sendMsgHideStartPage() {
        Log.i(TAG, "sendMsgHideStartPage");
        // The flag is set on the calling thread before the runnable runs, so repeated calls post
        // only once. The runnable stops the progress thread and shows the one-time help prompt, or
        // holds it while the rules screen is up.
        if (!startPageHided) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lytStart.setVisibility(View.INVISIBLE);
                    lytStart.setBackgroundResource(0);
                    if (threadIncPb != null) {
                        threadIncPb.sendStop();
                        threadIncPb = null;

                        if (!Options.isSeeHelpAsked()) {
                            if (ruleShowing) {
                                shouldShowHelpTipAfterRule = true;
                            }
                            else {
                                showSeeHelpHint();
                                Options.setSeeHelpAsked(true);
                                Options.save();
                            }
                        }
                    }
                }
            });
            
            startPageHided = true;
        }
    }
    
    public void sendMsgShowStartPage() {
        // The opposite of sendMsgHideStartPage: it shows the start page again and starts a new
        // progress thread.
        if (startPageHided) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lytStart.setVisibility(View.VISIBLE);
                    threadIncPb = new ThreadIncPb(MainActivity.this);
                    threadIncPb.start();
                }
            });
            
            startPageHided = false;
        }
    }

    /**
     * Static, so code without an instance can show a toast. It needs lastCreated to be set
     * already.
     */
    public static void sendMsgShowToast(final String text) {
        lastCreated.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastText(text);
            }
        });
    }

    public void sendMsgShowLoadText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtLoad.setText(text);
            }
        });
    }
    
    public void sendMsgPbInc() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Steps the bar by 10 and wraps: 90 becomes 0. The bar keeps cycling while loading
                // goes on.
                pbLoad.setProgress((pbLoad.getProgress() + 10) % 100);
            }
        });
    }
    
    public void sendMsgPbExtractSet(final int pbExtractInt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clamps the value to 0..100. Example: -5 shows 0 and 130 shows 100.
                int val;
                
                if (pbExtractInt < 0) {
                    val = 0;
                }
                else if (pbExtractInt > 100) {
                    val = 100;
                }
                else {
                    val = pbExtractInt;
                }
                
                pbExtract.setProgress(val);
            }
        });
    }
    
    public void sendMsgShowLoadBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbExtract.setVisibility(View.VISIBLE);
            }
        });
    }
    
    public void sendMsgShowLoadGl(final boolean isOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lytLoadGl.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);   
            }
        });
    }

    /**
     * Static setters for the play seek bar, posted to lastCreated's UI thread. They set the bar
     * without Native.seekTo, because needSeekTo is false outside a user drag.
     */
    public static void sendMsgSetSeekBarPos(final int pos) {
        lastCreated.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastCreated.seekBarPlay.setProgress(pos);
            }
        });
    }
    
    public static void sendMsgSetSeekBarMax(final int max) {
        lastCreated.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastCreated.seekBarPlay.setMax(max);
            }
        });
    }

    public CameraView getCamView() {
        return camView;
    }

    public void showHelpDialog() {
        startActivity(new Intent(MainActivity.this, HelpActivity.class));
    }

    public void rotateButtonTo(float angle) {
        buttonAnimationPlayer.rotateTo(angle);
    }

    public static MainActivity getLastCreated() {
        return lastCreated;
    }

    @SuppressLint("NewApi")
    private void tryShowSdCardStartImage() {
        try {
            String sdPath = Options.getStorageRootPath();
            if (sdPath != null) {
                String filePath = sdPath + "/MikuMikuAR/start.png";

                File file = new File(filePath);
                if (file.exists()) {
                    long length = file.length();
                    byte [] bytes = new byte[(int) length];
                    int numRead = 0;
                    int offset = 0;
                    try (InputStream inputStream = new FileInputStream(file)) {
                        while ((offset < bytes.length) && ((numRead = inputStream.read(bytes, offset, bytes.length - offset)) >= 0)) {
                            offset += numRead;
                        }
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        lytStart.setBackgroundDrawable(bd);
                    }
                    else {
                        lytStart.setBackground(bd);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void initCameraSound() {
        // The pool plays one stream at a time. play uses full left and right volume, priority 0,
        // no loop and normal rate.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        cameraSoundID = soundPool.load(this, R.raw.camera, 1);
    }

    private void playCameraSound() {
        if (soundPool != null) {
            soundPool.play(cameraSoundID, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Does nothing until an activity has been created.
     */
    private static void showToastText(String text) {
        if (MainActivity.lastCreated != null) {
            Toast.makeText(MainActivity.lastCreated, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pads to at least two digits: 0 or less gives "00", 7 gives "07", 125 gives "125".
     */
    private static String posIntToMinLen2Str(int val) {
        if (val <= 0) {
            return "00";
        }
        else if (val < 10) {
            return "0" + val;
        }
        else {
            return "" + val;
        }
    }

    /**
     * Treats the position as milliseconds. Example: 125000 gives 125 s, so 2 minutes and 5
     * seconds, "02:05".
     */
    private static String seekPosToTimeStr(int seekPos) {
        // CHECKSTYLE:OFF
        int sec = seekPos / 1000;
        int min = sec / 60;
        sec -= min * 60;
        // CHECKSTYLE:ON
        return posIntToMinLen2Str(min) + ":" + posIntToMinLen2Str(sec);
    }

    private void printSystemInfo() {
        Log.i(TAG, "Debug version 1.0");
        Log.i(TAG, "Product Model: " + Build.MODEL + ", " + Build.VERSION.RELEASE
                + ", API " + Build.VERSION.SDK_INT
                + ", CPU ABI:" + Build.CPU_ABI
                + ", CPU ABI2:" + Build.CPU_ABI2);
    }

    /**
     * Swaps the text after the last dot for ".vmd", or appends ".vmd" when there is no dot.
     * Example: "song.mp3" gives "song.vmd", and "song" gives "song.vmd".
     */
    private static String musicPathToMotionPath(String musicPath) {
        int lastDotPos = musicPath.lastIndexOf(".");
        if (lastDotPos < 0) {
            return musicPath + ".vmd";
        }
        else {
            return musicPath.substring(0, lastDotPos) + ".vmd";
        }
    }

    /**
     * Static and needs lastCreated for assets. After a crashed load it returns the default set
     * once. It returns null if the resource info cannot be loaded. Multi-model scenes get
     * per-model motions, the multi-model music and camera, and formation matrices. Single scenes
     * repeat the one motion per model and pass no matrices.
     */
    public static ResourceList loadResourceList() {
        if (crashedAndLoadDefault) {
            crashedAndLoadDefault = false;

            return getDefaultResList();
        }

        try {
            WholeResourceInfo.getCurrent().load(getLastCreated().getAssets());
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }

        if (WholeResourceInfo.getCurrent().isMultiModel()) {
            List<String> selectedModelPathList = WholeResourceInfo.getSelectedModelPathListMulti();
            List<String> selectedMotions = WholeResourceInfo.getSelectedMotionPathListMulti();
            String selectedMusic = ResourceActivity.relativePathToWholePath(WholeResourceInfo.getCurrent()
                    .getMusicForMultiModel().getPath());
            String selectedCamera = ResourceActivity.relativePathToWholePath(WholeResourceInfo.getCurrent()
                    .getCameraForMultiModel().getPath());
            return new ResourceList(
                    selectedModelPathList, selectedMotions, selectedMusic, selectedCamera, true,
                    WholeResourceInfo.getCurrent().getFormation().calcGlMats(selectedModelPathList.size()));
        }
        else {
            List<String> selectedModelPathList = WholeResourceInfo.getSelectedModelPathListSingle();
            List<String> selectedMotions = ListUtils.newSameItemList(
                    ResourceActivity.relativePathToWholePath(WholeResourceInfo.getCurrent().getSelectedMotion().getPath()),
                    selectedModelPathList.size());
            String selectedMusic =
                    ResourceActivity.relativePathToWholePath(WholeResourceInfo.getCurrent().getSelectedMusic().getPath());
            String selectedCamera =
                    ResourceActivity.relativePathToWholePath(WholeResourceInfo.getCurrent().getSelectedCamera().getPath());
            return new ResourceList(
                    selectedModelPathList, selectedMotions, selectedMusic, selectedCamera, false, null);
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Reads the default display's size after the landscape request, and the gesture handlers use
     * it.
     */
    private void updateScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
    }

    /**
     * Builds the fallback used after a crash: fixed model, motion, music and camera paths under
     * the storage root. Without storage it builds empty lists and empty strings. It always uses
     * single-model display.
     */
    private static ResourceList getDefaultResList() {
        ResourceList rt = new ResourceList();
        String sdPath = Options.getStorageRootPath();
        if (sdPath != null) {
            // CHECKSTYLE:OFF
            rt.modelList = Lists.newArrayList(sdPath + "/MikuMikuAR/Default_Resource/Model/1_5/REM-maple_Miku_V3_Ver1.00.pmx");
            rt.musicPath = sdPath + "/MikuMikuAR/Default_Resource/Motion/0_9/Electric_Angel.mp3";
            rt.motionList = Lists.newArrayList(sdPath + "/MikuMikuAR/Default_Resource/Motion/0_9/Electric_Angel.vmd");
            rt.cameraPath = sdPath + "/MikuMikuAR/Default_Resource/Motion/0_9/default_camera.vmd";
            // CHECKSTYLE:ON
        }
        else {
            rt.modelList = Lists.newArrayList();
            rt.motionList = Lists.newArrayList();
            rt.musicPath = "";
            rt.cameraPath = "";
        }
        // CHECKSTYLE:OFF
        rt.multiModelDisplay = false;
        // CHECKSTYLE:ON

        return rt;
    }

    /**
     * Two-digit field for the photo name: 5 gives "05" and 12 gives "12". Any value below 10, 0
     * included, takes the first branch, so 0 gives "00".
     */
    private static String numToL2Str(int num) {
        return num < 10 ? ("0" + num) : (num == 0 ? "00" : ("" + num));
    }

    /**
     * Name is year, then two-digit month and day, "_", then two-digit hour, minute and second, as
     * .jpg in the photos folder. Calendar months start at 0, hence the + 1. Example: hour 9,
     * minute 5, second 30 give "090530".
     */
    private static String currentTimeToPhotoFileWholePath(String sdPath) {
        Calendar ca = Calendar.getInstance();//得到一个Calendar的实例   
        int year = ca.get(Calendar.YEAR); //获取年份   
        int month = ca.get(Calendar.MONTH) + 1; //获取月份   
        int day = ca.get(Calendar.DATE); //获取日   
        int minute = ca.get(Calendar.MINUTE); //分   
        int hour = ca.get(Calendar.HOUR_OF_DAY); //小时   
        int second = ca.get(Calendar.SECOND); //秒   

        return sdPath + "/MikuMikuAR/photos/MikuMikuAR_"
                +       year + numToL2Str(month) + numToL2Str(day) + "_"
                +       numToL2Str(hour) + numToL2Str(minute) + numToL2Str(second)
                +       ".jpg";
    }

    /**
     * Creates the app folder and its photos subfolder when missing. A failed mkdirs is only
     * logged, and takePhoto still runs.
     */
    private static void makePhotoDir(String sdPath) {
        String dirPath = sdPath + "/MikuMikuAR";
        File workingPath = new File(dirPath);
        if (!workingPath.exists()) {
            if (!workingPath.mkdirs()) {
                Log.e(TAG, "cannot create directory." + dirPath);
            }
        }

        dirPath = dirPath + "/photos";
        File photosPath = new File(dirPath);
        if (!photosPath.exists()) {
            if (!photosPath.mkdirs()) {
                Log.e(TAG, "cannot create directory." + dirPath);
            }
        }
    }

    /**
     * A model is being moved on its own only when one is selected and Native reports a multi-model
     * scene.
     */
    private boolean isManualingSingleModel() {
        return iCurrentSelectingModel >= 0 && Native.isUsingMultiModel();
    }

    /**
     * A hide timer is scheduled only when the button is not already showing, so repeated gestures
     * during the 2000 ms do not stack timers. The timer thread posts the hide back to the UI
     * thread.
     */
    private void showUnlockModelButton() {
        if (btnUnlockModel != null && btnUnlockModel.getVisibility() != View.VISIBLE) {
            btnUnlockModel.setVisibility(View.VISIBLE);
            unlockButtonHideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (btnUnlockModel != null) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnUnlockModel.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }, UNLOCK_BUTTON_HIDE_DELAY_MILLI);
        }
    }
}
