/*
 * Bridges the app to the native rendering library: a static initializer loads libMikuMikuAR when
 * the class is first used, and most public methods forward straight to a private native method.
 * updateNativeByOptions copies stored Options settings into native code, setResource clears and
 * reloads models, motions, music and camera data, and setNativeBackImage decodes a screen-sized
 * bitmap into bytes for the native background. The only Java-side state is usingMultiModel,
 * written at the end of setResource.
 */
package com.bradetia.mikumikuar;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.WindowManager;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.model.ResourceItem;
import com.bradetia.mikumikuar.model.WholeResourceInfo;
import com.bradetia.mikumikuar.utils.FileUtils;
import com.bradetia.mikumikuar.utils.ImageUtils;
import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.ResourceScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Native {
  private static final String TAG = "Java_Call_Native";
  /**
   * Volatile so a read on any thread sees the latest value written by setResource.
   */
  private static volatile boolean usingMultiModel = false;
  
  /**
   * setDisplayMode passes its int to native code without checking it against these values.
   */
  public static final int DISP_MODE_FILL_SCREEN = 1, DISP_MODE_IN_SCREEN = 2,
      DISP_MODE_RESCALE = 3;
  
  public static void initIfNeeded(boolean useGLES20) {
    Log.i(TAG, "nativeInit");
    // Passes the storage root from Options.getStorageRootPath(false) and the GLES 2.0 choice to
    // native initialization on every call.
    nativeInit(Options.getStorageRootPath(false), useGLES20);
    Log.i(TAG, "nativeInit end");
  }

  /**
   * Pushes physics, shadow, toon, Sph and background-color settings from Options to native code,
   * then applies the background image only when it is enabled and its URI is non-empty.
   */
  public static void updateNativeByOptions() {
    setPhysicalEnable(Options.isPhysicsEnabled());
    setShadowEnable(Options.isDrawShadowEnabled());
    setShadowOpaqueness(Options.getShadowOpaqneness());
    setToonEnable(Options.isToonEnabled());
    setSphEnable(Options.isSphEnabled());
    float[] backColor = Options.getBackColor();
    setBackColor(backColor[0], backColor[1], backColor[2]);

    if (Options.getEnableBackImage()) {
      String imgStr = Options.getBackImageUri();
      if (imgStr != null && !"".equals(imgStr)) {
        try {
          // Clearing and saving the URI before decoding means that if decoding or the native call
          // ends the process, the next start finds an empty URI and skips the image; it is
          // restored only after setNativeBackImage returns, and if an exception is caught the
          // stored URI stays empty.
          Options.setBackImageUri("");
          Options.save();//设置出错的标志
          // MainActivity.getLastCreated() supplies the Context used to read the screen size for
          // decoding.
          setNativeBackImage(MainActivity.getLastCreated(),
              Uri.parse(imgStr));
          Options.setBackImageUri(imgStr);
          Options.save();//设置完毕，现在不是出错标志
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 暂停的时候，调用nativePause
   */
  public static void pause() {
    Log.i(TAG, "nativePause");
    nativePause();
  }
  
  public static void render() {
    nativeRender();
  }

  /**
   * 把iModel传递进nativeUpdateScene
   * 
   * @param iModel
   */
  public static void updateScene(int iModel) {
    nativeUpdateScene(iModel);
  }

  public static void resize(int width, int height, float frm_wh_ratio) {
    Log.i(TAG, "nativeResize");
    nativeResize(width, height, frm_wh_ratio);
  }
  
  /**
   * 加载资源--model,motion,music,camera file
   */
  public static void setResource(List<String> modelPathList,
      List<String> motionPathList, String musicPath, String cameraPath,
      boolean isMultiModelDisplay, float[] modelGlMats) {
    // Models and motions are paired by position, so unequal sizes throw IllegalArgumentException
    // before any native state is cleared.
    Preconditions.checkArgument(modelPathList.size() == motionPathList.size());
    Log.i(TAG, "nativeSetResource");
    // The flag is raised before native loading and lowered only after the camera file loads, so if
    // loading ends the process the flag is still true.
    Options.putLoadResCrashFlag(true);
    nativeClearModels();
    // Built lazily, at most once per call, and only when some model needs a generated preview
    // path; being non-null afterwards is what triggers the save below.
    Multimap<String, ResourceItem> mapPathToResourceItem = null;
    {
      Iterator<String> iterMotionPath = motionPathList.iterator();
      int iModel = 0;
      for (String eModelPath : modelPathList) {
        float[] eGlMat = null;
        // Each model takes the 16-float matrix at offset iModel*16; e.g. model 2 copies indices 32
        // to 47, and when modelGlMats is null or too short that model gets a null matrix.
        if (modelGlMats != null && modelGlMats.length >= (iModel + 1) * 16) {
          eGlMat = Arrays.copyOfRange(modelGlMats, iModel * 16, (iModel + 1) * 16);
        }
        // next() cannot run past the end because the two lists were checked to be the same size.
        String eMotionPath = iterMotionPath.next();
        String previewPath = "";
        File fModelPath = new File(eModelPath);
        // A preview path is assigned only when auto-preview is on, the model file exists and no
        // preview is found; e.g. /x/a.pmx gets /x/a.pmx.mprev.png, recorded in every ResourceItem
        // mapped to that path, and otherwise previewPath stays empty.
        if (Options.isAutoGenerateModelPreview() && fModelPath.exists()) {
          String foundPreviewPath = ResourceScanner.findPreviewPath(fModelPath);
          if (foundPreviewPath == null) {
            previewPath = eModelPath + ".mprev.png";
            if (mapPathToResourceItem == null) {
              mapPathToResourceItem =
                  WholeResourceInfo.getCurrent().generatePathToResourceItemMap();
            }
            Collection<ResourceItem> resourceList = mapPathToResourceItem.get(eModelPath);
            for (ResourceItem ri : resourceList) {
              ri.setPreviewFilePath(previewPath);
            }
          }
        }
        nativeLoadModel(eModelPath, eMotionPath, eGlMat, previewPath);
        iModel++;
      }
    }
    // The delay is read before the music is loaded and handed to native code after it.
    float delta = loadMusicDelayFromFile(musicPath);
    nativeLoadMusic(musicPath);
    setMusicDelay(delta);

    nativeLoadCamera(cameraPath);

    Options.putLoadResCrashFlag(false);

    nativeSetMultiModelDisplay(isMultiModelDisplay);
    nativeOnBtnReset();

    // 只有预览路径被修改过时才需要保存
    if (mapPathToResourceItem != null) {
      try {
        WholeResourceInfo.getCurrent().save();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Set last, so isUsingMultiModel reports the new mode only once every loading step has run.
    usingMultiModel = isMultiModelDisplay;
  }

  public static boolean isUsingMultiModel() {
    return usingMultiModel;
  }

  /**
   * load the music delay from specified path.
   * 
   * @param musicPath
   * @return
   */
  private static float loadMusicDelayFromFile(String musicPath) {
    // Reads the offset from a file named musicPath plus ".delay"; e.g. song.mp3.delay holding 1.5
    // gives 1.5, while a missing file, a read failure or text Float.valueOf rejects all give 0.
    float delta = 0;
    String musicDelayPath = musicPath + ".delay";
    File musicDelayFile = new File(musicDelayPath);
    if (musicDelayFile.exists()) {
      try {
        delta = Float.valueOf(FileUtils.readFileContent(musicDelayPath));
      } catch (Exception e) {}
    }
    return delta;
  }

  public static void procFrame(int previewWidth, int previewHeight, byte[] frameData) {
    nativeProcFrame(previewWidth, previewHeight, frameData);
  }
  
  public static void release() {
    Log.i(TAG, "nativeRelease");
    nativeRelease();
  }

  public static int getVideoTexId() {
    return nativeGetVideoTexId();
  }
  
  public static boolean onBtnPlay() {
    return nativeOnBtnPlay();
  }
  
  public static void onBtnReset() {
    nativeOnBtnReset();
  }

  public static void setMusicDelay(float delta) {
    nativeSetMusicDelay(delta);
  }

  public static void setPhysicalEnable(boolean enable) {
    nativeSetPhysicalEnable(enable);
  }

  public static void setShadowEnable(boolean enable) {
    nativeSetShadowEnable(enable);
  }

  public static void setToonEnable(boolean enable) {
    nativeSetToonEnable(enable);
  }

  public static void setSphEnable(boolean enable) {
    nativeSetSphEnable(enable);
  }

  /**
   * Asks native code for its current physics setting rather than reading Options.
   */
  public static boolean getPhysicalEnable() {
    return nativeGetPhysicalEnable();
  }

  public static void nextModel() {
    nativeNextModel();
  }

  public static void prevModel() {
    nativePrevModel();
  }

  public static void takePhoto(String fileUri, int degrees) {
    nativeTakePhoto(fileUri, degrees);
  }

  public static void setExternMatUse(boolean enable) {
    nativeSetExternMatUse(enable);
  }

  public static void setExternMat(float[] mat) {
    nativeSetExternMat(mat);
  }

  public static void setExtraGlMat(int iModel, float[] mat) {
    nativeSetExtraGlMat(iModel, mat);
  }

  public static void setNoCameraDisplay(boolean enable) {
    nativeSetNoCameraDisplay(enable);
  }

  public static void scaleModel(double scale) {
    nativeScaleModel(scale);
  }

  public static void setModelScale(double zoom) {
    nativeSetModelScale(zoom);
  }

  public static double getModelScale() {
    return nativeGetModelScale();
  }

  public static float[] getCurrentModelCenter() {
    float[] model_loc = new float[3];
    // Native code fills the three-element array in place; each call returns a new array.
    nativeGetCurrentModelCenter(model_loc);
    return model_loc;
  }
  
  
  public static void seekTo(int msec) {
    nativeSeekTo(msec);
  }

  public static void setLightDir(float x, float y, float z) {
    nativeSetLightDir(x,y,z);
  }

  public static void setShadowOpaqueness(float op) {
    nativeSetShadowOpaqueness(op);
  }

  public static void setDiffuseLightColor(float r, float g, float b) {
    nativeSetDiffuseLightColor(r, g, b);
  }

  public static void setBackColor(float r, float g, float b) {
    nativeSetBackColor(r, g, b);
  }
  
  /**
   * 设置背景图
   * 
   * @param context
   * @param imgUri
   * @throws FileNotFoundException
   */
  public static void setNativeBackImage(Context context, Uri imgUri)
      throws FileNotFoundException {
    WindowManager wm =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int width = wm.getDefaultDisplay().getWidth();
    int height = wm.getDefaultDisplay().getHeight();

    Bitmap bmp;
    // 长边在前，按屏幕尺寸解码
    if (width >= height) {
      // Passing the longer screen side first makes the target independent of orientation; e.g. a
      // 1080x1920 portrait screen and a 1920x1080 landscape one both request 1920x1080.
      bmp = ImageUtils.safeDecodeStream(context, imgUri, width, height);
    } else {
      bmp = ImageUtils.safeDecodeStream(context, imgUri, height, width);
    }
    // getPixels yields one packed ARGB int per pixel, and intPixelsToRgba turns them into the byte
    // array that setBackImage passes on.
    int[] imgData = new int[bmp.getWidth() * bmp.getHeight()];
    bmp.getPixels(imgData, 0, bmp.getWidth(),
        0, 0, bmp.getWidth(), bmp.getHeight());
    byte[] byteData = ImageUtils.intPixelsToRgba(imgData);
    // The flip flag is true only for a portrait image (width below height) with auto-rotate on in
    // Options; square and landscape images are never flipped.
    Native.setBackImage(byteData, bmp.getWidth(), bmp.getHeight(), 
        bmp.getWidth() < bmp.getHeight() && Options.getAutoRotateBackImage());
  }
  
  
   public static void setBackImage(byte[] imgData, int width, int height,
      boolean flip_when_portrait) {
    // Reorders arguments to match the native signature, which takes the size before the pixel
    // data.
    nativeSetBackImage(width, height, imgData, flip_when_portrait);
  }
   public static void setVRMode(boolean enable) {
     nativeSetVRMode(enable);
   }

   public static void enableBackImage(boolean enable) {
     nativeEnableBackImage(enable);
   }

   public static void setPhysicsFps(int fps) {
     nativeSetPhysicsFps(fps);
   }

   public static void setGravity(float y) {
     nativeSetGravity(y);
   }

   public static float getExtraZoom() {
     return nativeGetExtraZoom();
   }

  public static void setDisplayMode(int mode) {
    nativeSetDisplayMode(mode);
  }

  public static void setUseCameraFile(boolean enable, boolean showFileError) {
    // The second flag is forwarded as the native alertError argument.
    nativeSetUseCameraFile(enable, showFileError);
  }
  
  public static void flashModel(int iModel, int ms) {
    nativeFlashModel(iModel, ms);
  }

  public static void enterPoseMode() {
    nativeEnterPoseMode();
  }

  public static void exitPoseMode() {
    nativeExitPoseMode();
  }

  public static void setPose(String filePath, int iModel) {
    nativeSetPose(filePath, iModel);
  }

  public static void setVRShiftValue(float vrShiftVal) {
    nativeSetVRShiftValue(vrShiftVal);
  }

  private static native void nativeTakePhoto(String fileUri, int degrees);

  private static native void nativeInit(String rootPath, boolean useGLES20);

  private static native void nativePause();

  private static native void nativeUpdateScene(int nModel);

  private static native void nativeRelease();
  
  private static native void nativeNextModel();

  private static native void nativePrevModel();

  private static native void nativeRender();

  private static native void nativeResize(int width, int height, float ratio);
  
  private static native void nativeSetMultiModelDisplay(boolean multiMode);
  
  private static native void nativeSetPhysicsFps(int fps);

  
  private static native void nativeClearModels();
  
  private static native void nativeLoadModel(String pmdPath,
      String vmdPath, float[] modelMat, String previewFilePath);

  private static native void nativeLoadMusic(String musicPath);

  private static native float nativeGetExtraZoom();
  
  
  private static native void nativeLoadCamera(String cameraPath);

  private static native void nativeProcFrame(int previewWidth,
      int previewHeight, byte[] frameData);

  private static native int nativeGetVideoTexId();

  private static native void nativeSeekTo(int msec);
  
  private static native void nativeSetExtraGlMat(int iModel, float[] val);
  
  
  //Native 层,光源设置
  private static native void nativeSetLightDir(float x, float y, float z);
  
  private static native void nativeSetShadowOpaqueness(float opaqueness);
  
  private static native void nativeSetDiffuseLightColor(float r, float g, float b);
  
  private static native void nativeSetBackColor(float r, float g, float b);
  
  private static native void nativeSetBackImage(int imgWidth, int imgHeight, byte[] imgData,
      boolean flip_when_portrait);
  
  private static native void nativeSetVRMode(boolean enableVr);
  
  private static native void nativeEnableBackImage(boolean enableBackImage);
  
  private static native void nativeSetGravity(float g);
  
  private static native boolean nativeOnBtnPlay();
  
  private static native void nativeOnBtnReset();
  
  private static native void nativeSetMusicDelay(float input);
  
  private static native void nativeSetPhysicalEnable(boolean enable);
  
  private static native void nativeSetShadowEnable(boolean enable);
  
  private static native void nativeSetToonEnable(boolean enable);
  
  private static native void nativeSetSphEnable(boolean enable);
  
  private static native boolean nativeGetPhysicalEnable();
  
  private static native void nativeSetExternMatUse(boolean useExtern);
  
  private static native void nativeSetExternMat(float mat[]);
  
  //表示没有照相机下也工作
  private static native void nativeSetNoCameraDisplay(boolean enable);
  
  private static native void nativeScaleModel(double scale);
  
  private static native void nativeSetModelScale(double scale);
  
  private static native double nativeGetModelScale();
  
  private static native void nativeGetCurrentModelCenter(float[] loc);
  
  private static native void nativeSetDisplayMode(int mode); 
  
  
  private static native void nativeSetUseCameraFile(boolean enable, boolean alertError);
  
  private static native void nativeFlashModel(int iModel, int milli);
  
  private static native void nativeEnterPoseMode();
  
  private static native void nativeExitPoseMode();
  
  private static native void nativeSetPose(String vmdFilePath, int iModel);
  
  private static native void nativeSetVRShiftValue(float val);
  
  // load the native lib
  static {
    // Runs once when the class is initialized, so the first call to any Native method loads the
    // library; if it cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and class
    // initialization fails.
    Log.i(TAG, "Try to load libMikuMikuAR.so");
    System.loadLibrary("MikuMikuAR");
    Log.i(TAG, "libMikuMikuAR.so loaded");
  }
}
