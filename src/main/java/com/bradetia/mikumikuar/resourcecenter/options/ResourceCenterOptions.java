package com.bradetia.mikumikuar.resourcecenter.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.bradetia.mikumikuar.Options;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Static holder of resource center options; init must be called before load or save, since both
 * use the stored context.
 */
public class ResourceCenterOptions {
    // model and motion info update time
    private static Date lastUpdateModel;
    private static Date lastUpdateMotion;

    // app update time
    private static Date lastUpdateApp;
    private static String lastVersionName;

    // current model and motion info version
    private static long currentModelVer;
    private static long currentMotionVer;

    // whether resource has been updated
    private static boolean resourceUpdated;

    // update only with wifi
    private static boolean updateOnlyWithWifi;

    // modify page on or off
    private static boolean modifyPage;

    // the application context to retrieve options
    private static Context context;

    private ResourceCenterOptions() {}

    /**
     * Init options with the given context and load them.
     * @param context the context to retrieve options
     */
    public static void init(Context context) {
        // Setting the context and the first load happen together under the class lock.
        synchronized (ResourceCenterOptions.class) {
            ResourceCenterOptions.context = context;
            load();
        }
    }
    /**
     * Load options from SharedPreferences and version files
     */
    public static void load() {
        SharedPreferences optionSP =
                context.getSharedPreferences("optionResourceCenter", Context.MODE_PRIVATE);

        // Missing times default to 0, the epoch.
        lastUpdateModel = new Date(optionSP.getLong("lastUpdateModel", 0));
        lastUpdateMotion = new Date(optionSP.getLong("lastUpdateMotion", 0));

        lastUpdateApp = new Date(optionSP.getLong("lastUpdateApp", 0));

        resourceUpdated = optionSP.getBoolean("resourceUpdated", false);

        lastVersionName = optionSP.getString("lastVersionName", "");

        updateOnlyWithWifi = optionSP.getBoolean("updateOnlyWithWifi", false);
        modifyPage = optionSP.getBoolean("modifyPage", true);

        // Version defaults to 2 when there is no storage root or a version file is missing or
        // unreadable.
        currentModelVer = 2;
        currentMotionVer = 2;

        String sdPath = Options.getStorageRootPath();
        if (sdPath != null) {
            // load currentModelVer & currentMotionVer from file
            currentModelVer = loadLongFromFile(new File(sdPath + Paths.MODEL_VERSION_PATH), currentModelVer);
            currentMotionVer = loadLongFromFile(new File(sdPath + Paths.MOTION_VERSION_PATH), currentMotionVer);
        }
    }

    /**
     * Save options to SharedPreferences and version files
     */
    public static void save() {
        SharedPreferences optionSP =
                context.getSharedPreferences("optionResourceCenter", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = optionSP.edit();

        editor.putLong("lastUpdateModel", lastUpdateModel.getTime());
        editor.putLong("lastUpdateMotion", lastUpdateMotion.getTime());

        editor.putLong("lastUpdateApp", lastUpdateApp.getTime());

        editor.putBoolean("resourceUpdated", resourceUpdated);

        editor.putString("lastVersionName", lastVersionName);

        editor.putBoolean("updateOnlyWithWifi", updateOnlyWithWifi);
        editor.putBoolean("modifyPage", modifyPage);

        // Writes synchronously so the values are stored before the version files are written.
        editor.commit();

        String sdPath = Options.getStorageRootPath();

        if (sdPath != null) {
            // save currentModelVer & currentMotionVer to files
            try {
                // Each file is written separately so a failure on one still lets the other be
                // saved.
                Files.write(String.valueOf(currentModelVer), new File(sdPath + Paths.MODEL_VERSION_PATH), Charsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Files.write(String.valueOf(currentMotionVer), new File(sdPath + Paths.MOTION_VERSION_PATH), Charsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Load a long from a file.
     * @param file the file contains a long number as the first line
     * @param def the default number to return if no long in first line
     * @return the number in the file, or the default number if no number in file
     */
    private static long loadLongFromFile(File file, long def) {
        Long l;
        l = loadLongFromFile(file);
        if (l != null) {
            return l;
        } else {
            return def;
        }
    }

    /**
     * Load a long from a file.
     * @param file the file contains a long number as the first line
     * @return the number in the file, or null if no number in the first line of file
     */
    private static Long loadLongFromFile(File file) {
        Long l = null;
        try {
            // A missing file, empty file or non-numeric first line all fall through to null.
            String longStr = Files.readFirstLine(file, Charsets.UTF_8);
            l = Long.valueOf(longStr);
        } catch (Exception ignored) {
        }
        return l;
    }

    public static Date getLastUpdateModel() {
        return lastUpdateModel;
    }

    public static void setLastUpdateModel(Date lastUpdateModel) {
        ResourceCenterOptions.lastUpdateModel = lastUpdateModel;
    }

    public static Date getLastUpdateMotion() {
        return lastUpdateMotion;
    }

    public static void setLastUpdateMotion(Date lastUpdateMotion) {
        ResourceCenterOptions.lastUpdateMotion = lastUpdateMotion;
    }

    public static long getCurrentModelVer() {
        return currentModelVer;
    }

    public static void setCurrentModelVer(long currentModelVer) {
        ResourceCenterOptions.currentModelVer = currentModelVer;
    }

    public static long getCurrentMotionVer() {
        return currentMotionVer;
    }

    public static void setCurrentMotionVer(long currentMotionVer) {
        ResourceCenterOptions.currentMotionVer = currentMotionVer;
    }

    public static boolean isResourceUpdated() {
        return resourceUpdated;
    }

    public static void setResourceUpdated(boolean resourceUpdated) {
        ResourceCenterOptions.resourceUpdated = resourceUpdated;
    }

    public static Date getLastUpdateApp() {
        return lastUpdateApp;
    }

    public static void setLastUpdateApp(Date lastUpdateApp) {
        ResourceCenterOptions.lastUpdateApp = lastUpdateApp;
    }

    public static String getLastVersionName() {
        return lastVersionName;
    }

    public static void setLastVersionName(String lastVersionName) {
        ResourceCenterOptions.lastVersionName = lastVersionName;
    }

    public static boolean isUpdateOnlyWithWifi() {
        return updateOnlyWithWifi;
    }

    public static void setUpdateOnlyWithWifi(boolean updateOnlyWithWifi) {
        ResourceCenterOptions.updateOnlyWithWifi = updateOnlyWithWifi;
    }

    public static boolean isModifyPage() {
        return modifyPage;
    }

    public static void setModifyPage(boolean modifyPage) {
        ResourceCenterOptions.modifyPage = modifyPage;
    }
}
