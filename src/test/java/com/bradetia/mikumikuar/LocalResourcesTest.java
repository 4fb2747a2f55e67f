/*
 * Tests choosing a scene on the resource screens and loading it into the renderer. setUp writes
 * small placeholder model, motion, camera and music files, plus a delay file, under appDir/t. It
 * then launches the main screen and drains the renderer log. Screen wraps an activity started for
 * a result: it takes the pending intent from its parent, builds the child, and close feeds the
 * child's result back through receiveResult. pick chains these steps: it opens the picker,
 * optionally scans, ticks titles on the all-resources list and confirms with OK. loadScene draws
 * frames until the loading layout hides and then returns the calls the renderer logged.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.ResourceActivity;
import com.bradetia.mikumikuar.activity.ResourceSelectListActivity;
import com.bradetia.mikumikuar.activity.components.TipOnce;
import com.bradetia.mikumikuar.model.Formation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing a scene on the resource screens and loading it into the renderer. */
@RunWith(RobolectricTestRunner.class)
public class LocalResourcesTest {
  /**
   * The folder holding the test's files. path() builds from it the exact strings the renderer
   * calls are expected to contain.
   */
  private File dir;
  private MainActivity main;

  @Before
  public void setUp() throws Exception {
    AppHost.mountStorage();
    dir = new File(AppHost.appDir(), "t");
    // Five .pmd models and one .pmx model, three .vmd files and one .mp3. Each file's content is
    // just "x".
    for (String name : new String[] {"a.pmd", "b.pmx", "c.pmd", "d.pmd", "e.pmd", "f.pmd",
        "dance.vmd", "walk.vmd", "cam.vmd", "song.mp3"}) {
      write(new File(dir, name), "x");
    }
    // The companion .delay file's 0.5 reappears later as "nativeSetMusicDelay 0.5".
    write(new File(dir, "song.mp3.delay"), "0.5");
    main = AppHost.launch();
    // Reading the log drains it, so the calls made during launch don't count toward later checks.
    AppHost.rendererCalls();
  }

  @Test
  public void singleModelSceneLoadsIntoRenderer() throws Exception {
    Screen<ResourceActivity> res = openResources(main);
    // Clearing first makes the row count start at 0, whatever selection the app had saved.
    click(res.screen, R.id.btnClearModel);
    assertEquals(0, rows(res.screen, R.id.lsvSelectedModel));
    // Only this first pick scans, because the files were written after launch; later pickers find
    // them without scanning.
    pick(res, res.screen.findViewById(R.id.btnAddModel), true,
        "a.pmd", "b.pmx", "c.pmd", "d.pmd", "e.pmd", "f.pmd");
    assertEquals(6, rows(res.screen, R.id.lsvSelectedModel));

    // More than five models: the tip shows once and this OK stays on the screen.
    click(res.screen, R.id.btnOK);
    // With more than five models, OK shows the tip instead of finishing the screen.
    assertFalse(res.screen.isFinishing());
    AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(TipOnce.Tip.TOO_MANY_MODEL.getContent(),
        text(shadowOf(tip).getView(), R.id.content));
    tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    View first = row(res.screen.findViewById(R.id.lsvSelectedModel), 0);
    // Recorded by title because the check at the end expects no load for this model and exactly
    // one for each of the others.
    String removed = text(first, R.id.txtResourceTitle);
    first.findViewById(R.id.btnResourceAction).performClick();
    assertEquals(5, rows(res.screen, R.id.lsvSelectedModel));
    // Motion and camera titles appear without their extension, while the music title keeps ".mp3".
    pick(res, change(res.screen, R.id.lytSelectedMotion), false, "dance");
    pick(res, change(res.screen, R.id.lytSelectedMusic), false, "song.mp3");
    pick(res, change(res.screen, R.id.lytSelectedCamera), false, "cam");
    assertEquals("dance",
        text(res.screen.findViewById(R.id.lytSelectedMotion), R.id.txtResourceTitle));
    res.close(R.id.btnOK);

    String json = read(new File(AppHost.appDir(), "config/resources.json"));
    assertTrue(json, json.contains(path("song.mp3")) && json.contains(path("cam.vmd")));
    List<String> calls = loadScene();
    List<String> loads = lines(calls, "nativeLoadModel ");
    assertEquals(5, loads.size());
    for (String name : new String[] {"a.pmd", "b.pmx", "c.pmd", "d.pmd", "e.pmd", "f.pmd"}) {
      // "mat=null" marks single-model mode, which has no placement matrix. The trailing space
      // makes the model and motion paths match exactly.
      String load = "nativeLoadModel " + path(name) + " " + path("dance.vmd") + " mat=null ";
      assertEquals(name, name.equals(removed) ? 0 : 1, lines(loads, load).size());
    }
    assertTrue(calls.contains("renderer: nativeSetMusicDelay 0.5"));
    assertTrue(calls.contains("renderer: nativeLoadCamera " + path("cam.vmd")));

    // Cancel: the renderer is given nothing.
    res = openResources(main);
    click(res.screen, R.id.btnClearModel);
    res.close(R.id.btnCancel);
    AppHost.drawFrames(main, 3);
    assertEquals(new ArrayList<String>(), lines(AppHost.rendererCalls(), "nativeLoadModel "));
  }

  @Test
  public void multiModelSceneLoadsInFormation() throws Exception {
    Screen<ResourceActivity> res = openResources(main);
    res.screen.findViewById(R.id.chkMultiModel).performClick();
    assertEquals(TipOnce.Tip.ABOUT_MULTI_MODEL_DISPLAY.getContent(),
        text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.content));
    assertEquals(View.VISIBLE, res.screen.findViewById(R.id.lytMulti).getVisibility());
    click(res.screen, R.id.btnClearModelMotion);
    View add = res.screen.findViewById(R.id.btnAddModelMotion);
    pick(res, add, true, "a.pmd");
    pick(res, add, false, "b.pmx");
    pick(res, add, false, "c.pmd");
    ListView pairs = res.screen.findViewById(R.id.lsvSelectedModelMotion);
    // A new pair takes the motion of the pair before it.
    assertEquals(text(row(pairs, 0), R.id.txtMotionTitle),
        text(row(pairs, 2), R.id.txtMotionTitle));
    // Row 2 has inherited row 0's motion, as the assertion above checks. Removing it leaves two
    // pairs.
    row(pairs, 2).findViewById(R.id.btnModelRemove).performClick();
    assertEquals(2, pairs.getAdapter().getCount());
    pick(res, row(pairs, 0).findViewById(R.id.btnModelChange), false, "d.pmd");
    pick(res, row(pairs, 0).findViewById(R.id.btnMotionChange), false, "dance");
    pick(res, row(pairs, 1).findViewById(R.id.btnMotionChange), false, "walk");
    pick(res, change(res.screen, R.id.lytSelectedMusicMulti), false, "song.mp3");
    pick(res, change(res.screen, R.id.lytSelectedCameraMulti), false, "cam");
    click(res.screen, R.id.btnFormation);
    // Item 1 of the formation dialog is the one whose name the next line expects.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertEquals("横排", text(res.screen, R.id.txtFormationName));
    res.close(R.id.btnOK);

    List<String> calls = loadScene();
    assertEquals(2, lines(calls, "nativeLoadModel ").size());
    // These are the first twelve entries of a column-major 4x4 matrix with no rotation. The
    // translation follows: x = -10 for the first model and +10 for the second, so the two stand 20
    // units apart.
    String mat = " mat=1,0,0,0,0,1,0,0,0,0,1,0,";
    assertEquals(1, lines(calls, "nativeLoadModel " + path("d.pmd") + " " + path("dance.vmd")
        + mat + "-10,0,0,1 ").size());
    assertEquals(1, lines(calls, "nativeLoadModel " + path("b.pmx") + " " + path("walk.vmd")
        + mat + "10,0,0,1 ").size());
    assertTrue(calls.contains("renderer: nativeSetMusicDelay 0.5"));
    assertTrue(calls.contains("renderer: nativeLoadCamera " + path("cam.vmd")));
    assertTrue(calls.contains("renderer: nativeSetMultiModelDisplay true"));
  }

  @Test
  public void formationsPlaceModels() {
    // By motion: each model stays where its motion puts it.
    float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    // The DEFAULT formation with two models: the second model's matrix (floats 16 to 31) must be
    // the identity.
    float[] mats = new Formation(Formation.Type.DEFAULT).calcGlMats(2);
    assertArrayEquals(identity, Arrays.copyOfRange(mats, 16, 32), 0);
    // Square of five: three in the front row, two in the row 20 units behind it.
    mats = new Formation(Formation.Type.SQUARE).calcGlMats(5);
    float[][] places = {{-20, 0}, {0, 0}, {20, 0}, {-10, -20}, {10, -20}};
    assertEquals(5 * 16, mats.length);
    for (int i = 0; i < 5; i++) {
      assertEquals(places[i][0], mats[i * 16 + 12], 0);
      assertEquals(places[i][1], mats[i * 16 + 14], 0);
    }
  }

  private String path(String name) {
    return new File(dir, name).getPath();
  }

  static Screen<ResourceActivity> openResources(MainActivity main) {
    click(main, R.id.btnList);
    return new Screen<>(main, ResourceActivity.class);
  }

  static Screen<ResourceSelectListActivity> openPicker(Screen<?> from, View button) {
    button.performClick();
    return new Screen<>(from.screen, ResourceSelectListActivity.class);
  }

  /** Draws frames until the main screen has loaded the chosen scene; the renderer's calls. */
  private List<String> loadScene() {
    // Loading advances only as frames are drawn, so each polling round draws one frame. Polling
    // stops once lytLoadGl is hidden.
    AppHost.waitFor(() -> {
      AppHost.drawFrames(main, 1);
      return main.findViewById(R.id.lytLoadGl).getVisibility() != View.VISIBLE;
    });
    return AppHost.rendererCalls();
  }

  /** A screen that another one started for a result, and the way back to it. */
  static final class Screen<T extends Activity> {
    final Activity parent;
    final Intent intent;
    final T screen;

    Screen(Activity parent, Class<T> type) {
      this.parent = parent;
      // The intent is kept so that receiveResult can match the result to the request the parent
      // made.
      intent = shadowOf(parent).getNextStartedActivityForResult().intent;
      assertEquals(type.getName(), intent.getComponent().getClassName());
      screen = Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks a button that closes the screen and hands its result back. */
    void close(int buttonId) {
      click(screen, buttonId);
      returnResult();
    }

    /**
     * Fails unless the screen has called finish. It then delivers the screen's result code and
     * data to the parent and idles, so that onActivityResult's work runs.
     */
    void returnResult() {
      assertTrue(screen.isFinishing());
      shadowOf(parent).receiveResult(intent, shadowOf(screen).getResultCode(),
          shadowOf(screen).getResultIntent());
      AppHost.idle();
    }
  }

  /** Opens the picker by the button, scans if asked, ticks the titles on the all page and OKs. */
  static void pick(Screen<?> from, View button, boolean scan, String... titles) {
    Screen<ResourceSelectListActivity> picker = openPicker(from, button);
    if (scan) {
      click(picker.screen, R.id.btnScan);
      // Scanning finishes asynchronously, so this polls until the scan-path label shows the
      // finishing text.
      AppHost.waitFor(() -> "扫描完成".equals(text(picker.screen, R.id.txtScanPath)));
      click(picker.screen, R.id.btnFinishScan);
    }
    click(picker.screen, R.id.txtAllResourceHeader);
    ListView all = picker.screen.findViewById(R.id.lsvAllResource);
    for (String title : titles) {
      tap(all, position(all, title));
    }
    picker.close(R.id.btnOK);
  }

  /**
   * Linear search that returns the first row whose title matches.
   */
  static int position(ListView list, String title) {
    for (int i = 0; i < list.getCount(); i++) {
      if (title.equals(text(row(list, i), R.id.txtResourceTitle))) {
        return i;
      }
    }
    throw new AssertionError("no row " + title);
  }

  /** The row view on screen, else one the adapter makes. */
  static View row(ListView list, int position) {
    // Only visible rows exist as children. For any other position the adapter binds a fresh view
    // with the same content.
    View child = list.getChildAt(position - list.getFirstVisiblePosition());
    return child != null ? child : list.getAdapter().getView(position, null, list);
  }

  static void tap(ListView list, int position) {
    // Fires the list's item-click listener with that row view and id 0.
    list.performItemClick(row(list, position), position, 0);
  }

  static View change(Activity screen, int slotId) {
    // Every slot holds its own btnResourceAction, so the lookup is scoped to the slot.
    return screen.findViewById(slotId).findViewById(R.id.btnResourceAction);
  }

  static int rows(Activity screen, int listId) {
    // Uses the adapter's count, which includes rows that are off screen.
    return ((ListView) screen.findViewById(listId)).getAdapter().getCount();
  }

  static void click(Activity screen, int id) {
    // performClick returns true only when a click listener is attached, so clicking a view with no
    // handler fails here.
    assertTrue(screen.findViewById(id).performClick());
    AppHost.idle();
  }

  static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  static String text(Activity screen, int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  /** The calls that start with the prefix (and hold the part, if given). */
  static List<String> lines(List<String> calls, String prefix, String... part) {
    List<String> found = new ArrayList<>();
    for (String call : calls) {
      if (call.startsWith("renderer: " + prefix) && (part.length == 0 || call.contains(part[0]))) {
        found.add(call);
      }
    }
    return found;
  }

  static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
