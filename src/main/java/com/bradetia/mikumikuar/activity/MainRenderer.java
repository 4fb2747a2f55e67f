/*
 * Drives the native AR scene from GLSurfaceView's render callbacks. Surface creation copies
 * bundled assets to storage when needed and loads the resource list; surface changes start the
 * camera and size the view; each frame pushes the view matrix and renders. Other threads post
 * MainRendererTask objects through sendTask, and doTasks drains them at the start of every
 * callback, so resource swaps, model switching and native release all run on the render thread.
 * matVal is the shared manual view matrix, which the methods here read and write under its own
 * lock. After a release task, the released flag makes later callbacks skip native work.
 */
package com.bradetia.mikumikuar.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;

import com.google.common.collect.ImmutableList;
import com.bradetia.mikumikuar.ErrorDisplayer;
import com.bradetia.mikumikuar.Native;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.activity.components.LoadBarChange;
import com.bradetia.mikumikuar.activity.components.SensorValues;
import com.bradetia.mikumikuar.camera.CameraLogic;
import com.bradetia.mikumikuar.utils.AssetsCopy;
import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.MatrixUtils;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "MainRenderer";

	/**
	 * Manual view matrix, public so other classes can edit it; it starts as the landscape default
	 * and is reset from one of the two default tables below.
	 */
	public final float[] matVal = defaultMatVal.clone();

	private static final String mainFolderPath = "/MikuMikuAR";
	
	/**
	 * Cache for detectOpenGLES20: once gl2Detected is set, the stored gl2Enabled answer is
	 * returned without asking the device again.
	 */
	private static boolean gl2Detected = false;
	private static boolean gl2Enabled = false;

	// 一些初始化完成标志
	private static final String[] neededFiles = {
		mainFolderPath + "/marker.jpg",
	};
	
	/**
	 * Landscape default: the diagonal 1, -1, 1 flips the y axis, and the last four entries hold
	 * the offset (0, 1.75, 10) and 1.
	 */
	private static final float[] defaultMatVal = {
		1f, 0f, 0f, 0f,
		0f, -1f, 0f, 0f,
		0f, 0f, 1f, 0f,
		0f, 1.75f, 10f, 1f
	};

	/**
	 * Portrait default: the upper block swaps and negates the x and y axes, and the offset moves
	 * to (2.5, 0, 10).
	 */
	private static final float[] defaultMatValVertical = {
	    0f, -1f, 0f, 0f,
        -1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f,
        2.5f, 0f, 10f, 1f
	};

	private IntBuffer texNameBuf;
	
	private MainActivity parentActivity;
	
    private static final int TOTAL_SIZE_TO_SD = 17959575;

	/**
	 * Volatile reference to an immutable list, so the draw loop reads a whole list even while
	 * copyExtraGlMats swaps in a new one.
	 */
	private volatile ImmutableList<float[]> extraGlMats = ImmutableList.of();

    /**
     * Copy of the matrices given with the last resource set; the reset methods rebuild extraGlMats
     * from it, and it may be null.
     */
    private volatile float[] initialExtraGlMats;

	/**
	 * Lets other threads post work without locking; only doTasks removes entries.
	 */
	private Queue<MainRendererTask> taskQueue;

	private boolean released;
    private boolean notifyUIEnabled;
    /**
     * Number of upcoming doTasks calls that return without draining the queue.
     */
    private int delayTaskFrames;

    /**
     * Task codes matched against MainRendererTask.what in doTasks.
     */
    public static final int TASK_RELEASE = 0;
	public static final int TASK_SET_RESOURCE = 1;
    public static final int TASK_NEXT_MODEL = 2;
    public static final int TASK_PREV_MODEL = 3;

	private boolean useGLES20;
	/**
	 * Stays true until a landscape surface is seen, so each resize before that refits the matrix
	 * to the camera.
	 */
	private boolean firstResize;
	
	public MainRenderer(MainActivity mainActivity) {
		Log.i(TAG, "MainRenderer()");
		taskQueue = new ConcurrentLinkedQueue<MainRendererTask>();
        released = false;
        notifyUIEnabled = false;
        delayTaskFrames = 0;
        useGLES20 = false;
        firstResize  = true;
		parentActivity = mainActivity;
		useGLES20 = detectOpenGLES20(mainActivity);
	}

	/**
	 * Tasks run before the released check so a release task posted since the last frame takes
	 * effect on this frame.
	 */
	public void onDrawFrame(GL10 gl10) {
		doTasks(false);
		if (!released) {
			if(!Options.isCardOn()){
				// The lock keeps a reset from being seen half-copied while the matrix goes to
				// native code; in card mode this whole block is skipped.
				synchronized (matVal) {
					if (Options.isSensorOn()) {
						Native.setExternMat(MatrixUtils.combineSensorAndManualMat(SensorValues.getGLMat(), matVal));
					} else {
						Native.setExternMat(matVal);
					}
					// Extra matrices are sent by index, one per model, only when native code
					// reports multi-model display.
					if (Native.isUsingMultiModel()) {
						for (int i = 0; i < extraGlMats.size(); i++) {
							Native.setExtraGlMat(i, extraGlMats.get(i));
						}
					}
				}
			}
			// Scene update and render happen whatever the card setting.
			Native.updateScene(-1);
			Native.render();
		}
	}
	
	public synchronized void onSurfaceChanged(GL10 gl10, int width, int height) {
		Log.i(TAG, "onSurfaceChanged()");
		Options.setGlRendererString(gl10.glGetString(GL10.GL_RENDERER));
		Options.save();
		doTasks(false);
		if (!released) {
			synchronized (matVal) {
				// The current matrix is handed over before native init runs inside
				// refreshNativeByOption.
				Native.setExternMat(matVal);
			}
			refreshNativeByOption();
			// The camera must be capturing before resize, because its width-to-height scale is
			// passed to native code.
			CameraLogic.initCamera();
			CameraLogic.startCameraCapture(width, height);
			Native.resize(width, height, CameraLogic.getCamWHScale());
			if (firstResize) {
				int cameraFrameWidth = CameraLogic.getFrameWidth();
				int cameraFrameHeight = CameraLogic.getFrameHeight();
				// Example: a 640x480 camera on a 1920x1080 surface gives 1.333 against 1.778, so
				// the default matrix is scaled by 0.75.
				resetMatHorizontal(calcExtraZoomFactor(cameraFrameWidth, cameraFrameHeight, (float) width / (float) height));
			}
			if (width > height) {
				firstResize = false;
			}
			// Set through enableNotifyUI; the start page is hidden once and the flag is cleared.
			if(notifyUIEnabled){
				parentActivity.sendMsgHideStartPage();
				notifyUIEnabled = false;
			}
			Log.i(TAG, "onSurfaceChanged() end");
		}
	}

	/**
	 * Pushes the saved options into native code; initIfNeeded runs after the matrix-use and
	 * camera-display flags are set and before the remaining settings.
	 */
	private void refreshNativeByOption() {
		Native.setExternMatUse(!Options.isCardOn());
		Native.setNoCameraDisplay(!Options.isCameraShowOn());
		Native.initIfNeeded(useGLES20);
		Native.updateNativeByOptions();
		Native.enableBackImage(Options.getEnableBackImage());
		Native.setPhysicsFps(Options.getPhysicsFps());
		Native.setGravity(Options.getGravity());
		Native.setDisplayMode(Options.getDisplayMode());
		Native.setUseCameraFile(Options.isUseCameraFile(), false);
		Native.setVRMode(Options.isVrMode());
		Native.setVRShiftValue(Options.getVrShiftValue());
	}

	public synchronized void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		Log.i(TAG, "onSurfaceCreated()");
		String sdPath;
		doTasks(false);
		if (!released) {
			sdPath = Options.getStorageRootPath();
			// Assets are copied when the marker file is absent or on first run, then the three
			// folders get .nomedia markers.
			if (sdPath != null){
				// 判断资源是否存在，不存在就复制
				if (!isNeededFilesAllExist() || Options.firstRun())
				{	
					Log.i(TAG, "Copy Assets");
					parentActivity.sendMsgShowLoadText("解压资源到存储器,这次可能比较慢哦\n以后启动就快多了^_^");
					AssetsCopy.copyAssets(parentActivity, "SdData",
							sdPath + mainFolderPath + '/',
							new LoadBarChange(parentActivity),
							TOTAL_SIZE_TO_SD);
					createNoMedias(sdPath);
				}
			} else {
				// With no storage root an error is reported, but native init and resource loading
				// still go ahead.
				ErrorDisplayer.errorOccor(ErrorDisplayer.NO_SDCARD);
			}
			Native.initIfNeeded(useGLES20);
			Options.refreshNativeLightDir();
			
			// The resource list is loaded and handed to native code here, which also replaces the
			// extra matrices.
			ResourceList resList = MainActivity.loadResourceList();
			MainActivity.getLastCreated().refreshModelSelectorPictures();
			setNativeResource(resList.modelList, resList.motionList,
					resList.musicPath, resList.cameraPath, resList.multiModelDisplay,
					resList.extraGlMats);
			// Reserves one GL texture name in texNameBuf.
			texNameBuf = IntBuffer.allocate(1);
			gl10.glGenTextures(1, texNameBuf);
			Log.i(TAG, "onSurfaceCreated() end");
		}
	}

	/**
	 * Empty .nomedia files tell Android's media scanner to skip these folders; a failed create is
	 * only printed, not rethrown.
	 */
	private static void createNoMedias(String sdPath) {
		File file = new File(sdPath + mainFolderPath + "/Default_Resource/.nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		file = new File(sdPath + mainFolderPath + "/SysTexture/.nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		file = new File(sdPath + mainFolderPath + "/User/.nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		CameraLogic.releaseCamera();
		Native.pause();
		parentActivity.setPlayIcon(false);
	}

	/**
	 * The task runs at the start of the next callback whose doTasks call is not delayed.
	 */
	public void sendTask (MainRendererTask task) {
		taskQueue.offer(task);
	}

	public void enableNotifyUI (boolean val) {
		notifyUIEnabled = val;
	}

	/**
	 * The next val calls to doTasks return at once unless one passes noDelay; e.g. 3 skips three
	 * callbacks and the fourth drains the queue.
	 */
	public void enableDelayTask (int val) {
		delayTaskFrames = val;
	}
	
	/**
	 * Scales entries 0 to 13, the rotation block plus the x and y offset, leaving the depth offset
	 * at 14 and the final 1 alone. With 0.75 the landscape default gets diagonal 0.75, -0.75,
	 * 0.75, y offset 1.3125 and depth still 10.
	 */
	private static void scaleDefaultMat(float[] ma, float scale) { 
	    for (int i = 0; i < 12 + 2; i++) {
	        ma[i] *= scale;
	    }
	}
	
    /**
     * Divides the smaller aspect ratio by the larger, so for positive sizes the result is at most
     * 1.
     */
    private static float calcExtraZoomFactor(int cameraFrameWidth,
            int cameraFrameHeight, float surfaceWhScale) {
        float cameraWhScale = (float) cameraFrameWidth
                / (float) cameraFrameHeight;
        return cameraWhScale < surfaceWhScale ? cameraWhScale/surfaceWhScale
                : surfaceWhScale/cameraWhScale;
    }

    /**
     * Reuses the zoom factor native code currently holds.
     */
    public void resetMatHorizontal() {
        resetMatHorizontal(Native.getExtraZoom());
    }

	/**
	 * Restores the landscape default scaled by extraZoom, sets the model scale and rebuilds the
	 * extra matrices from the last resource set.
	 */
	public void resetMatHorizontal(float extraZoom) {
		synchronized (matVal) {
			for(int i = 0; i < 16; i++){
				matVal[i] = defaultMatVal[i];
			}
			scaleDefaultMat(matVal, extraZoom);
			Native.setModelScale(0.2);
			copyExtraGlMats(initialExtraGlMats);
		}
	}
	
	/**
	 * Only the rotation is moved toward the landscape default, under the matrix lock.
	 */
	public void resetMatRotHorizontal() {
		synchronized (matVal) {
			MatrixUtils.postRotateTo(matVal, defaultMatVal);
		}
	}

    /**
     * Same steps as the landscape reset, but from the portrait table and with model scale 0.3.
     */
    public void resetMatVertical() {
        synchronized (matVal) {
            for (int i = 0; i < 16; i++) {
                matVal[i] = defaultMatValVertical[i];
            }
            scaleDefaultMat(matVal, Native.getExtraZoom());
            Native.setModelScale(0.3); // TODO: Replace these magic numbers
            copyExtraGlMats(initialExtraGlMats);
        }
    }

	public ImmutableList<float[]> getExtraGlMats(){
		return extraGlMats;
	}
	
	/**
	 * 0x20000 packs major version 2 in the upper 16 bits and minor 0 in the lower, as
	 * reqGlEsVersion does. The warning dialog appears only on the first check, since the answer is
	 * cached.
	 */
	public static boolean detectOpenGLES20(Context ctx) {
		if (gl2Detected) {
			return gl2Enabled;
		}
        ActivityManager am = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        gl2Detected = true;
        gl2Enabled = info.reqGlEsVersion >= 0x20000;
        if (!gl2Enabled) {
            new AlertDialog.Builder(MainActivity.getLastCreated())
                    .setTitle("MikuMikuAR")
                    .setMessage(
                            "您的设备不支持OpenGL 2.0，部分功能可能无法正常使用")
                    .setPositiveButton("确定", null).show();
        }
        return gl2Enabled;
    }
	
	/**
	 * A positive delay counter is cleared by noDelay, otherwise decremented with an early return;
	 * then queued tasks run in order until the queue is empty.
	 */
	private void doTasks(boolean noDelay){
		if(delayTaskFrames > 0){
			if(noDelay){
				delayTaskFrames = 0;
			}
			if(delayTaskFrames > 0){
				delayTaskFrames--;
				return;
			}
		}
		MainRendererTask task;
		while((task = taskQueue.poll()) != null ){
			Log.i(TAG, "Task: " + task.what);
			switch(task.what){
			case TASK_RELEASE:
				Native.release();
				released = true;
				break;
			case TASK_SET_RESOURCE:
				// For this task obj must be a ResourceList; after the swap the activity's GL
				// loading message is updated with false.
				ResourceList resList = (ResourceList) task.obj;
				setNativeResource(resList.modelList, resList.motionList,
                        resList.musicPath, resList.cameraPath, resList.multiModelDisplay,
                        resList.extraGlMats);
				parentActivity.sendMsgShowLoadGl(false);
				break;
			case TASK_NEXT_MODEL:
				Native.nextModel();
				break;
			case TASK_PREV_MODEL:
				Native.prevModel();
				break;
			}
		}
	}
	
	/**
	 * The clone keeps a private copy for later resets, while the caller's array goes to native
	 * code.
	 */
	private void setNativeResource(List<String> modelList, List<String> motionList,
			String musicPath, String cameraPath, boolean multiModelDisplay, float[] extraGlMats) {
        if (extraGlMats != null) {
            initialExtraGlMats = extraGlMats.clone();
        } else {
            initialExtraGlMats = null;
        }
		synchronized (matVal) {
			copyExtraGlMats(extraGlMats);
		}
		Native.setResource(modelList, motionList, musicPath, cameraPath, multiModelDisplay, extraGlMats);
	}
	
	/**
	 * Splits a flat array into 16-float matrices; e.g. 40 floats give two matrices and the last 8
	 * are dropped. Null gives an empty list.
	 */
	private void copyExtraGlMats(float[] extraGlMats) {
		if (extraGlMats == null) {
            this.extraGlMats = ImmutableList.of();
			return;
		}
		int size = extraGlMats.length/16;
		List<float[]> extraGlMatList = new ArrayList<float[]>(size);
		for(int i = 0; i < size; i++){
			float[] tmp = new float[16];
			System.arraycopy(extraGlMats, i*16, tmp, 0, 16);
			extraGlMatList.add(tmp);
		}
		this.extraGlMats = ImmutableList.copyOf(extraGlMatList);
	}
	
	/**
	 * Camera first, then native code, then the camera processing thread.
	 */
	public synchronized void release() {
		Log.i(TAG, "release()");
		
		CameraLogic.releaseCamera();
		Native.release();
		CameraLogic.releaseProcThread();
	}

	/**
	 * Returns false at the first absent file and true when all exist.
	 */
	private boolean isNeededFilesAllExist() {
		File file;
		String sdPath = Options.getStorageRootPath(false);
		
		for (int i = 0; i < neededFiles.length; i++) {
			file = new File(sdPath + neededFiles[i]);
			if (!file.exists()) {
				return false;
			}
		}
		return true;
	}
}
