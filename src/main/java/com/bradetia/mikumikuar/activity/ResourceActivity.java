/*
 * Lets the user pick the models, motions, music and camera for a scene and returns the chosen file
 * paths to the caller. All state lives in the shared WholeResourceInfo.getCurrent() object:
 * onCreate loads it from the assets, buttons and list rows edit it directly or launch
 * ResourceSelectListActivity with a mode, and onActivityResult re-reads it through updateUIByData
 * to refresh every view. A check box switches between a single-model panel (a model list plus one
 * motion, music and camera) and a multi-model panel (model and motion pairs plus their own music
 * and camera). OK saves the object and hands the paths back in a result intent, while Cancel just
 * finishes. Two list adapters render the shared lists and load previews on the local IO executor,
 * using a per-row index to drop results that arrive after a row was recycled.
 */
package com.bradetia.mikumikuar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.activity.components.TipOnce;
import com.bradetia.mikumikuar.model.Formation;
import com.bradetia.mikumikuar.model.ModelMotionPair;
import com.bradetia.mikumikuar.model.ResourceItem;
import com.bradetia.mikumikuar.model.WholeResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.activity.ResourceCenterActivity;
import com.bradetia.mikumikuar.resourcecenter.globalresource.GlobalExecutors;
import com.bradetia.mikumikuar.utils.FileUtils;
import com.bradetia.mikumikuar.utils.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResourceActivity extends Activity {
    /**
     * Request code shared by every launch of ResourceSelectListActivity; onActivityResult treats
     * any non-cancelled result carrying it as a cue to refresh the whole screen.
     */
    private static final int REQ_SELECT = 1;
    private ListView modelListView;
    private ListView modelMotionPairListView;

    private RelativeLayout lytMotion;
    private RelativeLayout lytMusic;
    private RelativeLayout lytCamera;

    private RelativeLayout lytMusicMulti;
    private RelativeLayout lytCameraMulti;

    /**
     * Each of these holds the view returned by fillLayoutWithResourceChooseItem, which is the
     * layout container itself, so later findViewById calls search the chooser item inflated inside
     * it.
     */
    private View motionView;
    private View musicView;
    private View cameraView;
    private View musicMultiView;
    private View cameraMultiView;

    private CheckBox chkMultiModel;
    private TextView txtFormationName;

    /**
     * Panels shown one at a time by updateUIByMultiModelMode, following the multi-model flag.
     */
    private RelativeLayout lytSingle;
    private RelativeLayout lytMulti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resource_usage);

        // Loading must come before initUI, which reads the selections from this shared object; on
        // an IOException the stack trace is printed and the screen is still built from whatever
        // state the object already holds.
        try {
            WholeResourceInfo.getCurrent().load(getAssets());
        } catch (IOException e) {
            e.printStackTrace();
        }

        initUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection leaves the shared state as it was, so there is nothing to refresh.
        if (resultCode == RESULT_CANCELED)
            return;

        switch (requestCode) {
            case REQ_SELECT:
                // The selector edits WholeResourceInfo.getCurrent() itself, so the returned intent
                // is not read; the screen is simply re-synced from the shared object.
                updateUIByData();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the views, builds the five fixed chooser items, attaches the two adapters and wires
     * every button; it runs once from onCreate, after the resources have been loaded.
     */
    private void initUI() {
        modelListView = findViewById(R.id.lsvSelectedModel);
        modelMotionPairListView = findViewById(R.id.lsvSelectedModelMotion);

        lytMotion = findViewById(R.id.lytSelectedMotion);
        lytMusic = findViewById(R.id.lytSelectedMusic);
        lytCamera = findViewById(R.id.lytSelectedCamera);

        lytMusicMulti = findViewById(R.id.lytSelectedMusicMulti);
        lytCameraMulti = findViewById(R.id.lytSelectedCameraMulti);

        LayoutInflater inflater = getLayoutInflater();
        WholeResourceInfo resources = WholeResourceInfo.getCurrent();

        // Each call inflates one chooser item into its container and makes that item's button open
        // the selector in the given mode.
        motionView = fillLayoutWithResourceChooseItem(inflater, lytMotion,
                ResourceSelectListActivity.MODE_MOTION);
        musicView = fillLayoutWithResourceChooseItem(inflater, lytMusic,
                ResourceSelectListActivity.MODE_MUSIC);
        cameraView = fillLayoutWithResourceChooseItem(inflater, lytCamera,
                ResourceSelectListActivity.MODE_CAMERA);
        musicMultiView = fillLayoutWithResourceChooseItem(inflater, lytMusicMulti,
                ResourceSelectListActivity.MODE_MUSIC_MULTI);
        cameraMultiView = fillLayoutWithResourceChooseItem(inflater, lytCameraMulti,
                ResourceSelectListActivity.MODE_CAMERA_MULTI);

        // A null selection leaves the item with the layout's default contents, because
        // updateViewByResourceItem returns early.
        updateViewByResourceItem(motionView, resources.getSelectedMotion());
        updateViewByResourceItem(musicView, resources.getSelectedMusic());
        updateViewByResourceItem(cameraView, resources.getSelectedCamera());
        updateViewByResourceItem(musicMultiView, resources.getMusicForMultiModel());
        updateViewByResourceItem(cameraMultiView, resources.getCameraForMultiModel());

        modelListView.setAdapter(new ModelListViewAdapter());
        modelMotionPairListView.setAdapter(new ModelMotionListViewAdapter());

        ImageButton btnAddModel = findViewById(R.id.btnAddModel);
        btnAddModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectActivity(ResourceSelectListActivity.MODE_MODEL);
            }
        });

        ImageButton btnClearModel = findViewById(R.id.btnClearModel);
        btnClearModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared list and then notifying makes the ListView re-query
                // getCount, which now returns zero.
                WholeResourceInfo.getCurrent().getSelectedModels().clear();
                ((BaseAdapter) modelListView.getAdapter()).notifyDataSetChanged();
            }
        });

        ImageButton btnAddModelMotion = findViewById(R.id.btnAddModelMotion);
        btnAddModelMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectActivity(ResourceSelectListActivity.MODE_MODEL_MULTI);
            }
        });

        ImageButton btnClearModelMotion = findViewById(R.id.btnClearModelMotion);
        btnClearModelMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the model list: empty the shared pair list, then tell the
                // adapter so the rows disappear.
                WholeResourceInfo.getCurrent().getModelMotionPairs().clear();
                ((BaseAdapter) modelMotionPairListView.getAdapter()).notifyDataSetChanged();
            }
        });

        Button btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WholeResourceInfo resourceInfo = WholeResourceInfo.getCurrent();
                // The count checked depends on the mode: pairs in multi-model mode, plain models
                // otherwise; for example, 6 pairs in multi mode trigger the check, while 6
                // single-mode models left over from earlier do not.
                if ((resourceInfo.isMultiModel() && resourceInfo.getModelMotionPairs().size() > 5) ||
                        (!resourceInfo.isMultiModel() && resourceInfo.getSelectedModels().size() > 5)) {
                    // When showOnceTip returns true the click ends here without saving or
                    // finishing; otherwise it falls through and the selection is accepted as is.
                    if (TipOnce.getInstance().showOnceTip(ResourceActivity.this,
                            TipOnce.Tip.TOO_MANY_MODEL, true)) {
                        return;
                    }
                }

                // A failed save only prints the stack trace; the result is still returned as
                // RESULT_OK with the in-memory selection.
                try {
                    WholeResourceInfo.getCurrent().save();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent intent = buildResultIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Started without a request code, so coming back from the resource center does not run
        // updateUIByData.
        Button btnResourceCenter = findViewById(R.id.btnResourceCenter);
        btnResourceCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResourceActivity.this, ResourceCenterActivity.class);
                startActivity(intent);
            }
        });

        txtFormationName = findViewById(R.id.txtFormationName);
        // Shows the formation type already stored, before the dialog is ever opened.
        updateUIFormationName();
        Button btnFormation = findViewById(R.id.btnFormation);
        btnFormation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = {"按动作", "横排", "方阵"};
                new AlertDialog.Builder(ResourceActivity.this).setTitle("选择队形")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The clicked position maps to a formation type in the order of
                                // the items array; any other position returns without touching the
                                // label.
                                switch (item) {
                                    case 0:  // by motion
                                        WholeResourceInfo.getCurrent().getFormation()
                                                .setType(Formation.Type.DEFAULT);
                                        break;
                                    case 1:  // line
                                        WholeResourceInfo.getCurrent().getFormation()
                                                .setType(Formation.Type.HORIZONTAL);
                                        break;
                                    case 2:  // square
                                        WholeResourceInfo.getCurrent().getFormation()
                                                .setType(Formation.Type.SQUARE);
                                        break;
                                    default:
                                        return;
                                }
                                updateUIFormationName();
                            }
                        }).show();
            }
        });

        lytSingle = findViewById(R.id.lytSingle);
        lytMulti = findViewById(R.id.lytMulti);
        chkMultiModel = findViewById(R.id.chkMultiModel);
        // The panel and check state are applied before the listener is attached, so restoring the
        // saved mode neither shows the tip nor writes the flag back.
        updateUIByMultiModelMode(WholeResourceInfo.getCurrent().isMultiModel());
        chkMultiModel.setChecked(WholeResourceInfo.getCurrent().isMultiModel());
        chkMultiModel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tip is offered only when switching the multi-model mode on, never when
                // switching it off.
                if (isChecked) {
                    TipOnce.getInstance().showOnceTip(ResourceActivity.this,
                            TipOnce.Tip.ABOUT_MULTI_MODEL_DISPLAY, true);
                }

                // The flag is written to the shared object before the panels swap, so later reads
                // such as buildResultIntent match the visible panel.
                WholeResourceInfo.getCurrent().setMultiModel(isChecked);
                updateUIByMultiModelMode(isChecked);
            }
        });
    }

    /**
     * Passing container as the inflate root attaches the item to it and returns container itself;
     * chooseMode is captured per item so each button opens the selector in its own mode.
     */
    private View fillLayoutWithResourceChooseItem(LayoutInflater inflater,
                                                  RelativeLayout container, final int chooseMode) {
        View inflatedView = inflater.inflate(R.layout.model_choose_list_item, container);
        Button btnAction = inflatedView.findViewById(R.id.btnResourceAction);
        // The same layout also serves the single-model list rows, so the button label is set here
        // for each use.
        btnAction.setText("更换");
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSelectActivity(chooseMode);
            }
        });
        return inflatedView;
    }

    /**
     * Reads the label from the current formation type, so it has to be called again after every
     * setType.
     */
    private void updateUIFormationName() {
        txtFormationName.setText(WholeResourceInfo.getCurrent().getFormation().getType().getName());
    }

    private void updateUIByMultiModelMode(boolean multiModel) {
        if (multiModel) {
            lytSingle.setVisibility(View.GONE);
            lytMulti.setVisibility(View.VISIBLE);
        } else {
            lytSingle.setVisibility(View.VISIBLE);
            lytMulti.setVisibility(View.GONE);
        }
    }

    /**
     * 根据当前的资源选择情况，组织成结果intent。
     *
     * @return 构造的结果intent
     */
    private Intent buildResultIntent() {
        Intent intent = new Intent();
        WholeResourceInfo resources = WholeResourceInfo.getCurrent();

        // The extras differ by mode: multi mode sends a motion list next to the model list, while
        // single mode sends one motionPath; music and camera come from the mode's own selections
        // and are turned into whole paths.
        boolean isMulti = resources.isMultiModel();
        intent.putExtra("isMulti", isMulti);
        if (isMulti) {
            // Both lists come from static helpers on WholeResourceInfo rather than from the
            // resources instance.
            intent.putStringArrayListExtra("modelList", WholeResourceInfo.getSelectedModelPathListMulti());
            intent.putStringArrayListExtra("motionList", WholeResourceInfo.getSelectedMotionPathListMulti());
            intent.putExtra("musicPath", relativePathToWholePath(resources.getMusicForMultiModel().getPath()));
            intent.putExtra("cameraPath", relativePathToWholePath(resources.getCameraForMultiModel().getPath()));
        } else {
            ArrayList<String> modelPathList = WholeResourceInfo.getSelectedModelPathListSingle();
            intent.putStringArrayListExtra("modelList", modelPathList);
            intent.putExtra("musicPath", relativePathToWholePath(resources.getSelectedMusic().getPath()));
            intent.putExtra("motionPath", relativePathToWholePath(resources.getSelectedMotion().getPath()));
            intent.putExtra("cameraPath", relativePathToWholePath(resources.getSelectedCamera().getPath()));
        }
        return intent;
    }

    private void startSelectActivity(int mode) {
        startSelectActivity(mode, null);
    }

    /**
     * index is added only when given, so adding a model sends just the mode while the change
     * buttons of a pair row also send that row's position.
     */
    private void startSelectActivity(int mode, Integer index) {
        Intent intent = new Intent(this, ResourceSelectListActivity.class);
        intent.putExtra("mode", mode);

        if (index != null)
            intent.putExtra("index", index);

        startActivityForResult(intent, REQ_SELECT);
    }

    /**
     * 将UI部件的数据刷新为当前选定的资源。
     */
    private void updateUIByData() {
        // Both panels are refreshed whatever the current mode, so switching modes later still
        // shows current data.
        WholeResourceInfo resources = WholeResourceInfo.getCurrent();
        updateViewByResourceItem(motionView, resources.getSelectedMotion());
        updateViewByResourceItem(musicView, resources.getSelectedMusic());
        updateViewByResourceItem(cameraView, resources.getSelectedCamera());
        ((BaseAdapter) modelListView.getAdapter()).notifyDataSetChanged();

        updateViewByResourceItem(musicMultiView, resources.getMusicForMultiModel());
        updateViewByResourceItem(cameraMultiView, resources.getCameraForMultiModel());
        ((BaseAdapter) modelMotionPairListView.getAdapter()).notifyDataSetChanged();

        // With the listener already attached, a changed value runs onCheckedChanged, which writes
        // the same flag back and swaps the panels; an unchanged value fires nothing.
        chkMultiModel.setChecked(resources.isMultiModel());

        updateUIFormationName();
    }

    /**
     * 将inflate的资源项目的view内容更新为resourceItem中的数据
     */
    private void updateViewByResourceItem(View view, ResourceItem resourceItem) {
        // A null item leaves whatever the view showed before, so a cleared selection is not
        // blanked here.
        if (resourceItem == null)
            return;

        ((TextView) view.findViewById(R.id.txtResourceTitle)).setText(resourceItem.getTitle());
        ((TextView) view.findViewById(R.id.txtResourcePath))
                .setText(FileUtils.wholePathToFolderPath(
                        relativePathToWholePath(resourceItem.getPath())));

        ImageView imageView = view.findViewById(R.id.imgResourcePreview);
        // Loads on the local IO executor. The image view falls back to no_image.
        ImageUtils.loadLocalBitmapToImageViewAsync(
                relativePathToWholePath(resourceItem.getPreviewFilePath()),
                GlobalExecutors.getLocalIoExecutor(),
                imageView, R.drawable.no_image, this);
    }

    /**
     * Absolute paths (starting with "/") and null pass through unchanged; a relative path goes
     * under the storage root's MikuMikuAR folder, e.g. "model/a.pmx" with root "/sdcard" becomes
     * "/sdcard/MikuMikuAR/model/a.pmx", and with a null root it is returned as is.
     */
    public static String relativePathToWholePath(String path) {
        if (path == null)
            path = null;

        else if (!path.startsWith("/")) {
            String sdPath = Options.getStorageRootPath();
            if (sdPath != null)
                path = sdPath + "/MikuMikuAR/" + path;
        }

        return path;
    }

    /**
     * Caches a row's child views in its tag; index records the position the row was last bound to
     * and is volatile because image loader callbacks read it off the UI thread.
     */
    private class ViewHolder {
        public volatile ImageView imgResourcePreview;
        public volatile TextView txtResourceTitle;
        public volatile TextView txtResourcePath;
        public volatile Button btnRemoveResource;

        /**
         * -1 means the row has not been bound to any position yet.
         */
        public volatile int index = -1;
    }

    /**
     * Renders WholeResourceInfo.getCurrent().getSelectedModels() directly, so any change to that
     * list must be followed by notifyDataSetChanged.
     */
    private class ModelListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ModelListViewAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return WholeResourceInfo.getCurrent().getSelectedModels().size();
        }

        /**
         * Rows are built from the shared list by position, so getView never goes through getItem
         * or getItemId.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row keeps its holder in the tag; only a fresh row is inflated and
            // labelled.
            if (convertView == null) {
                // Inflated with no parent, so the row is not attached here and the ListView adds
                // it itself.
                convertView = inflater.inflate(R.layout.model_choose_list_item, null);
                holder = createHolder(convertView);
                holder.btnRemoveResource.setText("移除");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The list is re-read on each call, so a row always reflects the current shared state.
            List<ResourceItem> data = WholeResourceInfo.getCurrent().getSelectedModels();
            if (data.size() >= position - 1) {
                ResourceItem resourceItem = data.get(position);
                updateHolder(holder, resourceItem, position);
            }
            return convertView;
        }

        /**
         * Binds a row to position index: sets the remove action, texts and a placeholder image,
         * then starts the preview load.
         */
        private void updateHolder(final ViewHolder holder,
                                  final ResourceItem resourceItem, final int index) {
            holder.index = index;
            holder.btnRemoveResource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured at bind time; notifying right away rebinds
                    // every row, so the captured positions stay in step with the shorter list.
                    WholeResourceInfo.getCurrent().getSelectedModels().remove(index);
                    ModelListViewAdapter.this.notifyDataSetChanged();
                }
            });
            holder.txtResourceTitle.setText(resourceItem.getTitle());
            holder.txtResourcePath.setText(FileUtils.wholePathToFolderPath(resourceItem.getPath()));
            // The placeholder replaces any bitmap left from the row's previous position while the
            // new preview loads; items without a preview keep it.
            holder.imgResourcePreview.setImageResource(R.drawable.no_image);

            if (resourceItem.getPreviewFilePath() != null) {
                ImageUtils.loadLoacalBitmapAsync(
                        relativePathToWholePath(resourceItem.getPreviewFilePath()),
                        GlobalExecutors.getLocalIoExecutor(), new ImageUtils.AsyncLoadListener() {
                            @Override
                            public void onCompleted(final Bitmap loaded) {
                                // This first check runs on the loader thread and skips posting
                                // when the row has already been rebound to another position.
                                if (holder.index != index)
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread, since the row may be
                                        // rebound between the post and this run.
                                        if (holder.index == index) {
                                            holder.imgResourcePreview.setImageBitmap(loaded);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (holder.index != index)
                                    return;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder.index == index) {
                                            holder.imgResourcePreview.setImageResource(R.drawable.no_image);
                                        }
                                    }
                                });
                            }
                        });
            }
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.imgResourcePreview = convertView.findViewById(R.id.imgResourcePreview);
            holder.txtResourceTitle = convertView.findViewById(R.id.txtResourceTitle);
            holder.txtResourcePath = convertView.findViewById(R.id.txtResourcePath);
            holder.btnRemoveResource = convertView.findViewById(R.id.btnResourceAction);
            return holder;
        }
    }

    /**
     * Same role as ViewHolder for a pair row, with separate views for the model half and the
     * motion half.
     */
    private class ModelMotionViewHolder {
        public volatile int index = -1;

        public volatile ImageView imgModelPreview;
        public volatile TextView txtModelTitle;
        public volatile TextView txtModelPath;

        public volatile ImageView imgMotionPreview;
        public volatile TextView txtMotionTitle;
        public volatile TextView txtMotionPath;

        public volatile Button btnChangeModel;
        public volatile Button btnRemoveModel;

        public volatile Button btnChangeMotion;
    }

    /**
     * Renders the shared model-motion pair list; each row can change its model, change its motion,
     * or remove the pair.
     */
    private class ModelMotionListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ModelMotionListViewAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return WholeResourceInfo.getCurrent().getModelMotionPairs().size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup viewGroup) {
            ModelMotionViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.model_motion_pair_choose_list_item, null);
                holder = createHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ModelMotionViewHolder) convertView.getTag();
            }

            List<ModelMotionPair> data = WholeResourceInfo.getCurrent().getModelMotionPairs();
            if (data.size() >= index - 1) {
                ModelMotionPair modelMotionPair = data.get(index);
                updateHolder(holder, modelMotionPair, index);
            }
            return convertView;
        }

        private void updateHolder(final ModelMotionViewHolder holder,
                                  final ModelMotionPair modelMotionPair, final int index) {

            // Setting index before any load starts lets the two preview loads below discard
            // results meant for an earlier position.
            holder.index = index;
            holder.btnRemoveModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WholeResourceInfo.getCurrent().getModelMotionPairs().remove(index);
                    notifyDataSetChanged();
                }
            });
            // The change buttons send this row's position so the selection applies to this pair;
            // the rows are refreshed later by onActivityResult, not here.
            holder.btnChangeModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSelectActivity(ResourceSelectListActivity.MODE_MODEL_MULTI, index);
                }
            });
            holder.btnChangeMotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSelectActivity(ResourceSelectListActivity.MODE_MOTION_MULTI, index);
                }
            });

            ResourceItem model = modelMotionPair.getModel();
            holder.txtModelTitle.setText(model.getTitle());
            holder.txtModelPath.setText(FileUtils.wholePathToFolderPath(model.getPath()));
            // Model and motion previews load independently; each resets to the placeholder first
            // and uses the same double index check as the single list.
            holder.imgModelPreview.setImageResource(R.drawable.no_image);

            if (model.getPreviewFilePath() != null) {
                ImageUtils.loadLoacalBitmapAsync(
                        relativePathToWholePath(model.getPreviewFilePath()),
                        GlobalExecutors.getLocalIoExecutor(), new ImageUtils.AsyncLoadListener() {
                            @Override
                            public void onCompleted(final Bitmap loaded) {
                                if (holder.index != index)
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder.index == index) {
                                            holder.imgModelPreview.setImageBitmap(loaded);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (holder.index != index)
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder.index == index) {
                                            holder.imgModelPreview.setImageResource(R.drawable.no_image);
                                        }
                                    }
                                });
                            }
                        });
            }

            ResourceItem motion = modelMotionPair.getMotion();
            holder.txtMotionTitle.setText(motion.getTitle());
            holder.txtMotionPath.setText(FileUtils.wholePathToFolderPath(motion.getPath()));
            holder.imgMotionPreview.setImageResource(R.drawable.no_image);

            if (motion.getPreviewFilePath() != null) {
                ImageUtils.loadLoacalBitmapAsync(
                        relativePathToWholePath(motion.getPreviewFilePath()),
                        GlobalExecutors.getLocalIoExecutor(), new ImageUtils.AsyncLoadListener() {
                            @Override
                            public void onCompleted(final Bitmap loaded) {
                                if (holder.index != index)
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder.index == index) {
                                            holder.imgMotionPreview.setImageBitmap(loaded);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (holder.index != index)
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder.index == index) {
                                            holder.imgMotionPreview.setImageResource(R.drawable.no_image);
                                        }
                                    }
                                });
                            }
                        });
            }
        }

        private ModelMotionViewHolder createHolder(View convertView) {
            ModelMotionViewHolder holder = new ModelMotionViewHolder();
            holder.imgModelPreview = convertView.findViewById(R.id.imgModelPreview);
            holder.txtModelTitle = convertView.findViewById(R.id.txtModelTitle);
            holder.txtModelPath = convertView.findViewById(R.id.txtModelPath);

            holder.imgMotionPreview = convertView.findViewById(R.id.imgMotionPreview);
            holder.txtMotionTitle = convertView.findViewById(R.id.txtMotionTitle);
            holder.txtMotionPath = convertView.findViewById(R.id.txtMotionPath);

            holder.btnChangeModel = convertView.findViewById(R.id.btnModelChange);
            holder.btnRemoveModel = convertView.findViewById(R.id.btnModelRemove);
            holder.btnChangeMotion = convertView.findViewById(R.id.btnMotionChange);

            return holder;
        }
    }
}
