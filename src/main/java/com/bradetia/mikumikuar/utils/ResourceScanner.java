/*
 * Walks storage folders to collect MMD models (pmd/pmx), motions (vmd) and audio files into a
 * shared ScanResult, classifying each file by its lower-cased extension. A folder holding a
 * .nommdresource marker is skipped together with everything beneath it. For each item found,
 * findPreviewPath looks for an image beside the file or in up to three enclosing folders.
 * scanPoses and findPosePreviewPath handle a single flat folder of pose files and the image named
 * like each pose.
 */
package com.bradetia.mikumikuar.utils;

import com.bradetia.mikumikuar.model.ResourceItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描存储卡上的资源文件
 */
public class ResourceScanner {

    /**
     * 判断是否有.nommdresource的标记文件，有这个标记文件时，
     * 这一层及更深层的文件夹都不扫描。
     *
     * @param files 要扫描的目录的文件列表
     */
    private static boolean markedNoResource(File[] files) {
        for(File f : files) {
            if (".nommdresource".equalsIgnoreCase(f.getName())) {
                // The match ignores case, so ".NoMMDResource" also counts as the marker.
                return true;
            }
        }
        return false;
    }

    /**
     * 递归扫描root下的文件。
     *
     * @param root 扫描根目录
     * @param resultToFill 扫描结果会填充在这里
     * @param callBack 每当扫描到一个文件或目录时，会调用这个方法
     */
    public static void scan(File root, ScanResult resultToFill, CallBack callBack) {
        File[] files = root.listFiles();
        // listFiles returns null for an unreadable path or one that is not a directory; such roots
        // are silently skipped.
        if (files != null && markedNoResource(files)) return;
        if (files != null) {
            for (File f : files) {
                if (callBack != null) {
                    // Every entry is reported, folders as well as files, and each is reported
                    // before any recursion into it.
                    callBack.onFileScanned(f.getPath());
                }
                if (f.isDirectory()) {
                    // Recursion shares the same resultToFill, so all depths append to one set of
                    // lists.
                    scan(f, resultToFill, callBack);
                } else {
                    String path = f.getAbsolutePath();
                    // Lower-casing lets "PMX" and "pmx" match alike; files with other extensions
                    // are ignored.
                    String ext = FileUtils.getExt(path).toLowerCase();
                    if (ext.equals("pmd") || ext.equals("pmx")) {
                        resultToFill.models.add(fileToResourceItem(f, true));
                    } else if (ext.equals("vmd")) {
                        resultToFill.motions.add(fileToResourceItem(f, false));
                    } else if (ext.equals("mp3")
                            || ext.equals("wav")
                            || ext.equals("wma")
                            || ext.equals("ogg")
                            || ext.equals("flac")) {
                        resultToFill.music.add(fileToResourceItem(f, true));
                    }
                }
            }
        }
    }

    private static ResourceItem fileToResourceItem(File f, boolean titleWithExt) {
        String path = f.getAbsolutePath();
        // Models and music get "." plus the extension appended to the name from
        // wholePathToFileName, while motions use that name alone.
        return new ResourceItem(
                titleWithExt ? FileUtils.wholePathToFileName(path) + "." +
                        FileUtils.getExt(path) : FileUtils.wholePathToFileName(path),
                path, findPreviewPath(f), false);
    }


    /**
     * 试着去找这个文件对应的一个预览图片
     */
    public static String findPreviewPath(File file) {
        String filePath = file.getAbsolutePath();

        // 第一步：找同名文件
        // 先找是否有同名的Preview
        for(String ext : ImageUtils.PREVIEW_IMAGE_FORMATS) {
            // Formats are tried in the order of PREVIEW_IMAGE_FORMATS, and the first existing file
            // wins. For example, "/sdcard/a.pmx" is checked as "/sdcard/a.pmx.mprev" followed by
            // each extension.
            String path = filePath + ".mprev" + ext;
            if (new File(path).exists())
                return path;
        }

        // 第二步：向上搜索三级目录
        // 找不到直接退出就好了
        int i = 0;
        while(i < 3) {
            int lastSlash = filePath.lastIndexOf("/");
            // This stops at the filesystem root. For "/sdcard/m/a.pmx", the folders "/sdcard/m/"
            // and "/sdcard/" are searched, then "/sdcard" has its slash at index 0 and null is
            // returned.
            if (lastSlash <= 0) return null;
            filePath = filePath.substring(0, lastSlash);
            String tempFolder = filePath + "/";
            for(String ext : ImageUtils.PREVIEW_IMAGE_FORMATS) {
                String path = tempFolder + "MikuMikuARPreview" + ext;
                if (new File(path).exists()) {
                    return path;
                }
            }
            i ++;
        }
        return null;
    }

    /**
     * 给一个姿势的文件名，试着找到姿势图片。
     * 这个时候，会去找除了后缀名之外都一样的图片。
     */
    public static String findPosePreviewPath(File poseFile) {
        String absolutePath = poseFile.getAbsolutePath();
        String previewPath = null;
        // Only the part after the last dot is replaced. "pose.vmd" is therefore probed as "pose"
        // plus each preview extension, in list order.
        int pos = absolutePath.lastIndexOf(".");
        if (pos >= 0) {
            String noExtPath = absolutePath.substring(0, pos);
            for(String ext : ImageUtils.PREVIEW_IMAGE_FORMATS) {
                File maybeFile = new File(noExtPath + ext);
                if (maybeFile.exists()) {
                    previewPath = maybeFile.getAbsolutePath();
                    break;
                }
            }
        }
        return previewPath;
    }

    /**
     * 从root扫描找到的姿势文件（直接在root下方的文件）
     */
    public static List<String> scanPoses(File root) {
        // Unlike scan, this does not descend into subfolders and ignores the .nommdresource
        // marker. It returns absolute paths, and an empty list when the folder cannot be listed.
        File[] files = root.listFiles();
        List<String> result = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    String path = f.getAbsolutePath();
                    String ext = FileUtils.getExt(path).toLowerCase();
                    if (ext.equals("vmd")) {
                        result.add(path);
                    }
                }
            }
        }
        return result;
    }

    public static class ScanResult {
        /**
         * Each list starts empty and is filled only by scan, in the order entries are listed.
         */
        public List<ResourceItem> models = new ArrayList<>();
        public List<ResourceItem> motions = new ArrayList<>();
        public List<ResourceItem> music = new ArrayList<>();
    }

    public static interface CallBack {
        void onFileScanned(String scanningPath);
    }
}
