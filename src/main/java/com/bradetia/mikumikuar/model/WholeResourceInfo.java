/*
 * Holds the resource screen's state and stores it as JSON through Gson: all known models, motions
 * and music, the favourites, the single-model choice, and the multi-model pairs with their music,
 * camera and formation. load parses a new object from the storage file, or from the bundled asset
 * if that fails. It then fills null fields, wraps the lists with Collections.synchronizedList and
 * publishes the object in the static current field. save writes the calling instance. The static
 * path helpers read current and resolve each relative path through
 * ResourceActivity.relativePathToWholePath.
 */
package com.bradetia.mikumikuar.model;

import android.content.res.AssetManager;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.activity.ResourceActivity;
import com.bradetia.mikumikuar.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 资源页面显示的所有资源的状态信息
 */

public class WholeResourceInfo {
    /**
     * Appended to Options.getStorageRootPath() for both reading and writing, so load and save use
     * the same file.
     */
    private static final String JSON_PATH = "/MikuMikuAR/config/resources.json";
    /**
     * Read when storage is unavailable or the storage file cannot be read or parsed.
     */
    private static final String JSON_ASSET = "resources.json";

    // 加载时会替换current指向的对象
    private static volatile WholeResourceInfo current = new WholeResourceInfo();

    // 选择、已选择的资源及文件路径
    private volatile List<ResourceItem> selectedModels;
    /**
     * After load each single item is non-null, holding a createEmpty placeholder when the JSON had
     * none.
     */
    private volatile ResourceItem selectedMotion;
    private volatile ResourceItem selectedMusic;
    private volatile ResourceItem selectedCamera;
    /**
     * List order decides which motion goes with which model, and also the order of the lists the
     * static path helpers return.
     */
    private volatile List<ModelMotionPair> modelMotionPair;
    private volatile ResourceItem musicForMultiModel;
    private volatile ResourceItem cameraForMultiModel;
    private volatile boolean multiModel;    //是否为多人模式
    private volatile Formation formation;   //多人时，多个模型的阵型

    // 所有资源类别
    private volatile List<ResourceItem> allModels;
    private volatile List<ResourceItem> allMotions;
    private volatile List<ResourceItem> allMusic;

    // 收藏
    private volatile List<ResourceItem> favouriteModels;
    private volatile List<ResourceItem> favouriteMotions;
    private volatile List<ResourceItem> favouriteMusic;
    private volatile List<ResourceItem> favouriteCameras;

    /**
     * Gson builds instances through this constructor before setting fields, so formation stays
     * DEFAULT when the JSON has no formation entry.
     */
    public WholeResourceInfo() {
        formation = new Formation(Formation.Type.DEFAULT);
    }

    /**
     * 已选中的模型的绝对路径列表
     */
    public static ArrayList<String> getSelectedModelPathListSingle() {
        // Needs current to come from load; the instance present before that has a null
        // selectedModels list.
        List<ResourceItem> selectedModels = getCurrent().getSelectedModels();

        ArrayList<String> ret = new ArrayList<String>(selectedModels.size());
        for (ResourceItem item : selectedModels) {
            ret.add(ResourceActivity.relativePathToWholePath(item.getPath()));
        }
        return ret;
    }

    /**
     * 已选中的多人模式模型的绝对路径列表
     */
    public static ArrayList<String> getSelectedModelPathListMulti() {
        List<ModelMotionPair> modelMotionPair = getCurrent().getModelMotionPairs();
        ArrayList<String> ret = new ArrayList<String>(modelMotionPair.size());
        for (ModelMotionPair item : modelMotionPair) {
            // Index i here matches index i of getSelectedMotionPathListMulti, since both walk the
            // same pair list in order.
            ret.add(ResourceActivity.relativePathToWholePath(item.getModel().getPath()));
        }
        return ret;
    }

    /**
     * 已选中的多人模式动作的绝对路径列表
     */
    public static ArrayList<String> getSelectedMotionPathListMulti() {
        List<ModelMotionPair> modelMotionPair = getCurrent().getModelMotionPairs();
        ArrayList<String> ret = new ArrayList<String>(modelMotionPair.size());
        for (ModelMotionPair item : modelMotionPair) {
            ret.add(ResourceActivity.relativePathToWholePath(item.getMotion().getPath()));
        }
        return ret;
    }

    /**
     * Fills each field Gson left null: lists become empty lists and single items become empty
     * placeholders. formation is not handled here.
     */
    private void setEmptyListIfNull() {
        if (selectedModels == null) {
            selectedModels = Lists.newArrayList();
        }
        if (allModels == null) {
            allModels = Lists.newArrayList();
        }
        if (allMotions == null) {
            allMotions = Lists.newArrayList();
        }
        if (allMusic == null) {
            allMusic = Lists.newArrayList();
        }
        if (favouriteModels == null) {
            favouriteModels = Lists.newArrayList();
        }
        if (favouriteMotions == null) {
            favouriteMotions = Lists.newArrayList();
        }
        if (favouriteMusic == null) {
            favouriteMusic = Lists.newArrayList();
        }
        if (favouriteCameras == null) {
            favouriteCameras = Lists.newArrayList();
        }
        if (modelMotionPair == null) {
            modelMotionPair = Lists.newArrayList();
        }
        if (selectedMotion == null) {
            selectedMotion = ResourceItem.createEmpty();
        }
        if (selectedMusic == null) {
            selectedMusic = ResourceItem.createEmpty();
        }
        if (selectedCamera == null) {
            selectedCamera = ResourceItem.createEmpty();
        }
        if (musicForMultiModel == null) {
            musicForMultiModel = ResourceItem.createEmpty();
        }
        if (cameraForMultiModel == null) {
            cameraForMultiModel = ResourceItem.createEmpty();
        }
    }

    private void synchronizeAllLists() {
        // Must run first, since Collections.synchronizedList rejects a null list with
        // NullPointerException.
        setEmptyListIfNull();
        // The single-item fields are plain references and are not wrapped; only the lists are.
        allModels = Collections.synchronizedList(allModels);
        allMotions = Collections.synchronizedList(allMotions);
        allMusic = Collections.synchronizedList(allMusic);

        favouriteModels = Collections.synchronizedList(favouriteModels);
        favouriteMotions = Collections.synchronizedList(favouriteMotions);
        favouriteMusic = Collections.synchronizedList(favouriteMusic);
        favouriteCameras = Collections.synchronizedList(favouriteCameras);

        selectedModels = Collections.synchronizedList(selectedModels);
        modelMotionPair = Collections.synchronizedList(modelMotionPair);
    }

    /**
     * 加载选择信息。sd卡上的文件无法读取时，改为从assets读取。
     *
     * @return 总是返回true
     * @throws IOException 当需要从assets读取且assets的资源文件无法读取时抛出
     */
    public synchronized boolean load(AssetManager assetManager) throws IOException {
        // The storage root can be null, in which case the asset is read directly.
        String sdPath = Options.getStorageRootPath();
        if (sdPath != null) {
            try {
                // Any exception, including a missing file or malformed JSON, leads to the asset
                // fallback; a failure there propagates as IOException.
                loadFromFile(sdPath + JSON_PATH);
            } catch (Exception e) {
                loadFromAssets(JSON_ASSET, assetManager);
            }
        } else {
            loadFromAssets(JSON_ASSET, assetManager);
        }
        // current is replaced rather than this object, so the caller's instance keeps its old data
        // and the new state must be fetched with getCurrent.
        return true;
    }

    /**
     * 保存选择信息。
     *
     * @throws IOException 当sd卡不存在时抛出
     */
    public synchronized void save() throws IOException {
        String sdPath = Options.getStorageRootPath();
        if (sdPath == null) {
            throw new IOException("Sd卡不存在");
        } else {
            Gson gson = new Gson();
            // Serializes this instance's fields; the static constants and current are skipped
            // because Gson ignores static fields.
            String json = gson.toJson(this);
            File file = new File(sdPath + JSON_PATH);
            // Creates the config directories under the storage root so that the first save does
            // not fail on a missing parent.
            Files.createParentDirs(file);
            FileUtils.writeStringToFile(file, json);
        }
    }

    private void loadFromFile(String fileName) throws IOException {
        String readStr = FileUtils.readFileContent(fileName);
        Gson gson = new Gson();
        // Parses into a new object instead of filling this one, so a parse failure leaves current
        // unchanged.
        WholeResourceInfo wholeResourceInfo = gson.fromJson(readStr, WholeResourceInfo.class);
        // Fields are filled and lists wrapped before the object is published, so no reader of
        // current sees it half prepared.
        wholeResourceInfo.synchronizeAllLists();
        current = wholeResourceInfo;
    }

    private void loadFromAssets(String fileName, AssetManager assetManager) throws IOException {
        // Same steps as loadFromFile, only the JSON text comes from the app assets.
        String readStr = FileUtils.readFromAssets(fileName, assetManager);
        Gson gson = new Gson();
        WholeResourceInfo wholeResourceInfo = gson.fromJson(readStr, WholeResourceInfo.class);
        wholeResourceInfo.synchronizeAllLists();
        current = wholeResourceInfo;
    }

    public List<ResourceItem> getSelectedModels() {
        return selectedModels;
    }

    public void setSelectedModels(List<ResourceItem> selectedModels) {
        // Changes made through the caller's original reference bypass the wrapper's lock.
        this.selectedModels = Collections.synchronizedList(selectedModels);
    }

    public ResourceItem getSelectedMotion() {
        return selectedMotion;
    }

    public void setSelectedMotion(ResourceItem selectedMotion) {
        this.selectedMotion = selectedMotion;
    }

    public ResourceItem getSelectedMusic() {
        return selectedMusic;
    }

    public void setSelectedMusic(ResourceItem selectedMusic) {
        this.selectedMusic = selectedMusic;
    }

    public ResourceItem getSelectedCamera() {
        return selectedCamera;
    }

    public void setSelectedCamera(ResourceItem selectedCamera) {
        this.selectedCamera = selectedCamera;
    }

    public void setCameraForMultiModel(ResourceItem cameraForMultiModel) {
        this.cameraForMultiModel = cameraForMultiModel;
    }

    public List<ResourceItem> getAllModels() {
        return allModels;
    }

    public void setAllModels(List<ResourceItem> allModels) {
        this.allModels = Collections.synchronizedList(allModels);
    }

    public List<ResourceItem> getAllMotions() {
        return allMotions;
    }

    public void setAllMotions(List<ResourceItem> allMotions) {
        this.allMotions = Collections.synchronizedList(allMotions);
    }

    public List<ResourceItem> getAllMusic() {
        return allMusic;
    }

    public void setAllMusic(List<ResourceItem> allMusic) {
        this.allMusic = Collections.synchronizedList(allMusic);
    }

    public List<ResourceItem> getFavouriteModels() {
        return favouriteModels;
    }

    public void setFavouriteModels(List<ResourceItem> favouriteModels) {
        this.favouriteModels = Collections.synchronizedList(favouriteModels);
    }

    public List<ResourceItem> getFavouriteMotions() {
        return favouriteMotions;
    }

    public void setFavouriteMotions(List<ResourceItem> favouriteMotions) {
        this.favouriteMotions = Collections.synchronizedList(favouriteMotions);
    }

    public List<ResourceItem> getFavouriteMusic() {
        return favouriteMusic;
    }

    public void setFavouriteMusic(List<ResourceItem> favouriteMusic) {
        this.favouriteMusic = Collections.synchronizedList(favouriteMusic);
    }

    public List<ResourceItem> getFavouriteCameras() {
        return favouriteCameras;
    }

    public void setFavouriteCameras(List<ResourceItem> favouriteCameras) {
        // Stores the list as given, without the synchronizedList wrap that most of the other list
        // setters add.
        this.favouriteCameras = favouriteCameras;
    }

    public boolean isMultiModel() {
        return multiModel;
    }

    public void setMultiModel(boolean multiModel) {
        this.multiModel = multiModel;
    }

    public List<ModelMotionPair> getModelMotionPairs() {
        return modelMotionPair;
    }

    public void setModelMotionPair(List<ModelMotionPair> modelMotionPair) {
        // Stored as given, without a synchronizedList wrap.
        this.modelMotionPair = modelMotionPair;
    }

    public ResourceItem getMusicForMultiModel() {
        return musicForMultiModel;
    }

    public ResourceItem getCameraForMultiModel() {
        return cameraForMultiModel;
    }

    public void setMusicForMultiModel(ResourceItem musicForMultiModel) {
        this.musicForMultiModel = musicForMultiModel;
    }

    public Formation getFormation() {
        return formation;
    }

    /**
     * 根据所有ResourceItems的path，构造从路径到ResourceItem的映射
     */
    public Multimap<String, ResourceItem> generatePathToResourceItemMap() {
        // HashMultimap keeps several items under one path and drops only entries that are equal by
        // equals. ResourceItem has no equals override, so distinct objects that share a path all
        // remain.
        Multimap<String, ResourceItem> ret = HashMultimap.create();

        // Each list and item must be non-null, which load ensures. selectedCamera,
        // cameraForMultiModel and favouriteCameras are not put into the map.
        putResourceItemListToPathMap(ret, selectedModels);
        putResourceItemListToPathMap(ret, allModels);
        putResourceItemListToPathMap(ret, allMotions);
        putResourceItemListToPathMap(ret, allMusic);
        putResourceItemListToPathMap(ret, favouriteModels);
        putResourceItemListToPathMap(ret, favouriteMotions);
        putResourceItemListToPathMap(ret, favouriteMusic);

        putResourceItemToPathMap(ret, selectedMotion);
        putResourceItemToPathMap(ret, selectedMusic);

        putResourceItemToPathMap(ret, musicForMultiModel);

        // Each pair adds both its items, so a path used in a pair also appears next to its entries
        // from the other lists.
        for (ModelMotionPair pair : modelMotionPair) {
            putResourceItemToPathMap(ret, pair.getModel());
            putResourceItemToPathMap(ret, pair.getMotion());
        }

        return ret;
    }

    private void putResourceItemToPathMap(Multimap<String, ResourceItem> map,
                                          ResourceItem item) {
        // A null item throws NullPointerException; a createEmpty placeholder is stored under its
        // empty path.
        map.put(item.getPath(), item);
    }

    private void putResourceItemListToPathMap(Multimap<String, ResourceItem> map,
                                              List<ResourceItem> itemList) {
        for (ResourceItem item : itemList) {
            map.put(item.getPath(), item);
        }
    }

    public void setFormation(Formation formation) {
        this.formation = formation;
    }

    /**
     * Returns whatever the last successful load published. Before that it is the instance made at
     * class initialization, whose lists are null. Callers should load first and fetch again
     * afterwards rather than keep an older reference.
     */
    public static WholeResourceInfo getCurrent() {
        return current;
    }
}
