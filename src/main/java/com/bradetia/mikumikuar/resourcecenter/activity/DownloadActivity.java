/*
 * Shows the download tasks that Wrappers currently holds, one row per task with its name, state
 * text, progress bar and cancel button. Each time the activity starts, onStart rebuilds the list
 * from Wrappers.getCurrentTasks(), and the adapter records each bound row's ViewHolder under the
 * task name. The two receivers registered in onCreate look up that holder by name and change the
 * row's progress and state in place, without rebuilding the list. Cancel tells the task's listener
 * first, then either raises the task's stop flag or removes its id from the system
 * DownloadManager.
 */
package com.bradetia.mikumikuar.resourcecenter.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.resourcecenter.wrappers.DownloadWrapper;
import com.bradetia.mikumikuar.resourcecenter.wrappers.DownloadWrapper.WrapperState;
import com.bradetia.mikumikuar.resourcecenter.wrappers.Wrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity to show the progress of downloading
 */
public class DownloadActivity extends Activity {

    // 所有当前Wrapper正在下载的列表 - download list
    private List<ListDataItem> listData = new ArrayList<ListDataItem>();

    // 与listData对应的Adapter - binded adapter of listData
    private ListViewAdapter listViewAdapter;

    // 名字到ViewHolder的Map
    private Map<String, ViewHolder> nameToViewHolderMap = new HashMap<String, ViewHolder>();

    // 其他组件资源在onCreate里面初始化 - components initialized in onCreate
    private DownloadManager downloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.download_list);
        // initialize the list with all currently downloading tasks
        ListView currentDownloadList = (ListView) findViewById(R.id.lstDownload);
        // The adapter is created here, before onStart, so the refreshListData call in onStart
        // finds it set and notifies it.
        listViewAdapter = new ListViewAdapter();
        currentDownloadList.setAdapter(listViewAdapter);

        // register receiver for progress change
        registerReceiver(progressReceiver, new IntentFilter(WebViewActivity.ACTION_PROGRESS_CHANGE));
        // register receiver for status change
        registerReceiver(statusReceiver, new IntentFilter(WebViewActivity.ACTION_STATUS_CHANGE));

        // retrieve the download manager system service
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public void onStart() {
        // update list data before show
        refreshListData();
        // The list is rebuilt every time the activity becomes visible, so tasks that started or
        // finished while it was hidden show up.
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // These calls pair with the registrations in onCreate. Between them the receivers stay
        // active even while the activity is stopped, so rows keep updating when hidden.
        unregisterReceiver(progressReceiver);
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * get the currently downloading tasks
     */
    private void refreshListData() {
        // This is a snapshot; later broadcasts only change rows already shown, and tasks added
        // afterwards appear at the next refreshListData. Rows follow the iteration order of the
        // returned map.
        Map<String, DownloadWrapper.ProgressListener> tasks = Wrappers.getCurrentTasks();
        List<ListDataItem> newListData = new ArrayList<ListDataItem>();
        for (Map.Entry<String, DownloadWrapper.ProgressListener> entry : tasks.entrySet()) {
            newListData.add(new ListDataItem(entry.getKey(), entry.getValue()));
        }
        // replace old list
        listData = newListData;
        // This guards against a call made before onCreate has created the adapter.
        if (listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * the receiver to retrieve progress change
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a name cannot be matched to a row and are dropped.
            String name = intent.getStringExtra("name");
            if (name == null) {
                return;
            }
            // A missing progress extra yields -1, which fails the check below and is ignored.
            int progress = intent.getIntExtra("progress", -1);
            if (progress >= 0) {
                // Map entries are never removed, and a recycled holder can stay mapped under an
                // old name. The name comparison confirms the holder still shows this task.
                ViewHolder viewHolder = nameToViewHolderMap.get(name);
                // update only if the viewHolder is available and the holder contains
                // the right data
                if (viewHolder != null && name.equals(viewHolder.name)) {
                    // Once the bar reaches 100, for example after a PROCESSING status, a late
                    // progress broadcast such as 80 is ignored, so the bar never moves backwards.
                    if (viewHolder.progressBar.getProgress() < 100) {
                        viewHolder.progressBar.setProgress(progress);
                    }
                }
            }
        }
    };

    /**
     * the receiver to retrieve status change
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("name");
            if (name == null) {
                return;
            }
            // A missing status extra yields -1 and is ignored.
            int status = intent.getIntExtra("status", -1);
            if (status >= 0) {
                ViewHolder viewHolder = nameToViewHolderMap.get(name);
                if (viewHolder != null && name.equals(viewHolder.name)) {
                    // update state text and success progress
                    viewHolder.txtState.setText(stateToText(status));
                    // 2: downloaded and processing, 4: processed
                    if (status == WrapperState.PROCESSING || status == WrapperState.COMPLETED) {
                        // Both processing and completed mean the download part is done, so the bar
                        // is shown full whatever the last progress value was.
                        viewHolder.progressBar.setProgress(100);
                    }
                }
            }

        }
    };

    /**
     * Backs the ListView with listData. getCount reads the field on each call, so replacing
     * listData and calling notifyDataSetChanged is enough to show a new snapshot. getItem and
     * getItemId return null and 0 for every position; getView reads listData directly.
     */
    private class ListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(DownloadActivity.this);

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. Its holder is kept as the
            // view's tag so later binds skip the findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.download_list_item, null);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtDownloadName);
                holder.txtState = (TextView) convertView.findViewById(R.id.txtStatus);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.prgDownload);
                holder.btnCancel = (Button) convertView.findViewById(R.id.btnCancelDownload);

                // all progress is from 0 to 100
                holder.progressBar.setMax(100);

                convertView.setTag(holder);
            } else {
                // In a recycled row the holder keeps its old mapping, and that mapping is
                // overwritten below once the new name is assigned.
                holder = (ViewHolder) convertView.getTag();
            }

            ListDataItem listDataItem = listData.get(position);

            // update text and progress
            final String name = listDataItem.name;
            // The receivers compare against this name to tell whether the holder still shows their
            // task.
            holder.name = name;
            holder.txtName.setText(holder.name);
            int state = listDataItem.listener.getState();
            holder.txtState.setText(stateToText(state));

            // 2: downloaded and processing, 4: processed
            if (state == WrapperState.PROCESSING || state == WrapperState.COMPLETED) {
                holder.progressBar.setProgress(100);
            } else {
                holder.progressBar.setProgress(listDataItem.listener.getPercent());
            }

            // add cancel listener on cancel button
            // prepare the final var for inner class use
            holder.btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is looked up when the button is clicked, not taken from
                    // listDataItem, so it reflects the tasks held at that moment.
                    DownloadWrapper.ProgressListener listener =
                            Wrappers.getCurrentTasks().get(name);

                    // cancel the task
                    listener.onCanceled();
                    // A stop flag under this name marks a task that Wrappers runs itself. Without
                    // one, the task is treated as a DownloadManager download and looked up by its
                    // recorded id.
                    AtomicBoolean stopFlag =
                            Wrappers.getCurrentStopFlags().get(name);
                    if (stopFlag != null) {
                        // stop wrappers
                        stopFlag.set(true);
                    } else {
                        // stop download manager
                        Long downloadId =
                                Wrappers.getCurrentDownloadId().get(name);
                        downloadManager.remove(downloadId);
                    }
                }
            });

            // record name to view holder to update its state and progress
            nameToViewHolderMap.put(name, holder);

            // Returns the inflated or recycled row.
            return convertView;
        }
    }

    /**
     * Maps a WrapperState code to the label shown in a row. Codes not listed, such as the -1
     * default for a missing extra, give an empty string.
     */
    private String stateToText(int state) {
        String text;
        switch (state) {
            case WrapperState.DOWNLOADING:
                text = "正在下载";
                break;
            case WrapperState.DOWNLOAD_FAILED:
                text = "下载失败";
                break;
            case WrapperState.PROCESSING:
                text = "下载完成，处理中";
                break;
            case WrapperState.PROCESS_FAILED:
                text = "处理失败";
                break;
            case WrapperState.COMPLETED:
                text = "处理完成";
                break;
            case WrapperState.CANCELED:
                text = "已取消";
                break;
            default:
                text = "";
        }
        return text;
    }

    /**
     * One row of the snapshot: a task name paired with the listener taken from Wrappers at refresh
     * time.
     */
    private class ListDataItem {

        private ListDataItem(String name, DownloadWrapper.ProgressListener listener) {
            this.name = name;
            this.listener = listener;
        }

        public String name;
        public DownloadWrapper.ProgressListener listener;
    }

    /**
     * Row views plus the name of the task the row currently shows. The receivers check that name
     * before touching the views.
     */
    private class ViewHolder {
        public String name;
        public TextView txtName;
        public TextView txtState;
        public ProgressBar progressBar;
        public Button btnCancel;
    }

}
