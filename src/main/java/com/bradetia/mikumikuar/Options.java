/*
 * Holds the app's settings as static fields, persisted in the "option" SharedPreferences file,
 * with a crash flag kept in a separate "crash" file. init must run first, because every method
 * that reads or writes preferences or package info goes through the stored activity. load fills
 * the fields from stored values, using defaults where a key is absent, detects a first run from
 * the version name, and then writes the version back. save writes the fields back in one commit.
 * Many setters also push the new value to Native at once, but a change lasts across runs only
 * after save.
 */
package com.bradetia.mikumikuar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.utils.Log;

import java.io.File;

public class Options {
    private Options() {}
    private static final String TAG = "ResourceCenterOptions";
    /**
     * Set by init and used by load, save, putLoadResCrashFlag, saveCustomStoratePath and the
     * version lookup. If any of these is called before init, it throws NullPointerException.
     */
    private static volatile MainActivity parentActivity;
    /**
     * A snapshot taken during load from the "crash" file. Later calls to putLoadResCrashFlag write
     * the file but do not change this field.
     */
    private static volatile boolean crashedLastLoad = false; // 停留在读取资源的状态，说明上次崩溃了
    private static volatile boolean physicsEnabled = true;
    private static volatile boolean drawShadowEnabled = true;
    private static volatile boolean toonEnabled = true;
    private static volatile boolean sphEnabled = true;
    private static volatile String versionName = "";
    /**
     * Computed once per load and kept for the life of the process, even though load immediately
     * stores the new version name.
     */
    private static volatile boolean isFirstRun = false;
    private static volatile boolean showLoadModelTip = true;

    /**
     * Neither load nor save touches this array. The array object itself is the lock for its
     * getter, its setter and refreshNativeDiffuseLightColor, so its elements are overwritten in
     * place and the reference is never replaced.
     */
    private static volatile float[] lightDiffuseColor = new float[]{1.0f, 1.0f, 1.0f};
    /**
     * Also used as a lock by getBackColor and setBackColor, so its elements are changed in place.
     * load writes these elements without taking the lock.
     */
    private static volatile float[] backColor = new float[]{1.0f, 1.0f, 1.0f};
    /**
     * Not persisted. It multiplies each diffuse colour component before the colour is sent to
     * Native.
     */
    private static volatile float lightFactor = 1.0f;

    /**
     * Angles in degrees, with a default of 45 when nothing is stored. refreshNativeLightDir turns
     * them into a direction vector.
     */
    private static volatile float lightLatitude;
    private static volatile float lightLongitude;
    private static volatile float shadowOpaqueness;

    private static volatile boolean enableBackImage = false;

    private static volatile boolean autoRotateBackImage = true;     // 背景图随摄像机朝向转动
    private static volatile boolean cardOn = true;
    private static volatile boolean sensorOn = true;
    private static volatile boolean magneticOn = true;
    private static volatile boolean cameraShowOn = true;

    private static volatile int displayMode = Native.DISP_MODE_FILL_SCREEN;

    private static volatile int physicsFps = 30;

    private static volatile boolean multiSampleEnabled = false;

    private static volatile boolean rulesAgreed = false;
    private static volatile boolean seeHelpAsked = false;
    private static volatile float gravity = -19.6f;

    /**
     * Has no initializer, so it is false until load applies the stored value or the default of
     * true.
     */
    private static volatile boolean showDescriptionTexts;
    /**
     * Stays null until something sets it. save skips the key while the field is null, so any value
     * stored earlier stays in the file.
     */
    private static volatile String glRendererString;

    private static volatile boolean autoGenerateModelPreview = true;
    /**
     * Only load reads this into the field. save never writes it, and saveCustomStoratePath stores
     * the preference without changing the field, so getStorageRootPath sees a new path only after
     * the next load.
     */
    private static volatile String customStoratePath = "";

    private static volatile boolean showPlayProgressBar = true;
    private static volatile String backImageUri = "";

    private static volatile boolean useCameraFile = false;

    // 虚拟现实相关设置
    private static volatile boolean vrMode = false;     // 虚拟现实模式
    /**
     * Defaults to 0.5 once load runs.
     */
    private static volatile float vrShiftValue;        // 虚拟现实模式下左右目的位移

    /**
     * Must be called before any method that reaches SharedPreferences or PackageManager.
     */
    public static void init(MainActivity aParentActivity) {
        synchronized (Options.class) {
            parentActivity = aParentActivity;
        }
    }

    /**
     * Reads each key with its default, but only assigns the fields and pushes nothing to Native.
     * The version name is refreshed before rulesAgreed because rulesAgreed depends on isFirstRun.
     * lightDiffuseColor and lightFactor are not loaded.
     */
    public static void load() {
        Log.i(TAG, "load");
        SharedPreferences sp = parentActivity.getSharedPreferences("option", Activity.MODE_PRIVATE);
        // Physics is stored as an int, 1 or 0, unlike the other flags. save writes it the same
        // way.
        int optionPhysics = sp.getInt("enablePhysics", 1);      // 没有则强制为true，第一次运行的缺省值
        physicsEnabled = (optionPhysics != 0);
        String lastVersionName = sp.getString("lastVersionName", "");
        drawShadowEnabled = sp.getBoolean("enableDrawShadow", true);
        toonEnabled = sp.getBoolean("enableToon", true);
        sphEnabled = sp.getBoolean("enableSph", true);
        cameraShowOn = sp.getBoolean("cameraShow", true);
        // The stored default is false, while the field's own initializer is true. After load, the
        // value from the file or false wins.
        showPlayProgressBar = sp.getBoolean("showPlayBar", false);

        cardOn = sp.getBoolean("useCard", false);
        sensorOn = sp.getBoolean("useSensor", false);
        magneticOn = sp.getBoolean("useMagnetic", false);

        showLoadModelTip = sp.getBoolean("showLoadModelTip", true);
        // 更新版本号和首次运行标志
        versionName = refreshVersionName();
        // For example, a fresh install has no stored name, so "" is compared with the installed
        // version name and the result is a first run. After an update, the old stored name differs
        // from the new one, which also counts as a first run.
        isFirstRun = !versionName.equals(lastVersionName);      // 当前版本号和上次保存的版本号不一样，说明第一次运行

        // rulesAgree仅在非首次运行时确认
        rulesAgreed = !isFirstRun && sp.getBoolean("rulesAgreed", false);
        lightLongitude = sp.getFloat("lightLongitude", 45);
        lightLatitude = sp.getFloat("lightLatitude", 45);
        shadowOpaqueness = sp.getFloat("shadowOpaqueness", .5f);
        backColor[0] = sp.getFloat("backColor[0]", 1);
        backColor[1] = sp.getFloat("backColor[1]", 1);
        backColor[2] = sp.getFloat("backColor[2]", 1);
        enableBackImage = sp.getBoolean("enableBackImage", false);
        autoRotateBackImage = sp.getBoolean("autoRotateBackImage", true);
        physicsFps = sp.getInt("physicsFps", 30);
        displayMode = sp.getInt("displayMode", Native.DISP_MODE_FILL_SCREEN);
        multiSampleEnabled = sp.getBoolean("multiSampleEnabled", false);
        seeHelpAsked = sp.getBoolean("seeHelpAsked", false);
        showDescriptionTexts = sp.getBoolean("showDescriptionTexts", true);
        glRendererString = sp.getString("glRendererString", null);
        gravity = sp.getFloat("gravity", -19.6f);
        autoGenerateModelPreview = sp.getBoolean("autoGenerateModelPreview", true);
        customStoratePath = sp.getString("customStoratePath", "");
        backImageUri = sp.getString("backImageUri", "");
        useCameraFile = sp.getBoolean("useCameraFile", false);
        vrMode = sp.getBoolean("vrMode", false);
        vrShiftValue = sp.getFloat("vrShiftValue", .5f);

        // 检查是否崩溃
        SharedPreferences spCrash = parentActivity.getSharedPreferences("crash", Activity.MODE_PRIVATE);
        // Read from a separate file, so save and the "option" file never affect it.
        crashedLastLoad = spCrash.getBoolean("loadRes", false);

        // Written at once, so only the first load after a version change reports a first run. A
        // later process with the same version sees equal names.
        saveVersionName();
    }

    /**
     * Writes every persisted field except customStoratePath in a single commit, which is
     * synchronous. lightDiffuseColor and lightFactor are not written.
     */
    public static void save() {
        Log.i(TAG, "save");
        SharedPreferences sp = parentActivity.getSharedPreferences("option", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("enablePhysics", physicsEnabled ? 1 : 0);
        editor.putBoolean("enableDrawShadow", drawShadowEnabled);
        editor.putBoolean("enableToon", toonEnabled);
        editor.putBoolean("enableSph", sphEnabled);
        editor.putString("lastVersionName", versionName);
        editor.putBoolean("cameraShow", cameraShowOn);
        editor.putBoolean("showPlayBar", showPlayProgressBar);

        editor.putBoolean("useCard", cardOn);
        editor.putBoolean("useSensor", sensorOn);
        editor.putBoolean("useMagnetic", magneticOn);

        editor.putBoolean("showLoadModelTip", showLoadModelTip);


        editor.putFloat("lightLongitude", lightLongitude);
        editor.putFloat("lightLatitude", lightLatitude);
        editor.putFloat("shadowOpaqueness", shadowOpaqueness);
        editor.putFloat("backColor[0]", backColor[0]);
        editor.putFloat("backColor[1]", backColor[1]);
        editor.putFloat("backColor[2]", backColor[2]);
        editor.putBoolean("enableBackImage", enableBackImage);
        editor.putBoolean("autoRotateBackImage", autoRotateBackImage);
        editor.putInt("physicsFps", physicsFps);
        editor.putInt("displayMode", displayMode);
        editor.putBoolean("multiSampleEnabled", multiSampleEnabled);
        editor.putBoolean("rulesAgreed", rulesAgreed);
        editor.putBoolean("seeHelpAsked", seeHelpAsked);
        editor.putBoolean("showDescriptionTexts", showDescriptionTexts);
        editor.putFloat("gravity", gravity);
        editor.putBoolean("autoGenerateModelPreview", autoGenerateModelPreview);
        editor.putBoolean("useCameraFile", useCameraFile);
        editor.putBoolean("vrMode", vrMode);
        editor.putFloat("vrShiftValue", vrShiftValue);

        // Skipping a null value leaves the key as it was, rather than writing null over it.
        if (glRendererString != null)
            editor.putString("glRendererString", glRendererString);
        if (backImageUri != null)
            editor.putString("backImageUri", backImageUri);

        editor.commit();
    }

    /**
     * Commits immediately to the "crash" file. The value becomes crashedLastLoad only at the next
     * load.
     */
    public static void putLoadResCrashFlag(boolean val) {
        SharedPreferences spCrash = parentActivity.getSharedPreferences("crash", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = spCrash.edit();
        editor.putBoolean("loadRes", val);
        editor.commit();
    }

    public static boolean isPhysicsEnabled() {
        return physicsEnabled;
    }

    public static boolean isDrawShadowEnabled() {
        return drawShadowEnabled;
    }

    public static boolean isToonEnabled() {
        return toonEnabled;
    }

    public static boolean isSphEnabled() {
        return sphEnabled;
    }

    public static boolean shouldShowLoadModelTip() {
        return showLoadModelTip;
    }

    /**
     * Pushes the change to Native as well. It is persisted only when save runs.
     */
    public static void setPhysicsEnabled(boolean value) {
        physicsEnabled = value;
        Native.setPhysicalEnable(value);
    }

    public static void setDrawShadowEnabled(boolean value) {
        drawShadowEnabled = value;
    }

    public static void setToonEnabled(boolean value) {
        toonEnabled = value;
    }

    public static void setSphEnabled(boolean value) {
        sphEnabled = value;
    }

    /**
     * The only simple flag setter that persists at once, and it does so by writing every field
     * through save.
     */
    public static void setShowLoadModelTip(boolean value) {
        showLoadModelTip = value;
        save();
    }


    // 应用当前的版本号与上次运行时不一样自动认为首次运行
    public static boolean firstRun() {
        return isFirstRun;
    }

    public static boolean isRulesAgreed() {
        return rulesAgreed;
    }

    public static void setRulesAgreed(boolean rulesAgreed) {
        Options.rulesAgreed = rulesAgreed;
    }

    // 判断上次启动后是否是正常退出，不是的话认为是读取资源的时候崩溃了
    public static boolean crashedLastLoadRes() {
        return crashedLastLoad;
    }

    public static void setCardOn(boolean value) {
        cardOn = value;
    }

    public static boolean isCardOn() {
        return cardOn;
    }

    public static void setSensorOn(boolean value) {
        sensorOn = value;
    }

    public static boolean isSensorOn() {
        return sensorOn;
    }

    public static void setMagneticOn(boolean value) {
        magneticOn = value;
    }

    public static boolean isMagneticOn() {
        return magneticOn;
    }

    public static void setCameraShowOn(boolean value) {
        cameraShowOn = value;
    }

    public static boolean isCameraShowOn() {
        return cameraShowOn;
    }

    public static boolean shouldShowPlayBar() {
        return showPlayProgressBar;
    }

    public static void setShowPlayBar(boolean val) {
        showPlayProgressBar = val;
    }

    /**
     * Returns "" if the package lookup throws, and load then compares that against the stored
     * name.
     */
    private static String refreshVersionName() {
        String versionName = "";
        try {
            PackageManager manager = parentActivity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(parentActivity.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Rewrites only lastVersionName, leaving the other keys in the file untouched.
     */
    private static void saveVersionName() {
        SharedPreferences sp = parentActivity.getSharedPreferences("option", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lastVersionName", versionName);
        editor.commit();
    }

    public static String getVersionName() {
        return versionName;
    }

    public static float getLightLongitude() {
        return lightLongitude;
    }

    public static float getLightLatitude() {
        return lightLatitude;
    }

    /**
     * Both angles feed the direction, so changing either one recomputes the whole vector.
     */
    public static void setLightLongitude(float value) {
        lightLongitude = value;
        refreshNativeLightDir();
    }

    public static void setLightLatitude(float value) {
        lightLatitude = value;
        refreshNativeLightDir();
    }

    public static int getDisplayMode() {
        return displayMode;
    }

    public static void setDisplayMode(int value) {
        displayMode = value;
        Native.setDisplayMode(value);
    }

    /**
     * Converts latitude and longitude in degrees to a unit vector. The y part is sin(lat), and the
     * horizontal length cos(lat) is split into x by sin(lon) and z by cos(lon). The vector is
     * negated before it is sent. For example, lat 45 and lon 45 give y≈0.707 and x=z≈0.5, so
     * Native gets (-0.5, -0.707, -0.5). load does not call this, so the stored angles reach Native
     * only through this method.
     */
    public static void refreshNativeLightDir() {
        float y = (float) Math.sin(lightLatitude / 180.0 * Math.PI);
        double tempCos = Math.cos(lightLatitude / 180.0 * Math.PI);
        float x = (float) (tempCos * Math.sin(lightLongitude / 180.0 * Math.PI));
        float z = (float) (tempCos * Math.cos(lightLongitude / 180.0 * Math.PI));
        Native.setLightDir(-x, -y, -z);
    }


    /**
     * The misspelled name is the public accessor, so callers use it as it is.
     */
    public static float getShadowOpaqneness() {
        return shadowOpaqueness;
    }

    public static void setShadowOpaqueness(float value) {
        shadowOpaqueness = value;
        Native.setShadowOpaqueness(value);
    }

    /**
     * Returns a copy, so callers cannot change the shared array without going through the setter.
     */
    public static float[] getLightDiffuseColor() {
        synchronized (lightDiffuseColor) {
            return lightDiffuseColor.clone();
        }
    }

    /**
     * Copies exactly three elements, so a shorter array throws ArrayIndexOutOfBoundsException and
     * extra elements are ignored. The refresh takes the same lock again, which Java's reentrant
     * monitors allow.
     */
    public static void setLightDiffuseColor(float[] value) {
        synchronized (lightDiffuseColor) {
            for (int i = 0; i < 3; ++i)
                lightDiffuseColor[i] = value[i];
            refreshNativeDiffuseLightColor();
        }
    }

    public static float[] getBackColor() {
        synchronized (backColor) {
            return backColor.clone();
        }
    }

    /**
     * Copies three components in place, then sends the caller's values to Native while still
     * holding the lock.
     */
    public static void setBackColor(float[] value) {
        synchronized (backColor) {
            for (int i = 0; i < 3; ++i)
                backColor[i] = value[i];
            Native.setBackColor(value[0], value[1], value[2]);
        }
    }

    public static float getLightFactor() {
        return lightFactor;
    }

    /**
     * Rescales the current colour. For example, a colour of (1, 0.5, 0) with a factor of 2 is sent
     * as (2, 1, 0).
     */
    public static void setLightFactor(float val) {
        lightFactor = val;
        refreshNativeDiffuseLightColor();
    }

    public static void setEnableBackImage(boolean enable) {
        enableBackImage = enable;
        Native.enableBackImage(enable);
    }

    public static boolean getEnableBackImage() {
        return enableBackImage;
    }

    public static void setAutoRotateBackImage(boolean value) {
        autoRotateBackImage = value;
    }

    public static boolean getAutoRotateBackImage() {
        return autoRotateBackImage;
    }

    public static void setPhysicsFps(int value) {
        physicsFps = value;
        Native.setPhysicsFps(value);
    }

    public static int getPhysicsFps() {
        return physicsFps;
    }

    public static float getGravity() {
        return gravity;
    }

    public static void setGravity(float gravity) {
        Options.gravity = gravity;
        Native.setGravity(gravity);
    }

    /**
     * lightFactor is read inside the lock, but it is not guarded by it. The lock only keeps the
     * three colour components consistent with each other.
     */
    private static void refreshNativeDiffuseLightColor() {
        synchronized (lightDiffuseColor) {
            Native.setDiffuseLightColor(
                    lightDiffuseColor[0] * lightFactor, lightDiffuseColor[1] * lightFactor, lightDiffuseColor[2] * lightFactor);
        }
    }

    public static boolean isMultiSampleEnabled() {
        return multiSampleEnabled;
    }

    public static void setMultiSampleEnabled(boolean multiSampleEnabled) {
        Options.multiSampleEnabled = multiSampleEnabled;
    }

    public static boolean isSeeHelpAsked() {
        return seeHelpAsked;
    }

    public static void setSeeHelpAsked(boolean seeHelpAsked) {
        Options.seeHelpAsked = seeHelpAsked;
    }

    public static boolean isShowDescriptionTexts() {
        return showDescriptionTexts;
    }

    public static void setShowDescriptionTexts(boolean showDescriptionTexts) {
        Options.showDescriptionTexts = showDescriptionTexts;
    }

    public static String getGlRendererString() {
        return glRendererString;
    }

    public static void setGlRendererString(String glRendererString) {
        Options.glRendererString = glRendererString;
    }

    public static boolean isAutoGenerateModelPreview() {
        return autoGenerateModelPreview;
    }

    public static void setAutoGenerateModelPreview(boolean autoGenerateModelPreview) {
        Options.autoGenerateModelPreview = autoGenerateModelPreview;
    }

    /**
     * Commits immediately but leaves customStoratePath unchanged.
     */
    public static void saveCustomStoratePath(String customStoratePath) {
        SharedPreferences sp = parentActivity.getSharedPreferences("option", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("customStoratePath", customStoratePath);
        editor.commit();
    }

    public static String getBackImageUri() {
        return backImageUri;
    }

    public static void setBackImageUri(String backImageUri) {
        Options.backImageUri = backImageUri;
    }

    /**
     * Uses nullIfNotExist = true.
     */
    public static String getStorageRootPath() {
        return getStorageRootPath(true);
    }

    /**
     * A non-empty custom path is preferred over external storage. With nullIfNotExist true, the
     * result is null when the custom directory does not exist, or, with no custom path, when
     * external storage is not mounted. With false, the path is returned without either check.
     */
    public static String getStorageRootPath(boolean nullIfNotExist) {
        if(customStoratePath != null && !"".equals(customStoratePath))
            return ((!nullIfNotExist || new File(customStoratePath).exists()) ? customStoratePath : null);
        else
            return (!nullIfNotExist || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) ? Environment.getExternalStorageDirectory().getPath() : null;
    }

    public static boolean isUseCameraFile() {
        return useCameraFile;
    }

    /**
     * Native receives a second argument of true along with the flag.
     */
    public static void setUseCameraFile(boolean useCameraFile) {
        Options.useCameraFile = useCameraFile;
        Native.setUseCameraFile(useCameraFile, true);
    }

    public static boolean isVrMode() {
        return vrMode;
    }

    /**
     * Pushed to Native at once, and persisted by save.
     */
    public static void setVrMode(boolean vrMode) {
        Options.vrMode = vrMode;
        Native.setVRMode(vrMode);
    }

    public static float getVrShiftValue() {
        return vrShiftValue;
    }

    public static void setVrShiftValue(float vrShiftValue) {
        Options.vrShiftValue = vrShiftValue;
        Native.setVRShiftValue(vrShiftValue);
    }
}
