/*
 * Runs a resource browser with two swipeable pages, online models (page 0) and online motions
 * (page 1), each a folder tree shown in a ListView. Tapping a folder pushes the current level onto
 * a per-page stack and descends. A folder with no subfolders swaps in a list of resources matched
 * by its tags. The back key pops one level. onTouchEvent moves the current page and its neighbour
 * with the finger, then on release either turns the page or snaps back, and both list views
 * forward their touches to it. Row images are read from storage first, downloaded when missing and
 * then read again, with callbacks posted to the UI thread and matched to the row's current
 * position.
 */
package com.bradetia.mikumikuar.resourcecenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.activity.MoreResourceActiviry;
import com.bradetia.mikumikuar.resourcecenter.globalresource.GlobalExecutors;
import com.bradetia.mikumikuar.resourcecenter.model.AttributeKeys;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceFolder;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.options.Paths;
import com.bradetia.mikumikuar.resourcecenter.options.ResourceCenterOptions;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.AllResources;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.ResourceCenter;
import com.bradetia.mikumikuar.resourcecenter.service.DownloadMonitorService;
import com.bradetia.mikumikuar.utils.FileUtils;
import com.bradetia.mikumikuar.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceCenterActivity extends Activity {

	private static final String TAG = ResourceCenterActivity.class.getName();

	/**
	 * Set in onCreate, before super.onCreate, and returned by getInstance.
	 */
	private static volatile ResourceCenterActivity instance;

	/**
	 * Set true once a drag is locked as horizontal, and reset in refreshPageVisibility. All item
	 * click listeners return early while it is true, so releasing a swipe does not also open a
	 * row.
	 */
	private boolean noClick = false;

	/**
	 * Screen width in pixels, used to turn finger movement into a fraction of the screen.
	 */
	private int width;

	/**
	 * Thresholds as fractions of screen width. Movement under 0.1 is a dead zone, and 0.4 turns
	 * the page whatever the speed.
	 */
	private static final float MIN_MOTION_TO_EFFECT = 0.1f;
	private static final float MIN_MOTION_TO_TURN_PAGE = 0.4f;
	/**
	 * A drag shorter than 0.4 still turns the page if it ends within 500 ms of ACTION_DOWN and
	 * moved at least 0.2 of the width.
	 */
	private static final long MIN_TIME_TO_TURN_PAGE = 500;
	private static final long ANIMATION_DURATION = 200;

	private static final int HEADER_BACKGROUND_COLOR = 0xff404040;
	private static final int HEADER_HIGHLIGHT_COLOR = 0xff66ccff;
	private static final int HEADER_TEXT_COLOR = 0xffffffff;

	/**
	 * Index 0 is the model page and index 1 the motion page; pages and both header arrays are
	 * sized by this.
	 */
	private final int PAGE_COUNT = 2;
	private ViewGroup[] pages;
	private TextView[] pageHeaderTexts; // 每页的头标题控件
	private TextView[] pageHeaderBars; // 小蓝条
	/**
	 * The folder level each folder adapter shows; the adapters read these fields on every getCount
	 * and getView, so replacing them plus notifyDataSetChanged redraws the list.
	 */
	private List<ResourceFolder> currentModelFolderList;
	private List<ResourceFolder> currentMotionFolderList;

	/**
	 * Parent levels, pushed when a folder is tapped and popped by the back key; an empty stack
	 * means the top level.
	 */
	private Stack<List<ResourceFolder>> upModelFolderStack;
	private Stack<List<ResourceFolder>> upMotionFolderStack;

	/**
	 * Resources of the leaf folder being shown, set on entering a leaf and reset to an empty list
	 * on going back.
	 */
	private List<ResourceInfo> modelList;
	private List<ResourceInfo> motionList;

	private ListView modelListView;
	private ListView motionListView;

	private LinearLayout lytSide;
	private TextView txtFill;

	// 触屏滑动翻页用到的变量们
	private float startX;
	private float startY;
	private long startTime;
	/**
	 * Offset, in parent widths, where the current page was last drawn, so each new animation
	 * starts from it; reset to 0 on ACTION_DOWN.
	 */
	private float currentPagePos;
	private int currentPage;
	/**
	 * Direction lock for one gesture, chosen on the first move past the dead zone.
	 */
	private int sliding;
	private final int NOT_SLIDING = 0;
	private final int SLIDING_VERTICAL = 1;
	private final int SLIDING_HORIZONTAL = 2;
	{
		// -2 marks no touch yet; ACTION_MOVE ignores events while startX is below -1.
		startX = -2; // -2: 没有触屏
		startY = -2;
		startTime = 0;
		currentPagePos = 0;
		currentPage = 0;
		sliding = NOT_SLIDING;
	}

	// 滑动翻页动画结束后调用，刷新页面的显示
	private Animation.AnimationListener afterFling = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Fill-after animations only move what is drawn, so once the fling ends this clears
			// them and hides every page except the current one.
			refreshPageVisibility();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * Null until the first onCreate.
	 */
	public static ResourceCenterActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 启动MikuMikuAR中资源下载任务监听服务
		Intent intent = new Intent(this, DownloadMonitorService.class);
		// Started on every onCreate.
		startService(intent);

		instance = this;
		super.onCreate(savedInstanceState);

		// 更新资源列表提示
		boolean updated = ResourceCenterOptions.isResourceUpdated();
		// One-shot flag: the toast shows once, then the flag is cleared and saved.
		if (updated) {
			Toast.makeText(this, "资源列表已更新", Toast.LENGTH_SHORT).show();
			ResourceCenterOptions.setResourceUpdated(false);
			ResourceCenterOptions.save();
		}

		showRulesIfNeeded();

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Order matters: initUI finds the views, loadResourceList fills both centers before
		// getFolders is read, and initListView attaches adapters whose getCount reads the folder
		// lists set just below.
		initUI();
		loadResourceList();

		ResourceCenter modelCenter = AllResources.getModelCenter();
		modelList = new ArrayList<ResourceInfo>();
		currentModelFolderList = modelCenter.getFolders();
		upModelFolderStack = new Stack<List<ResourceFolder>>();

		ResourceCenter motionCenter = AllResources.getMotionCenter();
		motionList = new ArrayList<ResourceInfo>();
		currentMotionFolderList = motionCenter.getFolders();
		upMotionFolderStack = new Stack<List<ResourceFolder>>();

		WindowManager wm = this.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();

		initListView();
	}

	/**
	 * Compares the installed version name with the stored one; on the first run after it changes,
	 * stores the new name and creates the .nomedia files.
	 */
	private void showRulesIfNeeded() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// 不应该到这里来
		}
		if(! ResourceCenterOptions.getLastVersionName().equals(versionName)){
			ResourceCenterOptions.setLastVersionName(versionName);
			ResourceCenterOptions.save();
			// 版本变更后首次运行
			createNoMediaFiles();
		}
	}

	private void createNoMediaFiles() {
		String sdPath = Options.getStorageRootPath();
		if (sdPath != null) {
			try {
				// An existing file makes createNewFile return false without error; a .nomedia file
				// tells the Android media scanner to skip that directory.
				File noMediaFile = new File(sdPath + Paths.CACHE + ".nomedia");
				noMediaFile.createNewFile();
				noMediaFile = new File(sdPath + Paths.RESOURCE_PATH + ".nomedia");
				noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initUI() {

		pages = new ViewGroup[PAGE_COUNT];
		pages[0] = (RelativeLayout) this.findViewById(R.id.lytPageOnlineModel);
		pages[1] = (LinearLayout) this.findViewById(R.id.lytPageOnlineMotion);

		pageHeaderTexts = new TextView[PAGE_COUNT];
		pageHeaderTexts[0] = (TextView) this.findViewById(R.id.txtOnlineModel);
		pageHeaderTexts[1] = (TextView) this.findViewById(R.id.txtOnlineMotion);

		pageHeaderBars = new TextView[PAGE_COUNT];
		pageHeaderBars[0] = (TextView) this.findViewById(R.id.barOnlineModel);
		pageHeaderBars[1] = (TextView) this.findViewById(R.id.barOnlineMotion);

		for (int i = 0; i < PAGE_COUNT; ++i) {
			pageHeaderTexts[i].setTextColor(HEADER_TEXT_COLOR);
			pageHeaderTexts[i].setBackgroundColor(HEADER_BACKGROUND_COLOR);
			// Tapping a header jumps straight to page i.
			pageHeaderTexts[i].setOnClickListener(new PageChangeOnClickListener(i));
			pageHeaderBars[i].setBackgroundColor(HEADER_BACKGROUND_COLOR);
		}

		this.modelListView = (ListView) this.findViewById(R.id.lytModelList);
		this.motionListView = (ListView) this.findViewById(R.id.lytMotionList);
		ImageButton btnMenu = (ImageButton) findViewById(R.id.btnResourceMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slides the side panel in from one panel width to the left to its place over 200
				// ms. Fill-after keeps it there, and txtFill becomes a tap-anywhere overlay that
				// closes it.
				TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -1,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0);
				animation.setDuration(ANIMATION_DURATION);
				animation.setFillAfter(true);
				txtFill.setVisibility(View.VISIBLE);
				lytSide.clearAnimation();
				lytSide.setVisibility(View.VISIBLE);
				lytSide.startAnimation(animation);
			}
		});

		// Highlights page 0 at start, since currentPage begins at 0.
		refreshPageHeader();

		// lytSide and txtFill are assigned after the menu listener is set; this works because the
		// listener only reads them when clicked, after initUI has returned.
		lytSide = (LinearLayout) findViewById(R.id.lytResourceSide);
		TextView txtOption = (TextView) findViewById(R.id.txtOption);
		txtOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResourceCenterActivity.this, OptionActivity.class);
				startActivity(intent);
			}
		});
		TextView txtDownload = (TextView) findViewById(R.id.txtDownloadList);
		txtDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResourceCenterActivity.this, DownloadActivity.class);
				startActivity(intent);
			}
		});
		TextView txtMoreResource = (TextView) findViewById(R.id.txtMoreResource);
		txtMoreResource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ResourceCenterActivity.this, MoreResourceActiviry.class));
			}
		});
		txtFill = (TextView) findViewById(R.id.txtFill);
		txtFill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSide();
			}
		});
	}

	/**
	 * Reverse of the menu slide. txtFill is hidden at once, so the back key treats the panel as
	 * closed. The panel stays VISIBLE while it slides out and only becomes INVISIBLE, with its
	 * animation cleared, when the slide ends.
	 */
	private void hideSide() {
		txtFill.setVisibility(View.GONE);
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(ANIMATION_DURATION);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				lytSide.clearAnimation();
				lytSide.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		lytSide.clearAnimation();
		lytSide.setVisibility(View.VISIBLE);
		lytSide.startAnimation(animation);
	}

	/**
	 * The current page gets highlight-coloured text and bar; the others get white text and a bar
	 * in the background colour.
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
		ResourceCenterOptions.save();
		super.onStop();
	}

	// 处理触屏滑动翻页的事
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// xChange is the signed move as a fraction of width, and absChange removes the 0.1 dead
		// zone. Example: width 1000, start 200, now 550 gives xChange 0.35 and absChange 0.25.
		float x = event.getX();
		float y = event.getY();
		float xChange = (x - startX) / width;
		float absChange = Math.abs(xChange) - MIN_MOTION_TO_EFFECT;

		// Records where and when the gesture began; currentPagePos restarts at 0 because the page
		// rests at its layout position.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startTime = System.currentTimeMillis();
			startX = event.getX();
			startY = event.getY();
			currentPagePos = 0;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			int lastSliding = sliding;
			sliding = NOT_SLIDING;
			// ACTION_UP or ACTION_CANCEL always resets the direction lock, even when the gesture
			// was not a horizontal swipe.
			if (lastSliding != SLIDING_HORIZONTAL) return super.onTouchEvent(event); // 没有水平滑动，不管它了
            // Gives absChange back its direction: positive is a right drag toward the previous
            // page, negative a left drag toward the next. Example: xChange -0.5 gives -0.4.
            absChange *= Math.signum(xChange);
			setPageVisibilityByMotion(absChange);
			// Snap back if (under 0.4 and (slower than 500 ms or under 0.1 past the dead zone)) or
			// there is no previous page. Example with width 1000: a 300 px right drag in 300 ms
			// gives 0.2 and turns; the same drag in 700 ms snaps back.
			if (absChange > 0) {
				if (Math.abs(absChange) < MIN_MOTION_TO_TURN_PAGE
						&& ((System.currentTimeMillis() - startTime > MIN_TIME_TO_TURN_PAGE) || Math.abs(absChange) < MIN_MOTION_TO_EFFECT)
						|| currentPage == 0) { // 没滑多远，弹回原位
					// The current page returns to offset 0 and the previous page returns to -1,
					// off screen left; only the current page's animation carries afterFling.
					pages[currentPage].startAnimation(xRelativeAnimation(currentPagePos, 0, ANIMATION_DURATION, afterFling));
					if (currentPage > 0) {
						pages[currentPage-1].startAnimation(xRelativeAnimation(currentPagePos-1, -1, ANIMATION_DURATION));
					}
				} else { // 滑上一页
					// The current page leaves to the right and the previous page moves to 0.
					// currentPage is decremented after both start, so afterFling's refresh sees
					// the new page.
					pages[currentPage].startAnimation(xRelativeAnimation(currentPagePos, 1, ANIMATION_DURATION, afterFling));
					if (currentPage > 0) {
						pages[currentPage-1].startAnimation(xRelativeAnimation(currentPagePos-1, 0, ANIMATION_DURATION));
						currentPage--;
					}
				}
			} else {
				// Mirror of the right-drag case; on the last page there is no next page, so it
				// always snaps back.
				if (Math.abs(absChange) < MIN_MOTION_TO_TURN_PAGE
						&& ((System.currentTimeMillis() - startTime > MIN_TIME_TO_TURN_PAGE) || Math.abs(absChange) < MIN_MOTION_TO_EFFECT)
						|| currentPage >= pages.length - 1) { // 没滑多远，弹回原位
					pages[currentPage].startAnimation(xRelativeAnimation(currentPagePos, 0, ANIMATION_DURATION, afterFling));
					if (currentPage < pages.length - 1) {
						pages[currentPage+1].startAnimation(xRelativeAnimation(currentPagePos+1, 1, ANIMATION_DURATION));
					}
				} else { // 滑下一页
					pages[currentPage].startAnimation(xRelativeAnimation(currentPagePos, -1, ANIMATION_DURATION, afterFling));
					if (currentPage < pages.length - 1) {
						pages[currentPage+1].startAnimation(xRelativeAnimation(currentPagePos+1, 0, ANIMATION_DURATION));
						currentPage++;
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (startX < -1) return true;
			// Inside the dead zone nothing moves and no direction is locked yet.
			if (absChange <= 0) return true;
			// The direction is chosen once per gesture, on the first move past the dead zone, and
			// is kept until ACTION_UP or ACTION_CANCEL. A drag that starts vertical then stays a list
			// scroll.
			if (sliding == NOT_SLIDING) {
				// Compares the total distances from the touch-down point, so a drag that is wider
				// than it is tall locks as horizontal.
				if (Math.abs(startX - x) > Math.abs(startY - y)) {
					sliding = SLIDING_HORIZONTAL;
				} else {
					sliding = SLIDING_VERTICAL;
				}
			}
			if (sliding != SLIDING_HORIZONTAL) return super.onTouchEvent(event); // 不必处理了
			// Suppresses item clicks until refreshPageVisibility runs after the page settles.
			noClick = true;
			absChange *= Math.signum(xChange); // 把值域扩展到-1..1，负值是指向右，正值是指向左
			setPageVisibilityByMotion(absChange);
			// 显示动画
			if (absChange > 0) {
				// Zero-length fill-after animations act as direct positioning: the current page
				// sits at absChange and its neighbour one width beside it. Example: 0.3 puts the
				// previous page at -0.7.
				pages[currentPage].startAnimation(xRelativeAnimation(currentPagePos, absChange , 0));
				if (currentPage > 0) {
					pages[currentPage-1].startAnimation(xRelativeAnimation(currentPagePos-1, absChange-1, 0));
				}
			} else {
				pages[currentPage].startAnimation(xRelativeAnimation(currentPagePos, absChange , 0));
				if (currentPage < pages.length - 1) {
					pages[currentPage+1].startAnimation(xRelativeAnimation(currentPagePos+1, absChange+1, 0));
				}
			}
			// The next move or release animates from here.
			currentPagePos = absChange;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the side panel, then climbs one folder level on the current page, and
		// at the top level falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(txtFill.getVisibility() == View.VISIBLE) {
				hideSide();
				return true;
			}
			if (currentPage == 0) {
				// 在线模型
				if (this.upModelFolderStack.isEmpty()) {
					// 回退到最顶层
					return super.onKeyDown(keyCode, event);
				} else {
					// Restores the parent level and drops the leaf resources. If the leaf resource
					// adapter is installed, the folder adapter and its click listener are put
					// back; otherwise the existing folder adapter only needs notifyDataSetChanged,
					// because it reads currentModelFolderList directly.
					this.currentModelFolderList = this.upModelFolderStack.pop();
					this.modelList = new ArrayList<ResourceInfo>();
					if (!(modelListView.getAdapter() instanceof ModelFolderListViewAdapter)) {
						modelListView.setAdapter(new ModelFolderListViewAdapter(this));
						modelListView.setOnItemClickListener(this.modelFolderItemClickListener);
					} else {
						((BaseAdapter)modelListView.getAdapter()).notifyDataSetChanged();
					}
					return true;
				}
			}
			else if (currentPage == 1) {
				// 在线动作
				if (this.upMotionFolderStack.isEmpty()) {
					// 回退到最顶层
					return super.onKeyDown(keyCode, event);
				} else {
					this.currentMotionFolderList = this.upMotionFolderStack.pop();
					this.motionList = new ArrayList<ResourceInfo>();
					if (!(motionListView.getAdapter() instanceof MotionFolderListViewAdapter)) {
						motionListView.setAdapter(new MotionFolderListViewAdapter(this));
						motionListView.setOnItemClickListener(this.motionFolderItemClickListener);
					} else {
						((BaseAdapter)motionListView.getAdapter()).notifyDataSetChanged();
					}
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clearing the fill-after animations makes each page draw at its layout position again; only
	 * the current page stays visible, and clicks are allowed again.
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

	// 滑动时显示当前和将要滑动到的页面
	private void setPageVisibilityByMotion(float absChange) {
		int visiblePage; // 将要滑动到那一页
		// At an edge, visiblePage becomes -1 or pages.length; no index matches, so only the
		// current page stays shown.
		if (absChange > 0) { // 向右滑，页号减一
			visiblePage = currentPage - 1;
		} else { // 向左滑，页号加一
			visiblePage = currentPage + 1;
		}
		for (int i = 0; i < pages.length; ++i) {
			if (i == currentPage || i == visiblePage) {
				pages[i].setVisibility(View.VISIBLE);
			} else {
				pages[i].setVisibility(View.GONE);
			}
		}
	}

	// 滑动翻页的动画
	private static TranslateAnimation xRelativeAnimation(float fromXPos, float toXPos, long duration) {
		// Duration 0 is used while dragging so the page jumps to follow the finger.
		return xRelativeAnimation(fromXPos, toXPos, duration, null);
	}
	/**
	 * RELATIVE_TO_PARENT makes positions multiples of the parent width (1 is one width to the
	 * right). Y stays 0, and fill-after holds the end position until clearAnimation.
	 */
	private static TranslateAnimation xRelativeAnimation(float fromXPos, float toXPos, long duration, Animation.AnimationListener listener) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromXPos,
				Animation.RELATIVE_TO_PARENT, toXPos,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0
		);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		if (listener!= null) {
			animation.setAnimationListener(listener);
		}
		return animation;
	}

	// 加载资源列表
	private void loadResourceList() {
		try {
			// Each center loads from the app assets in its own try block, so a failure in the
			// first still lets the second load; errors are only printed.
			AllResources.getModelCenter().load(this.getAssets());
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			AllResources.getMotionCenter().load(this.getAssets());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initListView() {
		// Both lists send touches through the same listener, so swipes that start over a list
		// still turn pages.
		modelListView.setOnTouchListener(commonOnTouchListener);
		modelListView.setOnItemClickListener(modelFolderItemClickListener);
		modelListView.setAdapter(new ModelFolderListViewAdapter(ResourceCenterActivity.this));

		motionListView.setOnTouchListener(commonOnTouchListener);
		motionListView.setOnItemClickListener(motionFolderItemClickListener);
		motionListView.setAdapter(new MotionFolderListViewAdapter(ResourceCenterActivity.this));

	}

	private List<Map<String, Object>> prepareDataForListViews() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(new HashMap<String, Object>());
		return list;
	}

	/**
	 * Bound to page 0; the list is read on each click, so it sees the modelList set when a leaf
	 * was entered.
	 */
	private AdapterView.OnItemClickListener modelItemClickListener = new ResourceItemClickListener(0) {
		@Override
		protected List<ResourceInfo> getResourceInfoList() {
			return modelList;
		}
	};

	private AdapterView.OnItemClickListener motionItemClickListener = new ResourceItemClickListener(1) {
		@Override
		protected List<ResourceInfo> getResourceInfoList() {
			return motionList;
		}
	};

	private AdapterView.OnItemClickListener modelFolderItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// Ignores taps during a swipe and taps on a list whose page is not the current one.
			if (noClick || currentPage != 0) return;
			List<ResourceFolder> list = currentModelFolderList;
			if (list.size() < position) return;
			ResourceFolder selectedFolder = list.get(position);
			// The parent is pushed before the level is replaced, so back restores it; the notify
			// redraws the current folder adapter with the new level.
			upModelFolderStack.push(currentModelFolderList);
			currentModelFolderList = selectedFolder.getSubFolders();
			((BaseAdapter)modelListView.getAdapter()).notifyDataSetChanged();
			// An empty subfolder list marks a leaf. Its resources are fetched by the folder's
			// tags, and the resource adapter and listener replace the folder ones.
			if (currentModelFolderList.size() == 0) {
				// 进入叶节点，列出该目录下的资源
				modelList = AllResources.getModelCenter().getResourceInfosByTag(selectedFolder.getTags());
				modelListView.setAdapter(new ModelListViewAdapter(ResourceCenterActivity.this));
				modelListView.setOnItemClickListener(modelItemClickListener);
			}
		}
	};

	private AdapterView.OnItemClickListener motionFolderItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			if (noClick || currentPage != 1) return;
			List<ResourceFolder> list = currentMotionFolderList;
			if (list.size() < position) return;
			ResourceFolder selectedFolder = list.get(position);
			upMotionFolderStack.push(currentMotionFolderList);
			currentMotionFolderList = selectedFolder.getSubFolders();
			((BaseAdapter)motionListView.getAdapter()).notifyDataSetChanged();
			if (currentMotionFolderList.size() == 0) {
				// 进入叶节点，列出该目录下的资源
				motionList = AllResources.getMotionCenter().getResourceInfosByTag(selectedFolder.getTags());
				motionListView.setAdapter(new MotionListViewAdapter(ResourceCenterActivity.this));
				motionListView.setOnItemClickListener(motionItemClickListener);
			}
		}
	};

	/**
	 * Shared click handling for the resource lists, tied to one page by activePage. Subclasses
	 * only supply which list to read.
	 */
	private abstract class ResourceItemClickListener implements AdapterView.OnItemClickListener {
		private final int activePage;
		protected ResourceItemClickListener(int activePage) {
			this.activePage = activePage;
		}
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			if (noClick || currentPage != activePage) return;
			List<ResourceInfo> list = getResourceInfoList();
			if (list.size() > position) {
				final ResourceInfo info = list.get(position);
				// A resource with no user manuals shows a "not available" toast. Otherwise
				// WebViewActivity opens with the resource and a type taken from the current page,
				// using request code 1.
				if (info.getUserMaunals().size() == 0) {
					Toast.makeText(ResourceCenterActivity.this, "暂不提供下载", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(ResourceCenterActivity.this, WebViewActivity.class);
					intent.putExtra("resourceInfo",info);
					intent.putExtra("type", (currentPage==1)?ResourceCenter.RESOURCE_TYPE_MOTION:ResourceCenter.RESOURCE_TYPE_MODEL);
					startActivityForResult(intent, 1);
				}
			}
			return;
		}
		protected abstract List<ResourceInfo> getResourceInfoList();
	}



	/**
	 * Image callbacks may arrive off the UI thread, so results are posted to it. The holder
	 * registered for the position must still have that position: a recycled row now bound to
	 * position 7 keeps its stale entry under 2, and the check rejects it.
	 */
	private class ImageLoadListener implements ImageUtils.AsyncLoadListener {
		private final int position;
		private final ViewHolderAdapter adapter;

		ImageLoadListener(int position, ViewHolderAdapter adapter) {
			this.position = position;
			this.adapter = adapter;
		}

		@Override
		public void onCompleted(final Bitmap loaded) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewHolderWithImage holder = adapter.getViewHolder(position);
					if (holder != null && holder.position == position) {
						holder.img.setImageBitmap(loaded);
					}
				}
			});
		}

		@Override
		public void onError(Throwable e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewHolderWithImage holder = adapter.getViewHolder(position);
					if (holder != null && holder.position == position) {
						// A failed load shows the no_image drawable.
						holder.img.setImageResource(R.drawable.no_image);
					}
				}
			});
		}
	}



	// 在线模型列表适配器
	private class ModelListViewAdapter extends AbstractListViewAdapter {
		/**
		 * Preview files for models live under MODEL_STORE_PATH.
		 */
		public ModelListViewAdapter(Context context) {
			super(context, Paths.MODEL_STORE_PATH);
		}
		@Override
		protected List<ResourceInfo> getResourceInfoList() {
			return modelList;
		}
	}

	// 在线动作列表适配器
	private class MotionListViewAdapter extends AbstractListViewAdapter {
		public MotionListViewAdapter(Context context) {
			super(context, Paths.MOTION_STORE_PATH);
		}
		@Override
		protected List<ResourceInfo> getResourceInfoList() {
			return motionList;
		}
	}

	private abstract class AbstractListViewAdapter extends BaseAdapter implements ViewHolderAdapter {

		/**
		 * Maps each position to the holder last bound there. Entries are never removed, so a stale
		 * entry is caught by comparing holder.position.
		 */
		private Map<Integer, AbstractListViewAdapter.ViewHolder> positionToViewHolderMap = new ConcurrentHashMap<Integer, AbstractListViewAdapter.ViewHolder>();
		private final String storePath;

		private LayoutInflater mInflater;

		public AbstractListViewAdapter(Context context, String storePath) {
			this.storePath = storePath;
			this.mInflater = LayoutInflater.from(context);
		}


		@Override
		public ViewHolderWithImage getViewHolder(int position) {
			return positionToViewHolderMap.get(position);
		}

		@Override
		public int getCount() {
			return getResourceInfoList().size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the bound row holder, not the resource, or null when that holder has since
			// been rebound to another position.
			ViewHolder holder = positionToViewHolderMap.get(position);
			if (holder.position != position) {
				holder = null;
			}
			return holder;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only when there is no recycled view; the holder travels in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.model_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.model_preview);
				holder.title = (TextView) convertView.findViewById(R.id.model_name);
				holder.author = (TextView) convertView.findViewById(R.id.author);
				holder.attrInfo = (TextView) convertView.findViewById(R.id.attrInfo);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ResourceInfo resourceInfo = getResourceInfoList().get(position);

			holder.position = position;
			holder.title.setText(resourceInfo.getTitle());
			holder.author.setText("作者: " + resourceInfo.getAuthor());
			// The loading placeholder replaces any image left from the row's previous item until
			// the async load answers.
			holder.img.setImageResource(R.drawable.image_loading);



			String folderName = resourceInfo.getLocalFolderName();
			Map<String,Object> attr = resourceInfo.getAttributes();
			// Attributes may be null. An empty EXT means the preview path has no extension, so the
			// loader tries each known format.
			Object _previewWebPath = (attr == null)?null:attr.get(AttributeKeys.PREVIEW_WEB_PATH);
			String previewUrl = null;
			Object _ext = (attr == null)?null:attr.get(AttributeKeys.EXT);
			String ext = (_ext == null)?"":_ext.toString();
			if (_previewWebPath != null) {
				previewUrl = _previewWebPath.toString();
			}
			Object _uploader = (attr == null)?null:attr.get(AttributeKeys.UPLOADER);
			String uploader = "";
			if(_uploader!=null){
				uploader = "链接提供: " + _uploader.toString();
			}
			// A length of zero or less shows as unknown.
			int length = resourceInfo.getTotalLength();
			holder.attrInfo.setText("总容量:" + ((length > 0)? FileUtils.sizeToString(length) : "未知") +" "+uploader);
			String description = resourceInfo.getDescription() == null ? "" : resourceInfo.getDescription();
			holder.description.setText(description);
			// Registered before the load starts, so the callback can find the holder.
			positionToViewHolderMap.put(position, holder);

			// Local preview path: storePath + folder + "/" + PREVIEW_FILE_NAME + ext, decoded at
			// 100 by 100.
			loadPreviewImageAsync(position, 100, 100, storePath + folderName + "/" + Paths.PREVIEW_FILE_NAME + ext,
					!ext.equals(""), previewUrl, new ImageLoadListener(position, this));

			convertView.setVisibility(View.VISIBLE);
			return convertView;
		}





		public final class ViewHolder extends ViewHolderWithImage {
			public TextView title;
			public TextView author;
			public TextView attrInfo;
			public TextView description;
		}

		protected abstract List<ResourceInfo> getResourceInfoList();
	}

	// 在线动作的文件夹列表适配器
	private class MotionFolderListViewAdapter extends AbstractFolderListViewAdapter {
		public MotionFolderListViewAdapter(Context context) {
			super(context, Paths.MOTION_FOLDER_COVER_PATH);
		}
		@Override
		protected List<ResourceFolder> getCurrentFolderList() {
			return currentMotionFolderList;
		}
	}

	// 在线建模的文件夹列表适配器
	private class ModelFolderListViewAdapter extends AbstractFolderListViewAdapter {
		public ModelFolderListViewAdapter(Context context) {
			super(context, Paths.MODEL_FOLDER_COVER_PATH);
		}
		@Override
		protected List<ResourceFolder> getCurrentFolderList() {
			return currentModelFolderList;
		}
	}

	private abstract class AbstractFolderListViewAdapter extends BaseAdapter implements ViewHolderAdapter {

		/**
		 * Same position-to-holder bookkeeping as the resource adapter, for folder rows.
		 */
		private Map<Integer, ViewHolder> positionToViewHolderMap = new ConcurrentHashMap<Integer, ViewHolder>();
		private final String storePath;

		private LayoutInflater mInflater;

		public AbstractFolderListViewAdapter(Context context, String storePath) {
			this.storePath = storePath;
			this.mInflater = LayoutInflater.from(context);
		}


		@Override
		public ViewHolderWithImage getViewHolder(int position) {
			return positionToViewHolderMap.get(position);
		}

		@Override
		public int getCount() {
			List<ResourceFolder> list = getCurrentFolderList();
			// A null folder list shows as empty.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			ViewHolder holder = positionToViewHolderMap.get(position);
			if (holder.position != position) {
				holder = null;
			}
			return holder;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.folder_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.folder_cover);
				holder.title = (TextView) convertView.findViewById(R.id.folder_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ResourceFolder resourceFolder = getCurrentFolderList().get(position);

			holder.position = position;
			holder.title.setText(resourceFolder.getName());
			holder.img.setImageResource(R.drawable.image_loading);

			String folderCoverPath = resourceFolder.getLocalCoverPath();
			String folderCoverUrl = resourceFolder.getWebCoverUrl();
			positionToViewHolderMap.put(position, holder);
			// With no local cover path, no_image is shown first; the load below still runs and
			// replaces it if an image arrives.
			if (folderCoverPath == null || "".equals(folderCoverPath)) {
				holder.img.setImageResource(R.drawable.no_image);
			}
			// A dot in the cover path is taken to mean it already has an extension; covers are
			// decoded at 50 by 50.
			loadPreviewImageAsync(position, 50, 50, storePath + "/"+ folderCoverPath,
					folderCoverPath.contains("."), folderCoverUrl, new ImageLoadListener(position, this));
			return convertView;
		}

		public final class ViewHolder extends ViewHolderWithImage {
			public TextView title;
		}


		protected abstract List<ResourceFolder> getCurrentFolderList();
	}

	/**
	 * position is -1 until the holder is first bound.
	 */
	private static abstract class ViewHolderWithImage {
		protected int position = -1;
		protected ImageView img;
	}

	/**
	 * Lets ImageLoadListener work with both the resource and the folder adapter.
	 */
	private interface ViewHolderAdapter {
		ViewHolderWithImage getViewHolder(int position);
	}

	/**
	 * Without a storage root nothing loads and the listener is not called. Otherwise a local file
	 * is decoded if found: a path without extension tries PREVIEW_IMAGE_FORMATS in order and uses
	 * the first that exists. If nothing is found and webUrl is non-empty, the image is downloaded.
	 */
	private static void loadPreviewImageAsync(final int position, int width, int height, final String pathUnderSD,
											  final boolean pathWithExt, final String webUrl, final ImageUtils.AsyncLoadListener listener) {
		String sdPath = Options.getStorageRootPath();
		if (sdPath != null) {
			String path = sdPath + pathUnderSD;
			if (!pathWithExt) {
				File file = null;
				// 如果没有扩展名，先到本地检查文件是否存在，不存在则去网络下载
				for (String ext : ImageUtils.PREVIEW_IMAGE_FORMATS) {
					String wholePath = path + ext;
					file = new File(wholePath);
					if (file.exists()) {
						ImageUtils.safeDecodeImageFile(wholePath, width, height, GlobalExecutors.getLocalIoExecutor(), listener);
						return;
					}
				}
			} else {
				File file = new File(path);
				if (file.exists()) {
					ImageUtils.safeDecodeImageFile(path, width, height, GlobalExecutors.getLocalIoExecutor(), listener);
					return;
				}
			}
			// With no file and no URL, the listener is not called and the row keeps its
			// placeholder.
			if (webUrl != null && !webUrl.equals("")) {
				loadPreviewImageFromHttpAsync(position, sdPath, pathUnderSD, pathWithExt, width, height, webUrl, listener);
			}
		}
	}

	/**
	 * The saved file keeps pathUnderSD as given when it has an extension; otherwise the URL's
	 * extension, as FileUtils.getFilePathExt returns it, is appended.
	 */
	private static void loadPreviewImageFromHttpAsync(final int position, String sdPath, final String pathUnderSD, final boolean pathWithExt,
													  final int width, final int height, final String  url, final ImageUtils.AsyncLoadListener listener) {
		String path = sdPath + pathUnderSD;
		final File savedFile;
		if(pathWithExt){
			savedFile = new File(path);
		}else{
			String ext = FileUtils.getFilePathExt(url);
			savedFile = new File(path + ext);
		}
		ImageUtils.downloadNetImageAsync(url, savedFile, 10 * 1000, GlobalExecutors.getNetIoExecutor(), new ImageUtils.AsyncDownloadListener() {
			@Override
			public void onError(Throwable e) {
				listener.onError(e);
			}

			@Override
			public void onCompleted() {
				// After the download, the local load runs again with webUrl null, so a file it
				// still cannot find ends the chain instead of downloading again.
				loadPreviewImageAsync(position, width, height, pathUnderSD, pathWithExt, null, listener);
			}
		});
	}

	/**
	 * Forwards every list touch to onTouchEvent, so the page and the list both see the same
	 * gesture.
	 */
	class CommonOnTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ResourceCenterActivity.this.onTouchEvent(event);
			// Consumes the event only while the drag is locked horizontal, so taps and vertical
			// scrolls still reach the ListView.
			return ResourceCenterActivity.this.sliding == SLIDING_HORIZONTAL;
		}
	}


	private CommonOnTouchListener commonOnTouchListener = new CommonOnTouchListener();

	private class PageChangeOnClickListener implements View.OnClickListener {
		private final int page;
		private PageChangeOnClickListener(int page) {
			this.page = page;
		}
		@Override
		public void onClick(View v) {
			// Switches page directly, without a swipe.
			ResourceCenterActivity.this.currentPage = page;
			refreshPageVisibility();
			// A zero-length fill-after animation pins the newly shown page at offset 0.
			ResourceCenterActivity.this.pages[currentPage].startAnimation(xRelativeAnimation(0,0,0));
		}
	}


}
