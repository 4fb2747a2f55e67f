/*
 * Keeps one shared Android camera and routes its preview frames to a background processing thread,
 * which hands each frame, with the chosen frame size, to Native.procFrame. initCamera opens the
 * camera and setSurfaceHolder supplies the display surface. startCameraCapture then picks a
 * preview size, configures the parameters, attaches the surface and starts the preview; if no
 * surface exists yet, the request is saved and replayed once setSurfaceHolder receives a non-null
 * holder. Every public entry point except the two frame-size getters synchronizes on camLock.
 * Frames normally cycle through a reusable callback buffer; if allocating it runs out of memory, a
 * plain per-frame callback feeding a buffer-less thread is used instead.
 */
package com.bradetia.mikumikuar.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;

import com.bradetia.mikumikuar.Native;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.utils.Log;

import java.io.IOException;
import java.util.List;

public class CameraLogic{
	private static final String TAG = "CameraLogic";
	/**
	 * Preview size chosen by startCameraCapture and read by both processing threads; both values
	 * stay zero until a size is chosen.
	 */
	private static int mFrameWidth;
	private static int mFrameHeight;
	/**
	 * Requested size stored while waiting for a surface, so setSurfaceHolder can replay the start
	 * with it.
	 */
	private static int savedWidthWanted;
	private static int savedHeightWanted;
	private static Camera mCamera=null;
	private static final Object camLock = new Object();
	private static ProcThread procThread = null;
	private static ProcThreadWithoutBuffer procThreadWithoutBuffer = null;
	/**
	 * While true, both preview callbacks skip processing; the buffered one just hands the frame's
	 * array straight back to the camera.
	 */
	private static boolean lockCamera = false;
	/**
	 * Width divided by height of the chosen preview size, e.g. 1280x720 gives about 1.778.
	 */
	private static float camWHScale = 1;
	private static SurfaceHolder previewHolder=null;
	/**
	 * Set when startCameraCapture ran without a surface, and cleared once a capture actually
	 * proceeds.
	 */
	private static boolean waitingSurfaceHolderToStart = false;

	/**
	 * Releases any open camera first, then opens the default camera; if that yields null on API 9
	 * or later, the first front-facing camera is opened instead. Any failure leaves mCamera null,
	 * so a later startCameraCapture does nothing.
	 */
	public static void initCamera(){
		synchronized(camLock){
			Log.i(TAG,"initCamera");
			try{
				if(mCamera != null){
					try{
						releaseCamera();
					}catch(Exception e){
						Log.e(TAG,"Release camera before init failed!");
						e.printStackTrace();
						mCamera = null;
					}
				}
				mCamera=Camera.open();
				if(mCamera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
					for(int i=0;i<Camera.getNumberOfCameras();i++){
						CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(i, info);
						if(info.facing == CameraInfo.CAMERA_FACING_FRONT){
							mCamera = Camera.open(i);
							Log.i(TAG,"front camera opened");
							break;
						}
					}
				}
				if(mCamera == null){
					return;
				}
				// No callback buffer is queued here, so no frames arrive until startCameraCapture
				// adds one and installs its own callback.
				mCamera.setPreviewCallbackWithBuffer(new CamPreviewCallBackWithBuffer());
			}catch (Exception e){
				Log.e("mmc_java", "init camera error");
				e.printStackTrace();
				mCamera = null;
			}
			Log.i(TAG,"initCamera end");
		}
	}

	/**
	 * Clears the callback and stops the preview before releasing; an exception is logged and
	 * swallowed, and mCamera is then left as it was.
	 */
	public static void releaseCamera(){
		synchronized(camLock){
			Log.i(TAG,"releaseCamera");
			try{
				if(mCamera!=null){
					Log.i(TAG,"releaseCamera mCamera!=null");
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					mCamera.release();
					mCamera=null;
				}
			}catch(Exception e){
				Log.e(TAG,"releaseCamera failed");
				e.printStackTrace();
			}
			Log.i(TAG,"releaseCamera end");
		}
	}
	public static void startCameraCapture(int widthWanted, int heightWanted)
	{
		synchronized(camLock){
			Log.i(TAG,"check previewHolder");
			// With no surface, only remember the request; setSurfaceHolder calls this method again
			// once a holder arrives.
			if(previewHolder==null){
				waitingSurfaceHolderToStart = true;
				savedHeightWanted = heightWanted;
				savedWidthWanted = widthWanted;
				return;
			}
			waitingSurfaceHolderToStart = false;
			Log.i(TAG,"startCameraCapture");
			if(mCamera!=null)
			{
				Parameters params=mCamera.getParameters();
				List<Camera.Size> sizes = params.getSupportedPreviewSizes();
				Size choosedSize = chooseCameraSize(sizes, widthWanted, heightWanted);
				mFrameWidth = choosedSize.width;
				mFrameHeight = choosedSize.height;
				params.setPreviewSize(mFrameWidth, mFrameHeight);
				Log.i(TAG, "Camera preview size set: width = " + mFrameWidth + ", height = " + mFrameHeight);
				// Kept so that, if setParameters rejects the new settings, a retry can apply just
				// the preview size with the original focus mode.
				String focusModeBackup = params.getFocusMode();
				if(params.getSupportedFocusModes()!=null
						&&params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
					Log.i(TAG,"Support FOCUS_MODE_CONTINUOUS_VIDEO");
					params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}else{
					Log.i(TAG,"not support FOCUS_MODE_CONTINUOUS_VIDEO");
				}
				List<Integer> formatsIntegers = params.getSupportedPreviewFormats();
				// NV21 is requested when supported; otherwise a warning toast is shown and the
				// camera's current format is kept.
				if(formatsIntegers.contains(ImageFormat.NV21)){
					params.setPreviewFormat(ImageFormat.NV21);
				}else {
					MainActivity.sendMsgShowToast("您的相机图像格式与本应用不兼容，图像可能显示异常");
				}
				try{
					mCamera.setParameters(params);
				}catch(Exception e){
					Log.e(TAG,"setParameters failed");
					params = mCamera.getParameters();
					params.setPreviewSize(mFrameWidth, mFrameHeight);
					params.setFocusMode(focusModeBackup);
					mCamera.setParameters(params);
				}
				try {
					Log.i(TAG,"try setPreviewDisplay");
					if(previewHolder==null){
						Log.e(TAG,"debug camera previewHolder==null");
					}else{
						Log.i(TAG,"debug camera previewHolder has a value");
					}
					Log.i(TAG,"debug camera setPreviewDisplay");
					mCamera.setPreviewDisplay(previewHolder);
					Log.i(TAG, "setPreviewDisplay end");
				} catch (IOException e) {
					Log.e(TAG,"mCamera.setPreviewDisplay fails: "+e);
				}
				camWHScale = (float)mFrameWidth/(float)mFrameHeight;
				// One frame's byte count, e.g. 640x480 in NV21 (12 bits per pixel) is 640*480*12/8
				// = 460800 bytes.
				int bufSize = mFrameWidth * mFrameHeight
						* ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
				if(procThread != null){
					// An existing thread is reused only if its buffer can hold a frame; a smaller
					// one is stopped and joined for at most 3 seconds.
					if(procThread.getBufSize() < bufSize){
						//buf size changes, we need a new ProcThread
						procThread.sendStopSignal();
						try {
							procThread.join(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						procThread = null;
					}
				}
				// The buffer-less thread is always dropped, because the buffered path is tried
				// again below.
				if(procThreadWithoutBuffer != null){
					procThreadWithoutBuffer.sendStopSignal();
					procThreadWithoutBuffer = null;
				}
				// Both callback kinds are cleared before a new one is attached, so only one path
				// receives frames.
				mCamera.setPreviewCallback(null);
				mCamera.setPreviewCallbackWithBuffer(null);
				try{
					if(procThread==null){
						procThread = new ProcThread(bufSize);
						// A single capturing buffer is queued; each frame, the callback queues the
						// array returned by captureFrame.
						mCamera.addCallbackBuffer(procThread.getCapturingBuf());
						mCamera.setPreviewCallbackWithBuffer(new CamPreviewCallBackWithBuffer());
						procThread.start();
					}else{
						//there is an existing proc thread!
						mCamera.addCallbackBuffer(procThread.getCapturingBuf());
						mCamera.setPreviewCallbackWithBuffer(new CamPreviewCallBackWithBuffer());
					}
				}catch(OutOfMemoryError e){
					System.gc();
					MainActivity.sendMsgShowToast("运行内存有点不够诶，可能会有些卡T_T");
					procThreadWithoutBuffer = new ProcThreadWithoutBuffer(bufSize);
					mCamera.setPreviewCallback(new CamPreviewCallBackWithoutBuffer());
					procThreadWithoutBuffer.start();
				}
				try{
					Log.i(TAG,"try startPreview");
					mCamera.startPreview();
					Log.i(TAG,"startPreview end");
				}catch(Exception e){
					Log.e(TAG,"startPreview failed");
					MainActivity.sendMsgShowToast("打开相机失败");
				}
			}
			Log.i(TAG,"startCameraCapture end");
		}
	}


	/**
	 * Fallback thread used when the buffered one cannot be allocated; it forwards each frame with
	 * the current frame size to native code.
	 */
	static class ProcThreadWithoutBuffer extends CamProcThreadWithoutBuffer{
		public ProcThreadWithoutBuffer(int bufSize){
			super();
		}
		@Override
		public void procFrame(byte[] data){
			Log.i("mmc_java","procFrame in ProcThread");
			Log.i("FrameLostTest","procFrame");
			Native.procFrame(mFrameWidth,mFrameHeight,data);
		}
	}
	/**
	 * Buffered processing thread sized to one frame; it forwards frames to native code in the same
	 * way.
	 */
	static class ProcThread extends CamProcThreadWithBuffer{
		public ProcThread(int bufSize){
			super(bufSize);
		}
		@Override
		public void procFrame(byte[] data){
			Log.i("mmc_java","procFrame in ProcThread");
			Log.i("FrameLostTest","procFrame");
			Native.procFrame(mFrameWidth,mFrameHeight,data);
		}
	}
	/**
	 * Stops and joins each processing thread without a time limit, then clears the references, so
	 * the next startCameraCapture builds fresh threads.
	 */
	public static void releaseProcThread(){
		synchronized (camLock){
			if(procThread!=null){
				procThread.sendStopSignal();
				try {
					procThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				procThread = null;
			}
			if(procThreadWithoutBuffer != null){
				procThreadWithoutBuffer.sendStopSignal();
				try {
					procThreadWithoutBuffer.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				procThreadWithoutBuffer = null;
			}
			Log.i(TAG,"release() end");
		}
	}
	private CameraLogic(){

	}
	public static void setCameraLock(boolean val){
		synchronized(camLock){
			lockCamera = val;
		}
	}
	static class CamPreviewCallBackWithoutBuffer implements PreviewCallback{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if(!lockCamera){
				procThreadWithoutBuffer.captureFrame(data);
			}
		}
	}

	/**
	 * Every delivered array must go back to the camera or frames stop arriving: when locked, the
	 * same array is re-queued; otherwise, whatever captureFrame returns is queued.
	 */
	static class CamPreviewCallBackWithBuffer implements PreviewCallback{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Log.i("FrameLostTest","onPreviewFrame");
			Log.i("mmc_java","onPreviewFrame");
			if(lockCamera){
				camera.addCallbackBuffer(data);
			}else{
				camera.addCallbackBuffer(procThread.captureFrame(data));
			}
		}
	}
	/**
	 * The nested startCameraCapture call re-enters camLock from the same thread, which Java
	 * monitors allow.
	 */
	public static void setSurfaceHolder(SurfaceHolder aSurfaceHolder){
		synchronized(camLock){
			previewHolder=aSurfaceHolder;
			if(previewHolder!=null&&waitingSurfaceHolderToStart){
				startCameraCapture(savedWidthWanted,savedHeightWanted);
			}
		}
	}
	public static float getCamWHScale(){
		synchronized(camLock){
			return camWHScale;
		}
	}
	public static int getFrameWidth(){
		return mFrameWidth;
	}
	public static int getFrameHeight(){
		return mFrameHeight;
	}
	/**
	 * Among sizes whose height/width ratio is within 0.01 of the request and whose sides are both
	 * under 4096, picks the smallest sum of side differences; if none qualify, the closest size
	 * overall is used. For a 1280x720 request, 1920x1080 (diff 1000, same ratio) beats 1280x960
	 * (diff 240, ratio 0.75 versus 0.5625). An empty list returns null.
	 */
	private static Camera.Size chooseCameraSize(List<Camera.Size> sizes, int frameWidth, int frameHeight) {
		Size minDiffSize = null;
		Size minDiffSameScaleSize = null;
		float frameHWScale = (float)frameHeight / (float)frameWidth;
		int minDiff = Integer.MAX_VALUE;
		int minDiffSameScale = Integer.MAX_VALUE;
		for(Size aSize:sizes){
			int diff = Math.abs(aSize.height-frameHeight) + Math.abs(aSize.width-frameWidth);
			if(diff < minDiff){
				minDiff = diff;
				minDiffSize = aSize;
			}
			if(Math.abs((float)aSize.height/(float)aSize.width - frameHWScale)<0.01){
				if(diff < minDiffSameScale && aSize.width<4096 && aSize.height<4096){
					minDiffSameScale = diff;
					minDiffSameScaleSize = aSize;
				}
			}
		}
		if(minDiffSameScaleSize==null){
			minDiffSameScaleSize = minDiffSize;
		}
		return minDiffSameScaleSize;
	}
}
