package com.bradetia.mikumikuar.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the storages mounted on the device.
 */
public class StorageUtils {
    private static final List<String> STORAGE_FS_TYPES = Arrays.asList("vfat", "fuse", "sdcardfs", "exfat");
    // Other views of the primary storage or of a card already listed under /storage.
    private static final String[] SKIPPED_PATH_PARTS = {
            "emulated", "/runtime/", "/media_rw/", "/user/", "/pass_through/", "/asec", "/obb", "/secure",
    };

    public static class StorageInfo {
        /**
         * Mount point, without a trailing slash.
         */
        public String path;
        public boolean readonly;

        public StorageInfo(String path, boolean readonly) {
            this.path = path;
            this.readonly = readonly;
        }
    }

    /**
     * The primary storage first when it is mounted, then the secondary storages found in
     * /proc/mounts and in SECONDARY_STORAGE. Each mount point appears once.
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File primary = Environment.getExternalStorageDirectory();
            seen.add(canonicalPath(primary));
            list.add(new StorageInfo(primary.getPath(), Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)));
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                // device mount-point type options dump pass
                String[] parts = line.split(" ");
                if (parts.length < 4 || !STORAGE_FS_TYPES.contains(parts[2]) || !isCandidatePath(parts[1])) {
                    continue;
                }
                File dir = new File(parts[1]);
                if (!dir.isDirectory() || !seen.add(canonicalPath(dir))) {
                    continue;
                }
                // A card mounted read-write may still be closed to apps, as on Android 4.4.
                boolean readonly = Arrays.asList(parts[3].split(",")).contains("ro") || !dir.canWrite();
                list.add(new StorageInfo(parts[1], readonly));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Devices also announce their secondary storages here, colon-separated.
        String secondary = System.getenv("SECONDARY_STORAGE");
        for (String path : secondary == null ? new String[0] : secondary.split(":")) {
            File dir = new File(path);
            if (dir.isDirectory() && seen.add(canonicalPath(dir))) {
                list.add(new StorageInfo(path, !dir.canWrite()));
            }
        }
        return list;
    }

    private static boolean isCandidatePath(String path) {
        if (!path.startsWith("/storage/") && !path.startsWith("/mnt/")) {
            return false;
        }
        for (String part : SKIPPED_PATH_PARTS) {
            if (path.contains(part)) {
                return false;
            }
        }
        return true;
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    private StorageUtils() {}
}
