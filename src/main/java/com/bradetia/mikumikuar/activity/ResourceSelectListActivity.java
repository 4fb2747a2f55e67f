/*
 * Lets the user pick models, motions, music or camera motions from two swipeable pages, a
 * favourites list and a list of every scanned resource, and writes the pick into the shared
 * WholeResourceInfo. The intent's "mode" chooses which lists are shown and where commitResult
 * stores the pick. Its "index" names the model-motion pair to fill in the multi-model modes. Both
 * ListViews, and every row they inflate, feed touches through CommonOnTouchListener into
 * onTouchEvent, which drags the pages with zero-length TranslateAnimations and then flings them or
 * snaps them back, while noClick blocks item clicks until the fling ends. Long presses open menus
 * that edit favourites or rename and delete files, and the scan button rebuilds the full lists on
 * the local IO executor before the UI thread reloads them.
 */
package com.bradetia.mikumikuar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.model.ModelMotionPair;
import com.bradetia.mikumikuar.model.ResourceItem;
import com.bradetia.mikumikuar.model.WholeResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.globalresource.GlobalExecutors;
import com.bradetia.mikumikuar.utils.FileUtils;
import com.bradetia.mikumikuar.utils.ImageUtils;
import com.bradetia.mikumikuar.utils.ResourceScanner;
import com.bradetia.mikumikuar.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The result is RESULT_OK only through the OK button; every other way out keeps the
 * RESULT_CANCELED set in onCreate.
 */
public class ResourceSelectListActivity extends Activity {

  private static final String TAG = ResourceSelectListActivity.class.getName();

  // 模型模式
  public static final int MODE_MODEL = 0;
  // 动作模式
  public static final int MODE_MOTION = 1;
  // 音乐模式
  public static final int MODE_MUSIC = 2;
  // 多模型下选模型
  public static final int MODE_MODEL_MULTI = 3;
  // 多模型下为某个模型选动作
  public static final int MODE_MOTION_MULTI = 4;
  // 多模型下选择音乐
  public static final int MODE_MUSIC_MULTI = 5;
  // 选择镜头动作
  public static final int MODE_CAMERA = 6;
  // 多模型下选择镜头动作
  public static final int MODE_CAMERA_MULTI = 7;

  /**
   * One of the MODE_ constants taken from the intent; it selects both the lists loaded in
   * updateData and the target written in commitResult.
   */
  private int mode = MODE_MODEL;
  private ViewGroup pages[];
  private TextView pageHeaderTexts[];
  private TextView pageHeaderBars[];
  private ListView favouriteListView;
  private ListView allListView;
  /**
   * Position in the model-motion pair list to overwrite in the multi modes; the intent default of
   * -1 makes MODE_MODEL_MULTI append a new pair and MODE_MOTION_MULTI store nothing.
   */
  private int indexToFill = -1;
  /**
   * The adapters read these fields through getData on every call, so reassigning them, as
   * updateData does, takes effect once the adapter is notified.
   */
  private List<ResourceItem> favouriteList;
  private List<ResourceItem> allList;
  /**
   * False only in MODE_MODEL: rows then show checkboxes and each item's selected flag is the
   * selection; otherwise one highlighted index per page is.
   */
  private boolean singleChoose = true;
  /**
   * Set while a horizontal drag is under way and cleared when the fling animation ends, so the
   * lift after a swipe is not taken as a tap or long press.
   */
  private boolean noClick = false;
  private final int PAGE_COUNT = 2;
  /**
   * Highlighted row per page in single choice, -1 for none; the matching View is kept so the next
   * click can clear its background.
   */
  private int selectedFavouriteIndex = -1;
  private View selectedFavouriteView = null;
  private int selectedAllIndex = -1;
  private View selectedAllView = null;
  private RelativeLayout lytScan;
  private TextView txtScanPath;
  private Button btnFinishScan;
  /**
   * -2 marks that no ACTION_DOWN has arrived yet; ACTION_MOVE ignores events while startX is below
   * -1.
   */
  private float startX = -2;
  private float startY = -2;
  private long startTime = 0;
  /**
   * Offset the current page was last dragged to, as a fraction of the parent width, so the next
   * animation starts where the previous one left the page.
   */
  private float currentPagePos = 0;
  /**
   * 0 is the favourites page and 1 the all-resources page, matching the indexes of pages and both
   * header arrays.
   */
  private int currentPage = 0;
  /**
   * Screen width in pixels; drag distances are divided by it to get fractions.
   */
  private int width;

  private final int NOT_SLIDING = 0;
  private final int SLIDING_VERTICAL = 1;
  private final int SLIDING_HORIZONTAL = 2;
  /**
   * Gesture direction, decided once per touch on the first move past the dead zone and reset on
   * ACTION_UP.
   */
  private int sliding = NOT_SLIDING;
  private CommonOnTouchListener commonOnTouchListener;

  /**
   * Fractions of screen width, compared after MIN_MOTION_TO_EFFECT has been subtracted: a release
   * turns the page when that value is at least 0.1 and either at least 0.4 or reached within 500
   * ms.
   */
  private static final float MIN_MOTION_TO_TURN_PAGE = 0.4f;
  private static final long MIN_TIME_TO_TURN_PAGE = 500L;
  private static final float MIN_MOTION_TO_EFFECT = 0.1f;
  private static final long ANIMATION_DURATION = 200;

  /**
   * Fully transparent ARGB, used to clear a row highlight.
   */
  private static final int BACKGROUND_COLOR = 0;
  private static final int HEADER_BACKGROUND_COLOR = 0xff404040;
  private static final int HEADER_TEXT_COLOR = 0xffffffff;
  private static final int HEADER_HIGHLIGHT_COLOR = 0xff66ccff;
  private static final int SELECTED_COLOR = 0xff0000ff;

  public ResourceSelectListActivity() {
    commonOnTouchListener = new CommonOnTouchListener();
  }

  @Override
  public void onCreate(Bundle savedInstanceBundle) {
    super.onCreate(savedInstanceBundle);
    // Set first so Cancel, the back key or any early finish reports a cancelled pick.
    setResult(RESULT_CANCELED);
    selectedFavouriteIndex = -1;
    // 隐藏标题栏
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.resource_select_list);
    Intent intent = getIntent();
    // Mode and index must be read before updateData and initUI, which both switch on mode;
    // updateData must run before initUI because the adapters call getData as soon as they are set.
    mode = intent.getIntExtra("mode", MODE_MODEL);
    indexToFill = intent.getIntExtra("index", -1);
    updateData();
    initUI();
    initUIListeners();
    // 测屏幕宽
    WindowManager wm = getWindowManager();
    // onTouchEvent divides by this width, so it has to be set before the first touch arrives.
    width = wm.getDefaultDisplay().getWidth();
  }

  private void initUIListeners() {
    Button btnScan = (Button) findViewById(R.id.btnScan);
    btnScan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A null root means there is no external storage, and the scan does not start.
        String sdPath = Options.getStorageRootPath();
        if (sdPath == null) {
          // 没有外部存储器
          Toast.makeText(ResourceSelectListActivity.this,
              "存储器不存在，无法扫描", Toast.LENGTH_SHORT).show();
          return;
        }
        scan(new File(sdPath + "/MikuMikuAR"));
      }
    });
    // Hides the scan overlay; scan keeps this button disabled until its results are loaded.
    btnFinishScan = (Button) findViewById(R.id.btnFinishScan);
    btnFinishScan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        lytScan.setVisibility(View.GONE);
      }
    });
    Button btnOK = (Button) findViewById(R.id.btnOK);
    btnOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When nothing is selected commitResult stores nothing, yet the info is still saved and
        // RESULT_OK returned; a failed save is only printed and the activity closes anyway.
        commitResult();
        try {
          WholeResourceInfo.getCurrent().save();
        } catch (IOException e) {
          e.printStackTrace();
        }
        setResult(RESULT_OK);
        finish();
      }
    });
    Button btnCancel = (Button) findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Keeps the RESULT_CANCELED from onCreate and stores nothing.
        finish();
      }
    });
  }

  /**
   * In single choice only the page on screen counts: a highlight left on the other page is
   * ignored, and the result holds zero or one item. In multiple choice both lists are walked for
   * selected flags; favourites added here are ResourceItem copies, so a resource ticked on both
   * pages is returned twice.
   */
  private List<ResourceItem> getSelectedItems() {
    ArrayList<ResourceItem> resultList;
    if (singleChoose) {
      // 获取单个项目返回
      if (currentPage == 0) {
        // 喜爱页
        if (selectedFavouriteIndex < 0) {
          resultList = new ArrayList<ResourceItem>();
        } else {
          resultList = Lists.newArrayList(favouriteList.get(selectedFavouriteIndex));
        }
      } else {
        // 所有页
        if (selectedAllIndex < 0) {
          resultList = new ArrayList<ResourceItem>();
        } else {
          resultList = Lists.newArrayList(allList.get(selectedAllIndex));
        }
      }
    } else {
      // 获取多个资源
      resultList = new ArrayList<ResourceItem>();
      for (ResourceItem item : favouriteList) {
        if (item.isSelected()) {
          resultList.add(item);
        }
      }
      for (ResourceItem item : allList) {
        if (item.isSelected()) {
          resultList.add(item);
        }
      }
    }
    return resultList;
  }

  /**
   * Only MODE_MODEL uses every selected item, and each other mode takes the first, which in single
   * choice is the only one. The single-model camera, motion and music cases pass ResourceItem.copy
   * of the pick, while the multi-model cases pass the list item itself.
   */
  private void commitResult() {
    List<ResourceItem> selectedItems = getSelectedItems();
    // An empty pick leaves WholeResourceInfo untouched.
    if (selectedItems.size() == 0) {
      return;
    }
    WholeResourceInfo wholeResourceInfo = WholeResourceInfo.getCurrent();
    switch (mode) {
      case MODE_CAMERA:
        // 存储镜头
        wholeResourceInfo.setSelectedCamera(ResourceItem.copy(selectedItems.get(0)));
        break;
      case MODE_CAMERA_MULTI:
        // 存储多模型时的镜头
        wholeResourceInfo.setCameraForMultiModel(selectedItems.get(0));
        break;
      case MODE_MODEL:
        // 增加模型
        List<ResourceItem> addList = ResourceItem.copyList(selectedItems);
        // Appends to the models already chosen, so each visit adds models rather than replacing
        // them.
        wholeResourceInfo.getSelectedModels().addAll(addList);
        break;
      case MODE_MOTION:
        // 存储motion
        wholeResourceInfo.setSelectedMotion(ResourceItem.copy(selectedItems.get(0)));
        break;
      case MODE_MUSIC:
        // 存储music
        wholeResourceInfo.setSelectedMusic(ResourceItem.copy(selectedItems.get(0)));
        break;
      case MODE_MUSIC_MULTI:
        wholeResourceInfo.setMusicForMultiModel(selectedItems.get(0));
        break;
      case MODE_MODEL_MULTI:
        // 新建模型-动作对
        ResourceItem selectedModel = selectedItems.get(0);
        // -1 appends a new pair; any other index replaces that pair's model and keeps its motion,
        // and an index past the end is ignored. Example: with 3 pairs, index 1 updates the second
        // pair and index 5 does nothing.
        if (indexToFill < 0) {
          ModelMotionPair selectedPair = new ModelMotionPair();
          selectedPair.setModel(selectedModel);
          // 从上一个模型的选择动作来设置默认动作
          setDefaultMotionToPair(wholeResourceInfo, selectedPair);
          wholeResourceInfo.getModelMotionPairs().add(selectedPair);
        } else {
          int currentSize = wholeResourceInfo.getModelMotionPairs().size();
          if (currentSize > indexToFill) {
            wholeResourceInfo.getModelMotionPairs().get(indexToFill).setModel(selectedModel);
          }
        }
        break;
      case MODE_MOTION_MULTI:
        // With no index there is no pair to attach the motion to, so nothing is stored.
        if (indexToFill < 0) {
          break;
        }
        int currentSize = wholeResourceInfo.getModelMotionPairs().size();
        if (currentSize > indexToFill) {
          wholeResourceInfo.getModelMotionPairs().get(indexToFill).setMotion(selectedItems.get(0));
        }
        break;
    }
  }

  /**
   * 选择项跟着移动，被删掉则清除
   */
  private static int selectionAfterRemoval(int selectedIndex, int removedIndex) {
    // Rows after the removed one move up one place. Example: selected 3 with 1 removed gives 2;
    // selected 1 with 1 removed gives -1; selected 0 with 2 removed stays 0; -1 stays -1 because
    // it is neither above nor equal to any removed index.
    if (selectedIndex > removedIndex) {
      return selectedIndex - 1;
    }
    return selectedIndex == removedIndex ? -1 : selectedIndex;
  }

  /**
   * The new pair inherits the motion of the last existing pair; with no pairs it falls back to the
   * single-model motion, and if that is null the pair's motion is left unset. Example: with 2
   * pairs the motion of the pair at index 1 is used.
   */
  private void setDefaultMotionToPair(WholeResourceInfo wholeResourceInfo, ModelMotionPair toAdd) {
    int previousSize = wholeResourceInfo.getModelMotionPairs().size();
    if (previousSize > 0) {
      toAdd.setMotion(wholeResourceInfo.getModelMotionPairs().get(previousSize - 1).getMotion());
    } else if (wholeResourceInfo.getSelectedMotion() != null){
      toAdd.setMotion(wholeResourceInfo.getSelectedMotion());
    }
  }

  /**
   * Camera modes offer every scanned motion on the all page beside the favourite cameras; the
   * model, motion and music modes each pair their own all and favourite lists.
   */
  private void updateData() {
    WholeResourceInfo wholeResourceInfo = WholeResourceInfo.getCurrent();
    switch (mode) {
      case MODE_CAMERA:
      case MODE_CAMERA_MULTI:
        allList = wholeResourceInfo.getAllMotions();
        favouriteList = wholeResourceInfo.getFavouriteCameras();
        break;
      case MODE_MODEL:
        allList = wholeResourceInfo.getAllModels();
        favouriteList = wholeResourceInfo.getFavouriteModels();
        break;
      case MODE_MODEL_MULTI:
        allList = wholeResourceInfo.getAllModels();
        favouriteList = wholeResourceInfo.getFavouriteModels();
        break;
      case MODE_MOTION:
      case MODE_MOTION_MULTI:
        allList = wholeResourceInfo.getAllMotions();
        favouriteList = wholeResourceInfo.getFavouriteMotions();
        break;
      case MODE_MUSIC:
      case MODE_MUSIC_MULTI:
        allList = wholeResourceInfo.getAllMusic();
        favouriteList = wholeResourceInfo.getFavouriteMusic();
        break;
    }
    // 清空选择标记
    for (ResourceItem item : allList) {
      item.setSelected(false);
    }
    for (ResourceItem item : favouriteList) {
      item.setSelected(false);
    }
  }

  private void initUI() {
    // Must be set before initListView, because getView shows or hides the checkboxes from it when
    // a row is inflated.
    singleChoose = mode != MODE_MODEL;
    TextView txtTitle = (TextView) findViewById(R.id.txtResourceListTitle);
    txtTitle.setText(modeToTitle(mode));
    pages = new ViewGroup[PAGE_COUNT];
    pages[0] = (LinearLayout) findViewById(R.id.lytPageFavouriteResource);
    pages[1] = (LinearLayout) findViewById(R.id.lytPageAllResource);
    pageHeaderTexts = new TextView[PAGE_COUNT];
    pageHeaderTexts[0] = (TextView) findViewById(R.id.txtFavouriteResourceHeader);
    pageHeaderTexts[1] = (TextView) findViewById(R.id.txtAllResourceHeader);
    pageHeaderBars = new TextView[PAGE_COUNT];
    pageHeaderBars[0] = (TextView) findViewById(R.id.barFavouriteResource);
    pageHeaderBars[1] = (TextView) findViewById(R.id.barAllResource);
    for (int i = 0; i < PAGE_COUNT; ++i) {
      pageHeaderTexts[i].setTextColor(HEADER_TEXT_COLOR);
      pageHeaderTexts[i].setBackgroundColor(HEADER_BACKGROUND_COLOR);
      // Tapping a header jumps straight to its page without the swipe animation.
      pageHeaderTexts[i].setOnClickListener(new PageChangeOnClickListener(i));
      pageHeaderBars[i].setBackgroundColor(HEADER_BACKGROUND_COLOR);
    }
    initListView();
    // Highlights header 0, since currentPage starts at 0.
    refreshPageHeader();
    lytScan = (RelativeLayout) findViewById(R.id.lytScan); // 扫描界面
    txtScanPath = (TextView) findViewById(R.id.txtScanPath); // 扫描时显示扫描路径
  }

  private void initListView() {
    favouriteListView = (ListView) findViewById(R.id.lsvFavouriteResource);
    allListView = (ListView) findViewById(R.id.lsvAllResource);
    favouriteListView.setAdapter(createFavouriteAdapter(mode));
    allListView.setAdapter(createAllResourceAdapter(mode));
    // A ListView consumes its own touches, so this listener is how drags over the lists reach the
    // activity's onTouchEvent.
    favouriteListView.setOnTouchListener(commonOnTouchListener);
    allListView.setOnTouchListener(commonOnTouchListener);
    favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ignored during a horizontal swipe, so releasing a drag over a row selects nothing.
        if (noClick) {
          return;
        }
        if (singleChoose) {
          // 改变选择项
          selectedFavouriteIndex = position;
          // Unhighlights the row view clicked before, so each page keeps at most one highlight.
          if (selectedFavouriteView != null) {
            RelativeLayout rootLayout = (RelativeLayout) selectedFavouriteView.findViewById(R.id.lytResourceSelectListItem);
            rootLayout.setBackgroundColor(BACKGROUND_COLOR);
          }
          RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.lytResourceSelectListItem);
          rootLayout.setBackgroundColor(SELECTED_COLOR);
          selectedFavouriteView = view;
        } else {
          // 切换选择标记
          CheckBox chkSelected = (CheckBox) view.findViewById(R.id.chkResourceSelected);
          boolean setTo = !chkSelected.isChecked();
          favouriteList.get(position).setSelected(setTo);
          chkSelected.setChecked(setTo);
        }
      }
    });
    allListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (noClick) {
          return;
        }
        if (singleChoose) {
          // 改变选择项
          selectedAllIndex = position;
          if (selectedAllView != null) {
            RelativeLayout rootLayout = (RelativeLayout) selectedAllView.findViewById(R.id.lytResourceSelectListItem);
            rootLayout.setBackgroundColor(BACKGROUND_COLOR);
          }
          RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.lytResourceSelectListItem);
          rootLayout.setBackgroundColor(SELECTED_COLOR);
          selectedAllView = view;
        } else {
          // 切换选择标记
          CheckBox chkSelected = (CheckBox) view.findViewById(R.id.chkResourceSelected);
          boolean setTo = !chkSelected.isChecked();
          allList.get(position).setSelected(setTo);
          chkSelected.setChecked(setTo);
        }
      }
    });
    favouriteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int itemIndex, long id) {
        if (noClick) {
          // Returning true consumes the press even when it is ignored, so no click follows it.
          return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ResourceSelectListActivity.this);
        builder.setItems(R.array.favouriteResourceAction, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case 0:
                // 信息
                String detail = getDetailString(favouriteList.get(itemIndex));
                UIUtils.showInfoDialog(ResourceSelectListActivity.this, detail);
                break;
              case 1:
                // 取消喜爱
                favouriteList.remove(itemIndex);
                selectedFavouriteIndex = selectionAfterRemoval(selectedFavouriteIndex, itemIndex);
                ((BaseAdapter) favouriteListView.getAdapter()).notifyDataSetChanged();
                break;
            }
          }
        });
        builder.show();
        return true;
      }
    });
    allListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int itemIndex, long id) {
        if (noClick) {
          return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ResourceSelectListActivity.this);
        builder.setItems(R.array.allResourceAction, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case 0:
                // 添加
                favouriteList.add(ResourceItem.copy(allList.get(itemIndex)));
                ((BaseAdapter) favouriteListView.getAdapter()).notifyDataSetChanged();
                break;
              case 1:
                // 信息
                String detail = getDetailString(allList.get(itemIndex));
                UIUtils.showInfoDialog(ResourceSelectListActivity.this, detail);
                break;
              case 2: {
                // 重命名
                final EditText editText = new EditText(ResourceSelectListActivity.this);
                new AlertDialog.Builder(ResourceSelectListActivity.this)
                    .setTitle("输入文件名（无后缀）")
                    .setView(editText)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int i) {
                        final String newFileName = editText.getText().toString();
                        // An empty name leaves the file untouched.
                        if (newFileName == null || newFileName.equals("")) {
                          return;
                        }
                        ResourceItem item = allList.get(itemIndex);
                        // The target path is built from the old path and the name typed without
                        // its extension.
                        final String newFilePath =
                            FileUtils.getRenameFilePath(item.getPath(), newFileName);
                        // The item and the row change only when renameTo succeeds; the row's path
                        // field then shows the full new path.
                        if (new File(item.getPath()).renameTo(new File(newFilePath))) {
                          item.setPath(newFilePath);
                          item.setTitle(FileUtils.getFileNameWithExt(newFilePath));
                          // The row view captured at long-press time is updated in place, with no
                          // adapter notify.
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              ((TextView) view.findViewById(R.id.txtResourcePath)).setText(newFilePath);
                              ((TextView) view.findViewById(R.id.txtResourceTitle)).setText(item.getTitle());
                            }
                          });
                        } else {
                          Toast.makeText(ResourceSelectListActivity.this, "重命名失败", Toast.LENGTH_SHORT).show();
                        }
                      }
                    }).setNegativeButton("取消", null)
                    .show();
                break;
              }
              case 3: {
                // 删除文件
                ResourceItem item = allList.get(itemIndex);
                // The entry leaves the list only after the file is actually deleted, and the
                // highlight index is shifted the same way as for favourites.
                if (new File(item.getPath()).delete()) {
                  allList.remove(itemIndex);
                  selectedAllIndex = selectionAfterRemoval(selectedAllIndex, itemIndex);
                  ((BaseAdapter) allListView.getAdapter()).notifyDataSetChanged();
                } else {
                  Toast.makeText(ResourceSelectListActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                }
              }
            }
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
      }
    });
    allListView.setEnabled(true);
    favouriteListView.setEnabled(true);
  }

  /**
   * Text for the info dialog: the title and the full path on two lines.
   */
  private String getDetailString(ResourceItem item) {
    return "标题: " + item.getTitle() + "\n路径: " + item.getPath();
  }

  /**
   * Gives the current page's header text and bar the highlight colour and resets the rest; call it
   * after currentPage changes.
   */
  private void refreshPageHeader() {
    for (int i = 0; i < PAGE_COUNT; ++i) {
      if (i == currentPage) {
        pageHeaderTexts[i].setTextColor(HEADER_HIGHLIGHT_COLOR);
        pageHeaderBars[i].setBackgroundColor(HEADER_HIGHLIGHT_COLOR);
      } else {
        pageHeaderTexts[i].setTextColor(HEADER_TEXT_COLOR);
        pageHeaderBars[i].setBackgroundColor(HEADER_BACKGROUND_COLOR);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Handles page swiping for touches on the activity and, through CommonOnTouchListener, on the
   * lists. The drag is a fraction of screen width minus a 0.1 dead zone: with width 1000 px, a
   * start at x=100 and a finger now at x=600 give 0.5, less 0.1, which is 0.4.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final float motionX = event.getX();
    final float motionY = event.getY();
    // Computed before the action is checked, so on ACTION_DOWN it uses the previous gesture's
    // startX and goes unused.
    float relativeMotionX = (motionX - startX) / width;
    float relativeMotionXAbs = Math.abs(relativeMotionX) - MIN_MOTION_TO_EFFECT;
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      startTime = System.currentTimeMillis();
      startX = event.getX();
      startY = event.getY();
      // A new gesture starts with the pages at rest.
      currentPagePos = 0;
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      int slidingPrev = sliding;
      sliding = NOT_SLIDING;
      // Vertical or undecided gestures go to the default handling with no page movement.
      if (slidingPrev != SLIDING_HORIZONTAL) {
        return super.onTouchEvent(event);
      }
      // Gives the distance after the dead zone the sign of the swipe: positive is a drag to the
      // right, towards the previous page.
      relativeMotionXAbs *= Math.signum(relativeMotionX);
      setPageVisibilityByMotion(relativeMotionXAbs);
      if (relativeMotionXAbs > 0) {
        // && binds tighter than ||, so the page stays put when the distance is under 0.4 and the
        // swipe took over 500 ms, when it is under 0.1, or when no previous page exists. Example
        // from page 1: a 300 px drag of 1000 in 300 ms gives 0.2 and turns the page; the same drag
        // over 800 ms snaps back.
        if ((Math.abs(relativeMotionXAbs) < MIN_MOTION_TO_TURN_PAGE &&
            (System.currentTimeMillis() - startTime) > MIN_TIME_TO_TURN_PAGE
            || Math.abs(relativeMotionXAbs) < MIN_MOTION_TO_EFFECT)
            || currentPage == 0) {
          // Snap back: the current page returns to offset 0 and the previous page slides back out
          // to one width on the left.
          pages[currentPage].startAnimation(xRelativeAnimation(
              currentPagePos, 0, ANIMATION_DURATION, afterFlingListener));
          if (currentPage > 0) {
            pages[currentPage - 1].startAnimation(xRelativeAnimation(
                currentPagePos - 1, -1, ANIMATION_DURATION));
          }
        } else {
          // Turn: the current page leaves to the right and the previous one slides to 0;
          // afterFlingListener then hides every page but the new current one.
          pages[currentPage].startAnimation(xRelativeAnimation(
              currentPagePos, 1, ANIMATION_DURATION, afterFlingListener));
          if (currentPage > 0) {
            pages[currentPage - 1].startAnimation(xRelativeAnimation(
                currentPagePos - 1, 0, ANIMATION_DURATION));
            currentPage -= 1;
          }
        }
      } else {
        // Mirror of the rightward case for a leftward drag towards the next page; the last page
        // cannot move further.
        if ((Math.abs(relativeMotionXAbs) < MIN_MOTION_TO_TURN_PAGE &&
            (System.currentTimeMillis() - startTime) > MIN_TIME_TO_TURN_PAGE
            || Math.abs(relativeMotionXAbs) < MIN_MOTION_TO_EFFECT)
            || currentPage >= pages.length - 1) {
          pages[currentPage].startAnimation(xRelativeAnimation(
              currentPagePos, 0, ANIMATION_DURATION, afterFlingListener));
          if (currentPage < pages.length - 1) {
            pages[currentPage + 1].startAnimation(xRelativeAnimation(
                currentPagePos + 1, 1, ANIMATION_DURATION));
          }
        } else {
          pages[currentPage].startAnimation(xRelativeAnimation(
              currentPagePos, -1, ANIMATION_DURATION, afterFlingListener));
          if (currentPage < pages.length - 1) {
            pages[currentPage + 1].startAnimation(xRelativeAnimation(
                currentPagePos + 1, 0, ANIMATION_DURATION));
            currentPage++;
          }
        }
      }
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // Moves before any ACTION_DOWN, or still inside the 0.1-width dead zone, are swallowed and
      // change nothing.
      if (startX < -1 || relativeMotionXAbs <= 0) {
        return true;
      }
      if (sliding == NOT_SLIDING) {
        // The first move out of the dead zone fixes the direction for the whole gesture by
        // comparing horizontal and vertical travel.
        if (Math.abs(startX - motionX) > Math.abs(startY - motionY)) {
          sliding = SLIDING_HORIZONTAL;
        } else {
          sliding = SLIDING_VERTICAL;
        }
      }
      if (sliding != SLIDING_HORIZONTAL) {
        return super.onTouchEvent(event);
      }
      // Clicks stay blocked from here until refreshPageVisibility runs at the end of the fling.
      noClick = true;
      relativeMotionXAbs *= Math.signum(relativeMotionX);
      setPageVisibilityByMotion(relativeMotionXAbs);
      if (relativeMotionXAbs > 0) {
        // Zero-duration animations with fill-after act as an instant move; the neighbour page is
        // kept one parent width beside the current one.
        pages[currentPage].startAnimation(xRelativeAnimation(
            currentPagePos, relativeMotionXAbs, 0));
        if (currentPage > 0) {
          pages[currentPage - 1].startAnimation(xRelativeAnimation(
              currentPagePos - 1, relativeMotionXAbs - 1, 0));
        }
      } else {
        pages[currentPage].startAnimation(xRelativeAnimation(
              currentPagePos, relativeMotionXAbs, 0));
        if (currentPage < pages.length - 1) {
          pages[currentPage + 1].startAnimation(xRelativeAnimation(
              currentPagePos + 1, relativeMotionXAbs + 1, 0));
        }
      }
      currentPagePos = relativeMotionXAbs;
    }
    return super.onTouchEvent(event);
  }

  /**
   * Attached only to the current page's release animation, so visibility and header colours are
   * settled once per fling.
   */
  private Animation.AnimationListener afterFlingListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      refreshPageVisibility();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  };

  /**
   * Clearing the animations drops the fill-after offsets, so the current page sits at 0 again and
   * the others are hidden; clicks are re-enabled at the end.
   */
  private void refreshPageVisibility() {
    pages[currentPage].clearAnimation();
    pages[currentPage].setVisibility(View.VISIBLE);
    for (int i = 0; i < pages.length; ++i) {
      if (i != currentPage) {
        pages[i].clearAnimation();
        pages[i].setVisibility(View.GONE);
      }
    }
    refreshPageHeader();
    noClick = false;
  }

  /**
   * Shows the current page and the neighbour the drag reveals, and hides the rest; a neighbour
   * outside 0..1 leaves only the current page visible. Example: on page 1 a positive motion shows
   * pages 1 and 0.
   */
  private void setPageVisibilityByMotion(float relativeMotion) {
    int second;
    if (relativeMotion > 0) {
      second = currentPage - 1;
    } else {
      second = currentPage + 1;
    }
    for (int i = 0; i < pages.length; ++i) {
      if (i == currentPage || i == second) {
        pages[i].setVisibility(View.VISIBLE);
      } else {
        pages[i].setVisibility(View.GONE);
      }
    }
  }

  private static TranslateAnimation xRelativeAnimation(
      float fromXRelative, float toXRelative, long duration) {
    return xRelativeAnimation(fromXRelative, toXRelative, duration, null);
  }

  /**
   * Values are fractions of the parent's width, so 1 places the page exactly one width to the
   * right, and y stays 0. Fill-after holds the view at the end offset until clearAnimation.
   */
  private static TranslateAnimation xRelativeAnimation(
      float fromXRelative, float toXRelative,
      long duration, Animation.AnimationListener listener) {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromXRelative,
        Animation.RELATIVE_TO_PARENT, toXRelative, Animation.RELATIVE_TO_PARENT, 0,
        Animation.RELATIVE_TO_PARENT, 0);
    anim.setDuration(duration);
    anim.setFillAfter(true);
    if (listener != null) {
      anim.setAnimationListener(listener);
    }
    return anim;
  }

  // 手势检测
  class CommonOnTouchListener implements View.OnTouchListener {
    /**
     * Returning true during a horizontal slide consumes the event so the list neither scrolls nor
     * fires item clicks; otherwise the list also handles it after onTouchEvent has seen it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      onTouchEvent(motionEvent);
      return sliding == SLIDING_HORIZONTAL; // 拦截横向手势事件
    }
  }

  /**
   * Header tap: switches page at once; the zero-length 0-to-0 animation pins the new page at
   * offset 0.
   */
  private class PageChangeOnClickListener implements View.OnClickListener {
    private final int page;

    private PageChangeOnClickListener(int page) {
      this.page = page;
    }

    @Override
    public void onClick(View view) {
      currentPage = page;
      refreshPageVisibility();
      pages[currentPage].startAnimation(xRelativeAnimation(0, 0, 0));
    }
  }

  /**
   * Unlisted modes fall back to the model title.
   */
  private String modeToTitle(int mode) {
    String title = "选择模型";
    switch (mode) {
      case MODE_CAMERA:
      case MODE_CAMERA_MULTI:
        title = "选择镜头";
        break;
      case MODE_MODEL:
      case MODE_MODEL_MULTI:
        title = "选择模型";
        break;
      case MODE_MOTION:
      case MODE_MOTION_MULTI:
        title = "选择动作";
        break;
      case MODE_MUSIC:
      case MODE_MUSIC_MULTI:
        title = "选择音乐";
        break;
    }
    return title;
  }

  /**
   * getData reads the allList field on every call, so after updateData replaces it the adapter
   * only needs a notify.
   */
  private ListViewAdapter createAllResourceAdapter(int mode) {
    return new AllListViewAdapter() {
      @Override
      protected List<ResourceItem> getData() {
        return allList;
      }
    };
  }

  private ListViewAdapter createFavouriteAdapter(int mode) {
    return new FavouriteListViewAdapter() {
      @Override
      protected List<ResourceItem> getData() {
        return favouriteList;
      }
    };
  }

  /**
   * Binds the shared adapter to the favourites' highlight index and to selectedFavouriteView.
   */
  private abstract class FavouriteListViewAdapter extends ListViewAdapter {

    @Override
    protected boolean isFavourite() {
      return true;
    }

    @Override
    protected int getSelectedIndex() {
      return selectedFavouriteIndex;
    }
  }

  /**
   * Binds the shared adapter to the all page's highlight index and to selectedAllView.
   */
  private abstract class AllListViewAdapter extends ListViewAdapter {

    @Override
    protected boolean isFavourite() {
      return false;
    }

    @Override
    protected int getSelectedIndex() {
      return selectedAllIndex;
    }
  }

  /**
   * Row binding shared by both pages; subclasses supply the list, its highlight index and which
   * selected-view field to record.
   */
  private abstract class ListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater = getLayoutInflater();

    @Override
    public int getCount() {
      return getData().size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    protected abstract boolean isFavourite();

    protected abstract List<ResourceItem> getData();

    protected abstract int getSelectedIndex();

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
      final ViewHolder holder;

      // Rows are inflated once and reused, with the holder caching their child views; checkbox
      // visibility is set only here, since singleChoose does not change after initUI.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.resource_select_list_item, viewGroup, false);
        holder = createHolder(convertView);
        convertView.setTag(holder);
        // Each row also feeds touches into the swipe handling, so a drag that starts on a row
        // still turns pages.
        convertView.setOnTouchListener(commonOnTouchListener);
        if (singleChoose) {
          holder.chkResourceSelected.setVisibility(View.GONE);
        } else {
          holder.chkResourceSelected.setVisibility(View.VISIBLE);
        }
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      // Replaced on every bind so it writes to this row's current position; it is set before
      // updateHolder calls setChecked, so an old listener never copies the new row's state onto
      // the item it showed before.
      holder.chkResourceSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          getData().get(position).setSelected(isChecked);
        }
      });
      // A reused view can carry another row's highlight, so the background is set on every bind,
      // and the view holding the highlighted position is recorded for the next click to clear.
      if (singleChoose) { // 单选或多选处理
        if (position == getSelectedIndex()) {
          holder.lytRoot.setBackgroundColor(SELECTED_COLOR);
          if (isFavourite()) {
            selectedFavouriteView = convertView;
          } else {
            selectedAllView = convertView;
          }
        } else {
          holder.lytRoot.setBackgroundColor(BACKGROUND_COLOR);
        }
      }
      // 设置资源信息
      List<ResourceItem> data = getData();
      if (data.size() < position - 1) {
        return convertView;
      }
      ResourceItem resourceItem = data.get(position);
      updateHolder(holder, resourceItem, position);
      return convertView;
    }

    private void updateHolder(final ViewHolder holder, ResourceItem resourceItem, final int index) {
      // Set first: the image callbacks compare it to detect that the row now shows a different
      // position.
      holder.index = index;
      holder.txtResourceTitle.setText(resourceItem.getTitle());
      holder.txtResourcePath.setText(FileUtils.wholePathToFolderPath(resourceItem.getPath()));
      // The placeholder goes in before loading so a reused row does not show the previous item's
      // preview.
      holder.imgResourcePreview.setImageResource(R.drawable.no_image);
      holder.chkResourceSelected.setChecked(resourceItem.isSelected());
      String previewFilePath = resourceItem.getPreviewFilePath();
      if (previewFilePath != null) {
        // Relative preview paths are resolved under MikuMikuAR in the storage root; with no
        // storage the placeholder stays.
        if (!previewFilePath.startsWith("/")) {
          String sdPath = Options.getStorageRootPath();
          if (sdPath == null) {
            return;
          }
          previewFilePath = sdPath + "/MikuMikuAR/"
              + previewFilePath;
        }
        ImageUtils.loadLoacalBitmapAsync(previewFilePath, GlobalExecutors.getLocalIoExecutor(),
            new ImageUtils.AsyncLoadListener() {
              @Override
              public void onCompleted(final Bitmap loaded) {
                // Checked on the loader thread to skip the post, then again on the UI thread
                // because the row can be rebound between the post and its run.
                if (holder.index != index) {
                  return; // 该View已被重用
                }
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (holder.index != index) {
                      return; // 该View已被重用
                    }
                    holder.imgResourcePreview.setImageBitmap(loaded);
                  }
                });
              }

              @Override
              public void onError(Throwable e) {
                // A failed load restores the placeholder, only while the row still shows the same
                // position.
                if (holder.index != index) {
                  return; // 该View已被重用
                }
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    holder.imgResourcePreview.setImageResource(R.drawable.no_image);
                  }
                });
              }
            }
        );
      }
    }

    private ViewHolder createHolder(View convertView) {
      ViewHolder holder = new ViewHolder();
      holder.lytRoot = (RelativeLayout) convertView.findViewById(R.id.lytResourceSelectListItem);
      holder.imgResourcePreview = (ImageView) convertView.findViewById(R.id.imgResourcePreview);
      holder.txtResourceTitle = (TextView) convertView.findViewById(R.id.txtResourceTitle);
      holder.txtResourcePath = (TextView) convertView.findViewById(R.id.txtResourcePath);
      holder.chkResourceSelected = (CheckBox) convertView.findViewById(R.id.chkResourceSelected);
      return holder;
    }

  }

  /**
   * Fields are volatile because the image callbacks read index from the IO executor while getView
   * writes it on the UI thread.
   */
  private static class ViewHolder {
    public volatile RelativeLayout lytRoot;
    public volatile ImageView imgResourcePreview;
    public volatile TextView txtResourceTitle;
    public volatile TextView txtResourcePath;
    public volatile CheckBox chkResourceSelected;
    public volatile int index = -1; // 当前的position
  }

  /**
   * Runs on the local IO executor. The finish button stays off until the scan ends, so the
   * overlay cannot be closed early.
   */
  private void scan(File root) {
    // The overlay appears before the background work begins.
    lytScan.setVisibility(View.VISIBLE);
    btnFinishScan.setEnabled(false);
    GlobalExecutors.getLocalIoExecutor().execute(new Runnable() {
      @Override
      public void run() {
        ResourceScanner.ScanResult scanResult = new ResourceScanner.ScanResult();
        // The callback runs on the worker thread, so each path is posted to the UI thread for
        // display.
        ResourceScanner.scan(root, scanResult, new ResourceScanner.CallBack() {
          @Override
          public void onFileScanned(final String path) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                txtScanPath.setText("正在搜索: " + path);
              }
            });
          }
        });
        WholeResourceInfo wholeResourceInfo = WholeResourceInfo.getCurrent();
        // The results replace the full model, motion and music lists in the shared info; the scan
        // does not change favourites.
        wholeResourceInfo.setAllModels(scanResult.models);
        wholeResourceInfo.setAllMotions(scanResult.motions);
        wholeResourceInfo.setAllMusic(scanResult.music);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Swaps allList, which the adapter reads through getData, on the UI thread right
            // before it reloads; the old highlight does not belong to the new list.
            updateData();
            selectedAllIndex = -1;
            ((BaseAdapter) allListView.getAdapter()).notifyDataSetInvalidated();
            txtScanPath.setText("扫描完成");
            btnFinishScan.setEnabled(true);
          }
        });
      }
    });
  }

}
