/*
 * Tests the resource picker against a fixture that setUp writes before launching the main screen:
 * seven files under the app folder's t directory, and a resources.json naming selections, full
 * lists and favourites. The picker is opened either directly, with a mode extra, or from the
 * resources screen through LocalResourcesTest helpers. The tests tap, swipe and long-press rows,
 * then check what the resources screen, WholeResourceInfo.getCurrent() and the saved JSON hold
 * after OK, Cancel or Back. Long-press menu actions are chosen by index, and a scan is followed
 * through the text its label shows until it reports completion.
 */
package com.bradetia.mikumikuar;

import static com.bradetia.mikumikuar.LocalResourcesTest.change;
import static com.bradetia.mikumikuar.LocalResourcesTest.click;
import static com.bradetia.mikumikuar.LocalResourcesTest.openPicker;
import static com.bradetia.mikumikuar.LocalResourcesTest.openResources;
import static com.bradetia.mikumikuar.LocalResourcesTest.position;
import static com.bradetia.mikumikuar.LocalResourcesTest.read;
import static com.bradetia.mikumikuar.LocalResourcesTest.row;
import static com.bradetia.mikumikuar.LocalResourcesTest.tap;
import static com.bradetia.mikumikuar.LocalResourcesTest.text;
import static com.bradetia.mikumikuar.LocalResourcesTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.mikumikuar.LocalResourcesTest.Screen;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.ResourceActivity;
import com.bradetia.mikumikuar.activity.ResourceSelectListActivity;
import com.bradetia.mikumikuar.model.ResourceItem;
import com.bradetia.mikumikuar.model.WholeResourceInfo;
import com.google.gson.Gson;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The picker's pages and choices, its long-press actions, and the scan. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
  /**
   * The fixture folder t under the app folder; item paths, previews and scan results are all
   * checked against it.
   */
  private File dir;
  private MainActivity main;

  @Before
  public void setUp() throws Exception {
    // Storage is mounted first; the last test shows the scan refuses to run without it.
    AppHost.mountStorage();
    dir = new File(AppHost.appDir(), "t");
    for (String name : new String[] {"a.pmd", "b.pmx", "dance.vmd", "walk.vmd", "cam.vmd",
        "song.mp3", "tune.mp3"}) {
      write(new File(dir, name), "x");
    }
    // Selected: model a.pmd, motion dance, music song.mp3; all lists: two models, three motions,
    // two tracks; favourites: one each, with cam as the only camera. Written before launch().
    write(new File(AppHost.appDir(), "config/resources.json"), "{"
        + "\"selectedModels\":[" + item("a.pmd") + "],\"selectedMotion\":" + item("dance")
        + ",\"selectedMusic\":" + item("song.mp3") + ",\"allModels\":[" + item("a.pmd") + "," + item("b.pmx") + "],"
        + "\"allMotions\":[" + item("dance") + "," + item("walk") + "," + item("cam") + "],"
        + "\"allMusic\":[" + item("song.mp3") + "," + item("tune.mp3") + "],"
        + "\"favouriteModels\":[" + item("b.pmx") + "],\"favouriteMotions\":[" + item("walk")
        + "],\"favouriteMusic\":[" + item("tune.mp3") + "],\"favouriteCameras\":[" + item("cam")
        + "]}");
    main = AppHost.launch();
  }

  private String item(String title) {
    // A title with no dot is a motion: "walk" maps to the file walk.vmd but keeps the title
    // "walk", while "a.pmd" is its own file name.
    String file = title.contains(".") ? title : title + ".vmd";
    return "{\"title\":\"" + title + "\",\"path\":\"" + new File(dir, file).getPath() + "\"}";
  }

  @Test
  public void pickerChoosesFromEitherPage() {
    // Each mode has its title and lists; only mode 0 shows checkboxes.
    String[] expected = {"选择模型 b.pmx 2 0", "选择动作 walk 3 8", "选择音乐 tune.mp3 2 8",
        "选择模型 b.pmx 2 8", "选择动作 walk 3 8", "选择音乐 tune.mp3 2 8", "选择镜头 cam 3 8",
        "选择镜头 cam 3 8"};
    // Each mode gets a fresh activity built straight from an intent, without going through the
    // resources screen.
    for (int mode = 0; mode < 8; mode++) {
      Intent intent = new Intent(AppHost.context(), ResourceSelectListActivity.class);
      Activity picker = Robolectric.buildActivity(ResourceSelectListActivity.class,
          intent.putExtra("mode", mode)).setup().get();
      ListView favourites = picker.findViewById(R.id.lsvFavouriteResource);
      assertEquals(expected[mode], text(picker, R.id.txtResourceListTitle) + " "
          + text(row(favourites, 0), R.id.txtResourceTitle) + " "
          + ((ListView) picker.findViewById(R.id.lsvAllResource)).getCount() + " "
          + row(favourites, 0).findViewById(R.id.chkResourceSelected).getVisibility());
    }

    Screen<ResourceActivity> res = openResources(main);
    // change() on the selected-music area gives the view that opens the music picker.
    View music = change(res.screen, R.id.lytSelectedMusic);
    // Cancel and Back return nothing.
    Screen<ResourceSelectListActivity> picker = openPicker(res, music);
    // A tap followed by Cancel must leave the selection untouched.
    tap(picker.screen.findViewById(R.id.lsvFavouriteResource), 0);
    picker.close(R.id.btnCancel);
    picker = openPicker(res, music);
    tap(picker.screen.findViewById(R.id.lsvFavouriteResource), 0);
    picker.screen.onBackPressed();
    // Delivers the Back result to the resources screen; it must be RESULT_CANCELED, with song.mp3
    // still selected.
    picker.returnResult();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.screen).getResultCode());
    assertEquals("song.mp3", WholeResourceInfo.getCurrent().getSelectedMusic().getTitle());

    // Single choice: the pick is the row chosen on the page shown at OK.
    picker = openPicker(res, music);
    ListView favourites = picker.screen.findViewById(R.id.lsvFavouriteResource);
    ListView all = picker.screen.findViewById(R.id.lsvAllResource);
    // Highlights tune.mp3, the only favourite.
    tap(favourites, 0);
    // Swiping left from x 300 to 20 turns to the all page, whose header then takes the colour
    // 0xff66ccff.
    swipe(favourites, 300, 20);
    TextView allHeader = picker.screen.findViewById(R.id.txtAllResourceHeader);
    assertEquals(0xff66ccff, allHeader.getCurrentTextColor());
    // Tapping row 1 and then row 0 leaves only row 0 highlighted: blue 0xff0000ff, and colour 0 on
    // row 1.
    tap(all, 1);
    tap(all, 0);
    assertEquals(0xff0000ff, background(row(all, 0)));
    assertEquals(0, background(row(all, 1)));
    // Swiping right returns to favourites and hides the all page, so OK takes the favourite tap,
    // tune.mp3, not the all page's row 0.
    swipe(all, 20, 300);
    assertEquals(View.GONE, picker.screen.findViewById(R.id.lytPageAllResource).getVisibility());
    picker.close(R.id.btnOK);
    assertEquals("tune.mp3", text(res.screen.findViewById(R.id.lytSelectedMusic), R.id.txtResourceTitle));
  }

  @Test
  public void longPressManagesFavouritesAndFiles() throws Exception {
    Screen<ResourceActivity> res = openResources(main);
    Screen<ResourceSelectListActivity> picker =
        openPicker(res, change(res.screen, R.id.lytSelectedMotion));
    ListView favourites = picker.screen.findViewById(R.id.lsvFavouriteResource);
    ListView all = picker.screen.findViewById(R.id.lsvAllResource);
    // Favourites: info, remove.
    longPress(favourites, 0, 0);
    assertEquals("标题: walk\n路径: " + new File(dir, "walk.vmd"), message());
    longPress(favourites, 0, 1);
    assertEquals(0, favourites.getCount());

    // All: add to favourites, info, rename, delete.
    click(picker.screen, R.id.txtAllResourceHeader);
    // All-list menu: 0 adds to favourites, 1 info, 2 rename, 3 delete; position() finds rows by
    // title, since renames and deletes move them.
    longPress(all, position(all, "dance"), 0);
    assertEquals("dance", text(row(favourites, 0), R.id.txtResourceTitle));
    longPress(all, position(all, "dance"), 1);
    assertEquals("标题: dance\n路径: " + new File(dir, "dance.vmd"), message());
    // Rename moves the file on disk; the row's title becomes the new file name with its extension,
    // jive.vmd, now first in the list.
    rename(all, position(all, "dance"), "jive");
    assertFalse(new File(dir, "dance.vmd").exists());
    assertTrue(new File(dir, "jive.vmd").exists());
    assertEquals("jive.vmd", text(row(all, 0), R.id.txtResourceTitle));
    // A name containing a slash fails with a toast and the file stays as it was.
    rename(all, 0, "no/such");
    assertEquals("重命名失败", ShadowToast.getTextOfLatestToast());
    assertTrue(new File(dir, "jive.vmd").exists());

    // Deleting cam removes both file and row, taking the list from 3 rows to 2.
    longPress(all, position(all, "cam"), 3);
    assertFalse(new File(dir, "cam.vmd").exists());
    assertEquals(2, all.getCount());
    // With walk.vmd already gone from disk, its delete fails, with a toast, and the row stays.
    assertTrue(new File(dir, "walk.vmd").delete());
    longPress(all, position(all, "walk"), 3);
    assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
    assertEquals(2, all.getCount());

    // The picker's OK saves the lists.
    picker.close(R.id.btnOK);
    // OK writes resources.json, read back here through Gson.
    WholeResourceInfo saved = new Gson().fromJson(
        read(new File(AppHost.appDir(), "config/resources.json")), WholeResourceInfo.class);
    // The favourite added before the rename keeps the title dance, and it is the only favourite
    // because walk was removed earlier.
    assertEquals("dance", saved.getFavouriteMotions().get(0).getTitle());
    assertEquals(1, saved.getFavouriteMotions().size());
    assertEquals(new File(dir, "jive.vmd").getPath(), saved.getAllMotions().get(0).getPath());
  }

  @Test
  public void okAfterTheHighlightedRowIsRemovedShiftedOrScannedAway() throws Exception {
    Screen<ResourceActivity> res = openResources(main);
    View motion = change(res.screen, R.id.lytSelectedMotion);
    Screen<ResourceSelectListActivity> picker = openPicker(res, motion);
    ListView favourites = picker.screen.findViewById(R.id.lsvFavouriteResource);
    // Highlights walk, the only favourite motion.
    tap(favourites, 0);
    longPress(favourites, 0, 1); // the highlighted favourite is removed: no choice left
    // With no choice left, OK keeps the previous selection, dance.
    picker.close(R.id.btnOK);
    assertEquals("dance", WholeResourceInfo.getCurrent().getSelectedMotion().getTitle());

    picker = openPicker(res, motion);
    click(picker.screen, R.id.txtAllResourceHeader);
    ListView all = picker.screen.findViewById(R.id.lsvAllResource);
    tap(all, position(all, "walk"));
    longPress(all, position(all, "dance"), 3); // a row above the highlighted one is deleted
    // The highlight follows walk as it moves up a row, so OK selects walk.
    picker.close(R.id.btnOK);
    assertEquals("walk", WholeResourceInfo.getCurrent().getSelectedMotion().getTitle());

    // A scan replaces the list under the highlight: song.mp3 and tune.mp3 are gone.
    new File(dir, "song.mp3").delete();
    new File(dir, "tune.mp3").delete();
    // In the music picker, row 1 of the all list is highlighted before the scan replaces the list.
    Screen<ResourceSelectListActivity> music = openPicker(res, change(res.screen, R.id.lytSelectedMusic));
    click(music.screen, R.id.txtAllResourceHeader);
    tap(music.screen.findViewById(R.id.lsvAllResource), 1);
    click(music.screen, R.id.btnScan);
    // waitFor polls until the scan label shows its completion text.
    AppHost.waitFor(() -> "扫描完成".equals(text(music.screen, R.id.txtScanPath)));
    music.close(R.id.btnOK);
    // The highlighted row is gone after the rescan, so OK keeps song.mp3 from setUp even though
    // its file was deleted.
    assertEquals("song.mp3", WholeResourceInfo.getCurrent().getSelectedMusic().getTitle());
  }

  @Test
  public void scanFindsResourcesUnderAppFolder() throws Exception {
    // Upper-case extensions (PMX, Ogg) must still be found.
    write(new File(dir, "sub/c.PMX"), "x");
    // This image in sub/ becomes the preview of every resource found in that folder.
    write(new File(dir, "sub/MikuMikuARPreview.jpg"), "x");
    // A file named after the model plus .mprev.png is that model's own preview.
    write(new File(dir, "b.pmx.mprev.png"), "x");
    write(new File(dir, "sub/x.Ogg"), "x");
    // The marker file makes the scan skip skip/, hidden.pmd included.
    write(new File(dir, "skip/.nommdresource"), "");
    write(new File(dir, "skip/hidden.pmd"), "x");
    // a.pmd is deleted, so the rescan must drop it from the list.
    new File(dir, "a.pmd").delete();
    Screen<ResourceActivity> res = openResources(main);
    Screen<ResourceSelectListActivity> picker =
        openPicker(res, res.screen.findViewById(R.id.btnAddModel));
    List<String> shown = new ArrayList<>();
    TextView scanPath = picker.screen.findViewById(R.id.txtScanPath);
    // Records every text the scan label takes, since the paths change faster than a poll could
    // catch.
    scanPath.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        shown.add(s.toString());
      }
    });
    picker.screen.findViewById(R.id.btnScan).performClick();
    // While the scan runs, its panel shows and the finish button stays disabled.
    assertEquals(View.VISIBLE, picker.screen.findViewById(R.id.lytScan).getVisibility());
    assertFalse(picker.screen.findViewById(R.id.btnFinishScan).isEnabled());
    AppHost.waitFor(() -> "扫描完成".equals(scanPath.getText().toString()));
    assertTrue(shown.contains("正在搜索: " + new File(dir, "sub/c.PMX")));
    click(picker.screen, R.id.btnFinishScan);
    assertEquals(View.GONE, picker.screen.findViewById(R.id.lytScan).getVisibility());

    // The lists are replaced (the stale a.pmd is gone), favourites kept, the marked folder skipped.
    WholeResourceInfo found = WholeResourceInfo.getCurrent();
    // The lists also hold items from the app's default resources outside t; sorting makes the
    // comparison independent of scan order.
    assertEquals(Arrays.asList("REM-maple_Miku_V3_Ver1.00.pmx", "b.pmx t/b.pmx.mprev.png",
        "c.PMX t/sub/MikuMikuARPreview.jpg"), sorted(titles(found.getAllModels())));
    assertEquals(Arrays.asList("Electric_Angel", "cam", "dance", "default_camera", "walk"),
        sorted(titles(found.getAllMotions())));
    assertEquals(Arrays.asList("Electric_Angel.mp3", "song.mp3", "tune.mp3",
        "x.Ogg t/sub/MikuMikuARPreview.jpg"), sorted(titles(found.getAllMusic())));
    assertEquals("b.pmx", found.getFavouriteModels().get(0).getTitle());
    click(picker.screen, R.id.txtAllResourceHeader);
    // The model page's all list shows the three models found.
    assertEquals(3, ((ListView) picker.screen.findViewById(R.id.lsvAllResource)).getCount());

    // Without storage there is nothing to scan.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    // With storage removed, the scan gives only a toast and its panel stays hidden.
    click(picker.screen, R.id.btnScan);
    assertEquals("存储器不存在，无法扫描", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, picker.screen.findViewById(R.id.lytScan).getVisibility());
  }

  /** Long-presses a row and chooses an action of its menu. */
  private static void longPress(ListView list, int position, int action) {
    // Calls the long-click listener directly with the row's view, its position and id 0, instead
    // of simulating a held touch.
    list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
    // The action index picks the entry in the menu dialog that the long press opened.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    AppHost.idle();
  }

  private static String message() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private static void rename(ListView list, int position, String name) {
    // Rename is menu entry 2; its dialog's view is the EditText for the new name.
    longPress(list, position, 2);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(name);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle();
  }

  /** Titles, each with its preview under the app's folder if it has one. */
  private static List<String> titles(List<ResourceItem> items) {
    List<String> titles = new ArrayList<>();
    for (ResourceItem item : items) {
      String preview = item.getPreviewFilePath();
      // The substring skips the app folder path and its separator, so "<appDir>/t/b.pmx.mprev.png"
      // becomes "t/b.pmx.mprev.png"; a null or empty preview adds nothing.
      titles.add(item.getTitle() + (preview == null || preview.isEmpty() ? ""
          : " " + preview.substring(AppHost.appDir().getPath().length() + 1)));
    }
    return titles;
  }

  private static List<String> sorted(List<String> list) {
    // Sorts in place and returns the same list.
    Collections.sort(list);
    return list;
  }

  private static int background(View row) {
    // The highlight is the background colour of the row's root layout.
    View root = row.findViewById(R.id.lytResourceSelectListItem);
    return ((ColorDrawable) root.getBackground()).getColor();
  }

  /** A finger drawn across the list from one x to another. */
  static void swipe(ListView list, float fromX, float toX) {
    long t = SystemClock.uptimeMillis();
    // Every event is at y = 50; the finger goes down at fromX.
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
    // Four moves 10 ms apart, each a quarter of the way: 300 to 20 gives x = 230, 160, 90, 20.
    for (int i = 1; i <= 4; i++) {
      list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
          fromX + (toX - fromX) * i / 4, 50, 0));
    }
    // The finger lifts at toX, 50 ms after going down; idling 500 ms afterwards covers the page
    // slide.
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 50, 0));
    // The page slides for 200 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }
}
