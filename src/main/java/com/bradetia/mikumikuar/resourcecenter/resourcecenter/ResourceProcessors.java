/*
 * Turns a downloaded file into an installed resource folder and registers what it contains.
 * processDownloadedAsync runs processDownloadedResource on the local I/O executor and reports the
 * outcome to the listener. That method creates the folder under storage, applies the
 * after-download actions in list order and writes the serialized ResourceInfo as a marker file. It
 * then rescans the folder into the shared WholeResourceInfo lists through updateResourceList. File
 * names taken from action parameters go through resolveInFolder, which keeps them inside the
 * folder.
 */
package com.bradetia.mikumikuar.resourcecenter.resourcecenter;

import com.google.gson.Gson;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.model.ResourceItem;
import com.bradetia.mikumikuar.model.WholeResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.globalresource.GlobalExecutors;
import com.bradetia.mikumikuar.resourcecenter.model.AfterDownloadAction;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.options.Paths;
import com.bradetia.mikumikuar.utils.CompressUtils;
import com.bradetia.mikumikuar.utils.FileUtils;
import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.ResourceScanner;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.exception.ZipException;

public class ResourceProcessors {
    private static final String TAG = "ResourceProcessors";

    public interface ProcessCompleteListener {
        void onProcessCompleted(ResourceInfo resourceInfo);
        void onError(ResourceInfo resourceInfo, Throwable throwable);
    }

    /**
     * Listener callbacks run on the executor thread, not the caller's; any exception from
     * processing goes to onError instead of onProcessCompleted.
     */
    public static void processDownloadedAsync(final File downloadedFile,
                               final String storePath,
                               final ResourceInfo resourceInfo,
                               final List<AfterDownloadAction> actions,
                               final ProcessCompleteListener listener) {
        GlobalExecutors.getLocalIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processDownloadedResource(downloadedFile, storePath, resourceInfo, actions);
                    listener.onProcessCompleted(resourceInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(resourceInfo, e);
                }
            }
        });
    }

    public static void processDownloadedResource(File downloadedFile,
                                                 String storePath,
                                                 ResourceInfo resourceInfo,
                                                 List<AfterDownloadAction> actions) throws IOException, ZipException {
        String sdPath = Options.getStorageRootPath();
        // Without a storage root nothing is done, and the async caller still reports completion.
        if (sdPath != null) {
            String path = sdPath + storePath + resourceInfo.getLocalFolderName() + "/";
            new File(path).mkdirs();

            // Order matters: a later action sees the files an earlier one produced, such as
            // EXTRACT_FILE followed by RENAME_FILE on an extracted name. An exception stops the
            // remaining actions and skips the marker file.
            for (AfterDownloadAction action: actions) {
                switch (action.getActionType()) {
                    case EXTRACT_FILE:
                        List<String> params = action.getParams();
                        // The parameter count picks the call. Fewer than two extract the download
                        // itself, and two also pass params[1]. Three or more extract the file
                        // named by params[2] inside the folder instead of the download.
                        if (params.size() < 2) {
                            CompressUtils.unCompress(downloadedFile, path, action.getTag());
                        } else if (params.size() < 3) {
                            CompressUtils.unCompress(downloadedFile, path, action.getTag(), params.get(1));
                        } else {
                            CompressUtils.unCompress(resolveInFolder(path, params.get(2)),
                                    path, action.getTag(), params.get(1));
                        }
                        break;

                    case RENAME_FILE:
                        if (action.getParams().size() < 2) {
                            Log.e(TAG, "RENAME_FILE has less than 2 parameters");
                            break;
                        }
                        String originalFileName = action.getParams().get(0);
                        String newFileName = action.getParams().get(1);
                        File originalFile = resolveInFolder(path, originalFileName);
                        File newFile = resolveInFolder(path, newFileName);
                        // A missing source file is skipped, so the remaining actions still run.
                        if (originalFile.exists()) {
                            originalFile.renameTo(newFile);
                        } else {
                            break;
                        }
                        break;
                    case MOVE_FILE:
                        if (action.getParams().size() < 1) {
                            Log.e(TAG, "MOVE_FILE has less than 1 parameters");
                            break;
                        }
                        // Moves the downloaded file itself into the folder under the name
                        // params[0].
                        downloadedFile.renameTo(resolveInFolder(path, action.getParams().get(0)));
                        break;

                    case DELAY_MUSIC:
                        if (action.getParams().size() < 2) {
                            Log.e(TAG, "DELAY_MUSIC has less than 2 parameters");
                            break;
                        }
                        File delayFile = resolveInFolder(path,
                                action.getParams().get(1) +
                                ".delay");
                        // An existing delay file is kept; a new one is written only if params[0]
                        // parses as a number, for example ["1.5", "song.mp3"] writes 1.5 to
                        // song.mp3.delay.
                        if (!delayFile.exists()) {
                            try {
                                String delayString = action.getParams().get(0);
                                Double.valueOf(delayString);// check format
                                FileUtils.writeStringToFile(delayFile, delayString);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }

            Gson gson = new Gson();
            String info = gson.toJson(resourceInfo);
            // The marker holds resourceInfo as JSON and is written only after every action has
            // finished without throwing.
            FileUtils.writeStringToFile(new File(path + Paths.RESOURCE_MARK_NAME), info);
            updateResourceList(path);
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the check, and the
     * result must lie strictly below the folder. With folder /sd/m/a/, the name ../b resolves to
     * /sd/m/b and throws IOException, as does an empty name, which resolves to the folder itself.
     */
    private static File resolveInFolder(String folder, String name) throws IOException {
        File file = new File(folder + name);
        String basePath = new File(folder).getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("File name outside of resource folder: " + name);
        }
        return file;
    }

    /**
     * Synchronized so concurrent installs do not interleave updates to the shared lists. For each
     * kind with scanned items, the fresh items come first and old items with other paths follow;
     * for example, scan [A'] and current [A, B], with A' at A's path, give [A', B]. Kinds with
     * nothing scanned stay unchanged, and a save failure is only printed.
     */
    private static synchronized void updateResourceList(String downloadPath) {
        ResourceScanner.ScanResult scanResult = new ResourceScanner.ScanResult();
        ResourceScanner.scan(new File(downloadPath), scanResult, null);
        WholeResourceInfo current = WholeResourceInfo.getCurrent();
        if (scanResult.models.size() > 0) {
            addToListIgnoreSame(scanResult.models, current.getAllModels());
            current.setAllModels(scanResult.models);
        }
        if (scanResult.motions.size() > 0) {
            addToListIgnoreSame(scanResult.motions, current.getAllMotions());
            current.setAllMotions(scanResult.motions);
        }
        if (scanResult.music.size() > 0) {
            addToListIgnoreSame(scanResult.music, current.getAllMusic());
            current.setAllMusic(scanResult.music);
        }

        try {
            current.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to dst, in order, each src item whose path was not in dst when the call began; dst
     * is modified in place.
     */
    private static void addToListIgnoreSame(List<ResourceItem> dst, List<ResourceItem> src) {
        Set<String> existPaths = new HashSet<>();
        for (ResourceItem item : dst) {
            existPaths.add(item.getPath());
        }
        for (ResourceItem item : src) {
            if (!existPaths.contains(item.getPath())) {
                dst.add(item);
            }
        }
    }
}
