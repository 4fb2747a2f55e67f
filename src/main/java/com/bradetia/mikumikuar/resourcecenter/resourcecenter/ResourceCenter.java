/*
 * Keeps one catalogue of resources: a JSON list of ResourceInfo entries plus folders, read from
 * external storage when there is one, with a bundled asset as fallback, and indexed by tag. load
 * fills resourceInfoList and folders and then rebuilds the immutable tag index that
 * getResourceInfosByTag reads, so tag queries return nothing before load. updateListFromWeb checks
 * each remote source's version, downloads a newer list, validates it and writes it over the
 * storage copy that the next load reads; it leaves the in-memory list as it is. save writes the
 * in-memory folders and list back to storage.
 */
package com.bradetia.mikumikuar.resourcecenter.resourcecenter;

import android.content.res.AssetManager;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceFolder;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceSource;
import com.bradetia.mikumikuar.utils.FileUtils;
import com.bradetia.mikumikuar.utils.NetResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ResourceCenter {
    /**
     * All three update notifications pass this same id.
     */
    private final static int UPDATE_SOURCE_INFORM_ID = 1;
    /**
     * Set only by load; null before that and immutable afterwards.
     */
    private Multimap<String, ResourceInfo> tagMap;
    private String fileName;
    private String assetsName;
    private String sourceFileName;
    private String sourceAssetsName;
    public static int RESOURCE_TYPE_MODEL = 1;
    public static int RESOURCE_TYPE_MOTION = 2;
    private List<ResourceInfo> resourceInfoList;

    List<ResourceFolder> folders;

    public ResourceCenter(String fileName, String assetsName, String sourceFileName, String sourceAssetsName) {
        this.fileName = fileName;
        this.assetsName = assetsName;
        this.sourceFileName = sourceFileName;
        this.sourceAssetsName = sourceAssetsName;
    }

    /**
     * The storage copy is tried first, and any exception (missing file, bad JSON) falls back to
     * the asset; with no storage root only the asset is read. An asset failure propagates, so true
     * is returned only when some copy was parsed.
     */
    public synchronized boolean load(AssetManager assetManager) throws IOException {
        String sdPath = Options.getStorageRootPath();
        if (sdPath == null) {
            loadFromAssets(assetsName, assetManager);
        }
        else {
            try {
                loadFromFile(sdPath + fileName);
            } catch (Exception e) {
                loadFromAssets(assetsName, assetManager);
            }
        }
        tagMap = ImmutableMultimap.copyOf(calcTagMap(resourceInfoList));
        return true;
    }

    public synchronized void save() throws IOException {
        saveToFile(Options.getStorageRootPath() + fileName);
    }

    /**
     * Never null: before load a fresh empty list, afterwards the field's own list.
     */
    public List<ResourceInfo> getResourceInfoList() {
        return resourceInfoList == null ? new ArrayList<ResourceInfo>() : resourceInfoList;
    }

    public List<ResourceFolder> getFolders() {
        return folders;
    }

    /**
     * Returns each entry carrying any of the given tags once, sorted by id; for example tags [a,
     * b] with X tagged a and b and Y tagged b give [X, Y]. The empty tag selects untagged entries,
     * and an empty tag list or a call before load gives an empty list.
     */
    public List<ResourceInfo> getResourceInfosByTag(List<String> tags) {
        Set<ResourceInfo> resultSet = null;
        for (String tag : tags) {
            if (tagMap != null) {
                Collection<ResourceInfo> elements = tagMap.get(tag);
                if (elements != null) {
                    Set<ResourceInfo> infosWithTag = Sets.newHashSet(elements);
                    if (resultSet == null) {
                        resultSet = infosWithTag;
                    }
                    else {
                        // Sets.union is a view over both sets; the copy into a list below fixes
                        // the result.
                        resultSet = Sets.union(infosWithTag, resultSet);
                    }
                }
            }
        }
        if (resultSet == null) {
            return new ArrayList<>();
        }
        List<ResourceInfo> result = Lists.newArrayList(resultSet);
        Collections.sort(result, new Comparator<ResourceInfo>() {
            @Override
            public int compare(ResourceInfo resourceInfo, ResourceInfo resourceInfo2) {
                return resourceInfo.getId().compareTo(resourceInfo2.getId());
            }
        });
        return result;
    }

    /**
     * Untagged entries are filed under the empty string so they remain reachable; the HashMultimap
     * stores a repeated tag/entry pair only once.
     */
    private Multimap<String, ResourceInfo> calcTagMap(List<ResourceInfo> infos) {
        Multimap<String, ResourceInfo> result = HashMultimap.create();
        for (ResourceInfo info : infos) {
            List<String> tags = info.getTags();
            if (tags.isEmpty()) {
                result.put("", info);
            }
            else {
                for (String tag : tags) {
                    result.put(tag, info);
                }
            }
        }
        return result;
    }

    /**
     * Does not rebuild the tag index, so tag queries keep reflecting the last load.
     */
    public void setResourceInfoList(List<ResourceInfo> resourceInfoList) {
        this.resourceInfoList = resourceInfoList;
    }

    /**
     * Throws when the file cannot be read or parsed; load relies on this to fall back to the
     * asset.
     */
    private void loadFromFile(String fileName) throws IOException {
        String readStr = FileUtils.readFileContent(fileName);
        Gson gson = new Gson();
        resourceInfoList = new ArrayList<>();
        ResourceInfoList infos = gson.fromJson(readStr, ResourceInfoList.class);
        resourceInfoList = infos.getList();
        folders = infos.getFolders();
    }

    private void loadFromAssets(String fileName, AssetManager assetManager) throws IOException {
        String readStr = FileUtils.readFromAssets(fileName, assetManager);
        Gson gson = new Gson();
        resourceInfoList = new ArrayList<>();
        ResourceInfoList infos = gson.fromJson(readStr, ResourceInfoList.class);
        resourceInfoList = infos.getList();
        folders = infos.getFolders();
    }

    /**
     * Writes folders and list in the same shape the loaders parse, encoded in the platform default
     * charset; the stream is closed even when the write fails.
     */
    private void saveToFile(String fileName) throws IOException {
        FileOutputStream out = null;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(new ResourceInfoList(folders, resourceInfoList));
            out = new FileOutputStream(new File(fileName));
            out.write(json.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }


    /**
     * 从web更新资源库，在网络线程中调用
     * @return 第一个版本号大于0的资源源返回的版本号，否则返回-1
     */
    public long updateListFromWeb(long currentVersion, AssetManager assetManager) {
        List<ResourceSource> sourceList;
        try {
            sourceList = loadSourceList(assetManager);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if (sourceList == null) {
            return -1;
        }
        // Sources are tried in order, and the first result above zero ends the loop. A reachable
        // source that is not newer returns currentVersion, so with currentVersion 5 and a first
        // source reporting 5 the result is 5 and later sources are never asked. An unreachable
        // source gives -1, and the next one is tried.
        for (ResourceSource source : sourceList) {
            long version = updateListFromSource(currentVersion, source);
            if (version > 0) {
                return version;
            }
        }
        return -1;
    }

    /**
     * Each notice is skipped on first run and is sent through the activity returned by
     * MainActivity.getLastCreated().
     */
    private static void showUpdateInform() {
        if (!Options.firstRun())
            MainActivity.getLastCreated().showInform("正在从网络更新资源库", "正在从网络更新资源库", UPDATE_SOURCE_INFORM_ID, MainActivity.class);
    }

    private static void showUpdateFailInform() {
        if (!Options.firstRun())
            MainActivity.getLastCreated().showInform("更新资源库失败了", "更新资源库失败了", UPDATE_SOURCE_INFORM_ID, MainActivity.class);
    }

    private static void showUpdateCompleteInform() {
        if (!Options.firstRun())
            MainActivity.getLastCreated().showInform("资源库已更新", "资源库已更新", UPDATE_SOURCE_INFORM_ID, MainActivity.class);
    }

    /**
     * Returns -1 when the version cannot be read or the new list fails, and the new version after
     * a successful write. For example, currentVersion 3 with remote 4 fetches, parses and writes
     * the list and returns 4; remote 3 returns 3 with no download.
     */
    private long updateListFromSource(long currentVersion, ResourceSource source) {
        long version = getVersionFromUrl(source.getVersionUrl(), source.isRaw());
        if (version < 0) {
            return -1;
        }
        if (version > currentVersion) {
            showUpdateInform();
            String listStr = NetResourceUtils.fetchUrl(source.getUrl());
            if (listStr == null || listStr.length() == 0) {
                showUpdateFailInform();
                return -1;
            } else {
                Gson gson = new Gson();
                try {
                    // only validates the downloaded list
                    ResourceInfoList infos = gson.fromJson(listStr, ResourceInfoList.class);
                    // A JSON literal null parses to null and makes this call throw, so it also
                    // counts as a failure.
                    List<ResourceInfo> list = infos.getList();
                }catch (Exception e) {
                    showUpdateFailInform();
                    return -1;
                }
                try {
                    // With no storage root nothing is written, yet completion is still shown and
                    // the new version returned.
                    String sdPath = Options.getStorageRootPath();
                    if (sdPath != null) {
                        File file = new File(sdPath + fileName);
                        Files.createParentDirs(file);
                        FileUtils.writeStringToFile(file, listStr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showUpdateFailInform();
                    return -1;
                }

                showUpdateCompleteInform();
                return version;
            }
        }
        return currentVersion;
    }

    /**
     * The body must be a bare decimal number; an empty response or any other text, including
     * surrounding whitespace, gives -1, and a negative value is treated as unreadable by the
     * caller.
     */
    private long getVersionFromUrl(String url, boolean raw) {
        String content = NetResourceUtils.fetchUrl(url);
        if (content == null || content.length() == 0) {
            return -1;
        }
        else {
            try {
                return Long.valueOf(content);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * Returns null without a storage root, so web updates need storage; otherwise the storage
     * source list is preferred and any failure reading it falls back to the bundled asset.
     */
    private List<ResourceSource> loadSourceList(AssetManager assetManager) throws IOException {
        String sdPath = Options.getStorageRootPath();
        if (sdPath == null) {
            return null;
        } else {
            try {
                return loadSourceListFromFile(sdPath + sourceFileName);
            } catch (Exception e) {
                return loadSourceListFromAssets(sourceAssetsName, assetManager);
            }
        }
    }

    private List<ResourceSource> loadSourceListFromFile(String fileName) throws IOException {
        Gson gson = new Gson();
        String fileContent = FileUtils.readFileContent(fileName);
        return gson.fromJson(fileContent, ResourceSource.ListObject.class).getList();
    }

    private List<ResourceSource> loadSourceListFromAssets(String fileName, AssetManager assetManager) throws IOException {
        String readStr = FileUtils.readFromAssets(fileName, assetManager);
        Gson gson = new Gson();
        return gson.fromJson(readStr, ResourceSource.ListObject.class).getList();
    }

    /**
     * JSON shape shared by loading, saving and updating: an object with folders and list arrays.
     * The no-argument constructor lets Gson start from empty lists, so a key absent from the JSON
     * stays empty rather than null.
     */
    private static class ResourceInfoList {
        private final List<ResourceFolder> folders;
        private final List<ResourceInfo> list;

        private ResourceInfoList() {
            folders = new ArrayList<>();
            list = new ArrayList<>();
        }

        private ResourceInfoList(List<ResourceFolder> folders, List<ResourceInfo> list) {
            this.folders = folders;
            this.list = list;
        }

        public List<ResourceFolder> getFolders() {
            return folders;
        }

        public List<ResourceInfo> getList() {
            return list;
        }
    }

}
