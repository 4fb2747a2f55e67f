/*
 * Tracks downloads handed to the system DownloadManager and reports on them. onStartCommand
 * registers a download id with its parsed resource, after-download actions, store type and a named
 * listener in shared maps. A background thread polls each registered id once a second and turns
 * byte counts into progress broadcasts. The completion receiver drops the id from the maps, checks
 * the final status and passes the file to ResourceProcessors for asynchronous processing into the
 * model or motion store. Listener state changes become status broadcasts, and each stage is shown
 * as a notification.
 */
package com.bradetia.mikumikuar.resourcecenter.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.Gson;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.resourcecenter.activity.ResourceCenterActivity;
import com.bradetia.mikumikuar.resourcecenter.activity.WebViewActivity;
import com.bradetia.mikumikuar.resourcecenter.model.AfterDownloadAction;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.model.UserMaunal;
import com.bradetia.mikumikuar.resourcecenter.options.Paths;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.ResourceCenter;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.ResourceProcessors;
import com.bradetia.mikumikuar.resourcecenter.wrappers.DownloadWrapper;
import com.bradetia.mikumikuar.resourcecenter.wrappers.DownloadWrapper.WrapperState;
import com.bradetia.mikumikuar.resourcecenter.wrappers.Wrappers;
import com.bradetia.mikumikuar.utils.Log;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadMonitorService extends Service {
    private static final String TAG = "DownloadMonitorService";
    private Context context;
    private IBinder binder = new DownloadMonitorServiceBinder();
    DownloadManager downloadManager;
    private final Thread progressMonitorThread;

    /**
     * All four maps are keyed by DownloadManager download id. They are written on the main thread
     * while the polling thread iterates the listener map, and ConcurrentHashMap iteration
     * tolerates entries being added or removed during a pass.
     */
    private Map<Long, ResourceInfo> idToDownloadResourceMap = new ConcurrentHashMap<>();
    private Map<Long, List<AfterDownloadAction>> idToActionMap = new ConcurrentHashMap<Long, List<AfterDownloadAction>>();
    /**
     * Resource type per id, read once at completion to choose the store path.
     */
    private Map<Long, Integer> idToTypeMap = new ConcurrentHashMap<Long, Integer>();
    private Map<Long, ManagerDownloadListener> idToListenerMap = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
       return binder;
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadManager == null) {
                return;
            }

            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // -1 when the extra is absent, which matches no tracked id and so is ignored
                // below.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                final ResourceInfo downloadedResource = idToDownloadResourceMap.get(id);
                final ManagerDownloadListener listener = idToListenerMap.get(id);
                List<AfterDownloadAction> afterDownloadActions = idToActionMap.get(id);
                // Downloads not registered through onStartCommand, and repeated completion
                // broadcasts for one id, stop here. Removing the listener entry first also takes
                // the id out of the polling loop.
                if (downloadedResource == null) {
                    return;
                } else {
                    idToDownloadResourceMap.remove(id);
                    idToActionMap.remove(id);
                    idToListenerMap.remove(id);
                }

                Cursor c = null;
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    c = downloadManager.query(query);
                    // An id no longer known to DownloadManager yields no row, and nothing more is
                    // reported for it.
                    if (c.moveToFirst()) {
                        // Any final status other than success marks the listener DOWNLOAD_FAILED
                        // and skips processing.
                        if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                            listener.onDownloadFailed(null);
                            return;
                        }
                        listener.onDownloadCompleted();
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (uriString == null) {
                            return;
                        }
                        // The download id cast to int is the notification id, so the processing,
                        // done and error notices for one download replace each other.
                        showInform(downloadedResource.getTitle() + " 下载完成,正在处理", "正在自动进行解压缩等操作",(int)id);
                        File file = new File(new URI(uriString));
                        Integer type = idToTypeMap.get(id);
                        idToTypeMap.remove(id);
                        // Only RESOURCE_TYPE_MODEL goes to the model store; any other type, or no
                        // recorded type, goes to the motion store.
                        String targetPath = (type != null && type.equals(ResourceCenter.RESOURCE_TYPE_MODEL)) ? Paths.MODEL_STORE_PATH : Paths.MOTION_STORE_PATH;
                        // Runs the stored after-download actions on the file; the callbacks move
                        // the listener to COMPLETED or PROCESS_FAILED and update the same
                        // notification.
                        ResourceProcessors.processDownloadedAsync(file, targetPath  , downloadedResource, afterDownloadActions, new ResourceProcessors.ProcessCompleteListener() {
                            @Override
                            public void onProcessCompleted(ResourceInfo resourceInfo) {
                                listener.onProcessCompleted();
                                showInform(downloadedResource.getTitle() + " 处理完成", "现在您可以使用这个资源了",(int)id);
                            }

                            @Override
                            public void onError(ResourceInfo resourceInfo, Throwable t) {
                                listener.onProcessFailed(t);
                                showInform(downloadedResource.getTitle() + " 处理出错", "您可以尝试到存储器的MikuMikuAR文件夹下手动解压这个文件", (int) id);
                            }
                        });
                        Log.i(TAG, " download complete! id : " + id + ", uri:" + uriString);
                    }
                } catch (URISyntaxException e) {

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }


            }
        }
    };

    /**
     * The polling thread starts in the constructor, before onCreate sets downloadManager, and
     * loops until onDestroy interrupts it.
     */
    public DownloadMonitorService() {
        // Polls the download manager every second and reports progress to the listeners
        progressMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    for (Map.Entry<Long, ManagerDownloadListener> entry : idToListenerMap.entrySet()) {
                        long id = entry.getKey();
                        int percent = queryPercentById(id);
                        // -1 means DownloadManager has no row for this id, so the id is skipped
                        // for this pass.
                        if(percent < 0){
                            continue;
                        }
                        ManagerDownloadListener listener = entry.getValue();
                        // The listener broadcasts only when the percent changes, so a stalled
                        // download sends nothing even though it is polled every second.
                        listener.onProgressChanged(percent);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        progressMonitorThread.start();
    }

    /**
     * Reads downloaded and total bytes for one id and returns the whole percent, truncated: 512 of
     * 2048 bytes gives 25, and 2047 of 2048 gives 99.
     */
    private int queryPercentById(long id) {
        Cursor cursor = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        try{
            cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                long size = cursor.getLong(sizeIndex);
                long downloaded = cursor.getLong(downloadedIndex);
                double progress = 0.0;
                // A total of -1 means the size is not yet known; progress then stays 0 instead of
                // going negative.
                if (size != -1)
                    progress = downloaded * 100.0 / size;
                return (int) progress;
            }
            return -1;
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Returns the status column as a string for one id, or an empty string when DownloadManager
     * has no row for it.
     */
    private String queryStatusById(long downloadId) {
        Cursor cursor = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try{
            cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                return cursor.getString(columnIndex);
            }
            return "";
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }


    /**
     * Returned to every binding client; getService is package-private, so only code in this
     * package can reach the service instance through it.
     */
    public class DownloadMonitorServiceBinder extends Binder{
        DownloadMonitorService getService(){
            return DownloadMonitorService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate");
        // The manager is set before the receiver is registered, so the receiver's null check
        // passes for every broadcast it gets.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The application context outlives this service, and showInform builds its intent and
        // notification with it.
        context = getApplicationContext();
        super.onCreate();
    }


    /**
     * Posts a notification that opens the resource center when tapped.
     */
    public void showInform(String title, String message, int id){
        Intent intent = new Intent(context, ResourceCenterActivity.class);
        // Request code 0 and flags 0 give every notification the same PendingIntent, which only
        // opens the resource center.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = new Notification(R.drawable.notification, "MikuMikuAR", System.currentTimeMillis());
        notification.setLatestEventInfo(context, title, message, pi);
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(id, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"onStartCommand");

        // With START_STICKY the system may restart the service with a null intent, which registers
        // nothing.
        if(intent != null) {
            long id = intent.getLongExtra("id", 0);
            // 0, the default for a missing id extra, is treated as no download.
            if (id == 0) {
                return START_STICKY;
            }
            String resourceInfoJson;
            if ((resourceInfoJson = intent.getStringExtra("info")) != null && (resourceInfoJson.length() != 0)) {
                ResourceInfo resourceInfo = null;
                try {
                    // Unparseable JSON leaves resourceInfo null, so the id is not tracked.
                    resourceInfo = new Gson().fromJson(resourceInfoJson, ResourceInfo.class);
                } catch (Exception e) {

                }
                if (resourceInfo != null) {
                    int manualIndex = intent.getIntExtra("manualIndex", -1);
                    // The index must lie within the resource's user manual list, and that manual's
                    // after-download actions are the ones run on completion. A missing or negative
                    // index tracks nothing.
                    if (manualIndex >= 0) {
                        idToDownloadResourceMap.put(id, resourceInfo);
                        idToActionMap.put(id, resourceInfo.getUserMaunals().get(manualIndex).getAfterDownloadActions());
                        // The listener name is unique among current tasks. It is the key in both
                        // Wrappers maps and the name extra of every broadcast for this download.
                        ManagerDownloadListener listener = new ManagerDownloadListener(generateWrapperDownloadListenerName(resourceInfo.getTitle()));
                        idToListenerMap.put(id, listener);
                        Wrappers.getCurrentTasks().put(listener.getName(), listener);
                        Wrappers.getCurrentDownloadId().put(listener.getName(), id);
                        // A missing type extra defaults to the model type.
                        int type = intent.getIntExtra("type", ResourceCenter.RESOURCE_TYPE_MODEL);
                        idToTypeMap.put(id, type);
                    }
                }
            }
        }
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        unregisterReceiver(downloadReceiver);
        progressMonitorThread.interrupt();
        super.onDestroy();
    }

    /**
     * Returns the title if no current task uses it, else the first free numbered suffix: with Miku
     * and Miku-1 taken, the result is Miku-2.
     */
    private static String generateWrapperDownloadListenerName(String title) {
        if(!Wrappers.getCurrentTasks().containsKey(title)){
            return title;
        }else{
            int i = 1;
            while(true){
                if(!Wrappers.getCurrentTasks().containsKey(title + "-" + i)){
                    return title + "-" + i;
                }else{
                    i++;
                }
            }
        }
    }


    /**
     * Keeps the last percent and state for one download. The polling thread, the receiver and the
     * processing callbacks write them while other code reads them, hence volatile.
     */
    private class ManagerDownloadListener implements DownloadWrapper.ProgressListener {
        private volatile int percent = 0;
        /**
         * Starts as DOWNLOADING. Completion moves it to PROCESSING and then to COMPLETED or
         * PROCESS_FAILED; a failed download goes straight to DOWNLOAD_FAILED.
         */
        private volatile int state = WrapperState.DOWNLOADING;
        private final String name;

        private ManagerDownloadListener(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public void onProgressChanged(int percent) {
            // Repeated values, such as 40 followed by 40, send only one broadcast.
            if(this.percent != percent){
                this.percent = percent;
                sendDownloadProgressBroadcast(name, percent);
            }
        }

        @Override
        public void onDownloadCompleted() {
            state = WrapperState.PROCESSING;
            sendDownloadStatusBroadcast(name, state);
        }

        @Override
        public void onProcessCompleted() {
            state = WrapperState.COMPLETED;
            sendDownloadStatusBroadcast(name, state);
        }

        @Override
        public void onDownloadFailed(Throwable t) {
            state = WrapperState.DOWNLOAD_FAILED;
            sendDownloadStatusBroadcast(name, state);
        }

        @Override
        public void onProcessFailed(Throwable t) {
            state = WrapperState.PROCESS_FAILED;
            sendDownloadStatusBroadcast(name, state);
        }

        @Override
        public void onCanceled() {
            state = WrapperState.CANCELED;
            sendDownloadStatusBroadcast(name, state);
        }

        @Override
        public int getPercent() {
            return percent;
        }

        @Override
        public int getState() {
            return state;
        }
    }

    /**
     * Receivers match progress to a task by the name extra, the same key used in the Wrappers
     * maps.
     */
    private void sendDownloadProgressBroadcast(String name, int progress) {
        Intent intent = new Intent(WebViewActivity.ACTION_PROGRESS_CHANGE);
        intent.putExtra("name", name);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }

    private void sendDownloadStatusBroadcast(String name, int status) {
        Intent intent = new Intent(WebViewActivity.ACTION_STATUS_CHANGE);
        intent.putExtra("name", name);
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

}
