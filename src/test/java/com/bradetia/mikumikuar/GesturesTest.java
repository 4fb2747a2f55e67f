/*
 * Robolectric tests that drive the main activity's pose mode, its pose file browser, touch
 * gestures on the GL view, the model lock and manual formation. Each test calls launch first,
 * which can write a three-model scene config, starts the app through AppHost and lays out pose
 * files. Touches are built as MotionEvents by gesture, and results are read from renderer log
 * lines, the renderer's matVal and extra model matrices, toasts, drawables and view visibility.
 */
package com.bradetia.mikumikuar;

import static com.bradetia.mikumikuar.MainControlsTest.called;
import static com.bradetia.mikumikuar.MainControlsTest.icon;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.MainRenderer;
import com.bradetia.mikumikuar.activity.components.SensorValues;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pose mode, and touches on the scene: gestures, the lock, manual formation. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
  /**
   * The pinch spreads two fingers from 200 to 300 apart, so the expected scale is 300 / 200 = 1.5.
   */
  private static final float[] PINCH_FROM = {100, 300, 300, 300}, PINCH_TO = {50, 300, 350, 300};
  /**
   * TWO_DRAG_TO keeps the 200 gap and shifts both fingers by (+50, +50); TWIST_TO keeps the gap
   * but stands the pair upright, a 90 degree turn.
   */
  private static final float[] TWO_DRAG_TO = {150, 350, 350, 350}, TWIST_TO = {200, 200, 200, 400};
  /**
   * One finger dragged by (+50, +30).
   */
  private static final float[] TURN_FROM = {100, 100}, TURN_TO = {150, 130};

  private MainActivity main;
  private MainRenderer renderer;
  private File pose;

  /** Starts the app, with a multi-model scene if asked, and puts pose files in <app>/pose. */
  private void launch(boolean multiModel) throws IOException {
    AppHost.mountStorage();
    // The same bundled model and motion three times; only the first has a preview file, so the
    // thumbnails can tell a loaded preview from the placeholder.
    if (multiModel) { // the bundled model three times, the marker image the first one's preview
      String pair = "{'model':{'path':'Default_Resource/Model/1_5/REM-maple_Miku_V3_Ver1.00.pmx',"
          + "'previewFilePath':'%s'},'motion':{'path':'Default_Resource/Motion/0_9/"
          + "Electric_Angel.vmd'}}";
      String json = "{'multiModel':true,'formation':{'type':'DEFAULT'},'modelMotionPair':["
          + String.format(pair, "marker.jpg") + "," + String.format(pair, "none") + ","
          + String.format(pair, "none") + "]}";
      // Single quotes keep the Java literal readable; they become double quotes to form valid
      // JSON.
      write(new File(AppHost.appDir(), "config/resources.json"), json.replace('\'', '"'));
    }
    main = AppHost.launch();
    renderer = AppHost.renderer(main);
    pose = new File(AppHost.appDir(), "pose");
    // Two .vmd files at the top, a.png as the preview of a, x.txt that the browser must not list,
    // and two nested folders to walk through.
    for (String name : new String[] {"a.vmd", "a.png", "x.txt", "sub/b.vmd", "sub/deeper/c.vmd"}) {
      write(new File(pose, name), "");
    }
    // Drains the log so the next rendererCalls, as in pinchScales, only sees lines from the test's
    // own actions.
    AppHost.rendererCalls();
  }

  private static void write(File file, String text) throws IOException {
    // The config and pose folders do not exist yet on the fresh storage.
    file.getParentFile().mkdirs();
    Files.write(text.getBytes(StandardCharsets.UTF_8), file);
  }

  private View view(int id) {
    return main.findViewById(id);
  }

  private void click(int... ids) {
    for (int id : ids) {
      view(id).performClick();
      // Idling after each click runs the work the click posted before the next one comes.
      AppHost.idle();
    }
  }

  private boolean shown(int id) {
    return view(id).getVisibility() == View.VISIBLE;
  }

  private List<String> poseItems() {
    ViewGroup row = main.findViewById(R.id.lytPoseSelector);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < row.getChildCount(); i++) {
      names.add(((TextView) row.getChildAt(i).findViewById(R.id.pose_name)).getText().toString());
    }
    return names;
  }

  private ImageView poseItem(String name) {
    ViewGroup row = main.findViewById(R.id.lytPoseSelector);
    // Finds the item by the name it displays, so tests can address entries regardless of their
    // order.
    return row.getChildAt(poseItems().indexOf(name)).findViewById(R.id.pose_preview);
  }

  private void open(String name) {
    poseItem(name).performClick();
    AppHost.idle();
  }

  private static int drawable(ImageView image) {
    // The resource id the drawable was made from, used to tell the no_image placeholder from a
    // preview loaded from a file.
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }

  /** Finger 1 down at from, a move event to from (two fingers) and to, finger up: x, y pairs. */
  private void gesture(float[] from, float[] to) {
    View gl = ((ViewGroup) view(R.id.lytGl)).getChildAt(0);
    long t = SystemClock.uptimeMillis();
    gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
    for (float[] xy : from.length == 2 ? new float[][] {to} : new float[][] {from, to}) {
      PointerCoords[] fingers = new PointerCoords[xy.length / 2];
      for (int i = 0; i < fingers.length; i++) {
        fingers[i] = new PointerCoords();
        fingers[i].x = xy[2 * i];
        fingers[i].y = xy[2 * i + 1];
      }
      // Pointer ids 0 and 1 are used as far as there are fingers; the trailing values are meta
      // state 0, x and y precision 1, and zero device, edge flags, source and flags.
      gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fingers.length,
          new int[] {0, 1}, fingers, 0, 1, 1, 0, 0, 0, 0));
    }
    // The finger lifts at the first position of to.
    gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
    AppHost.idle();
  }

  private boolean pinchScales() {
    gesture(PINCH_FROM, PINCH_TO);
    // 1.5 is the spread ratio of the pinch constants.
    return AppHost.rendererCalls().stream().anyMatch(l -> l.contains("nativeScaleModel 1.5 "));
  }

  /** Drag, turn and twist; true if none of them changed the scene matrix. */
  private boolean moveTurnAndTwistIgnored() {
    // A copy is taken because matVal is the renderer's own array and may change in place.
    float[] before = renderer.matVal.clone();
    gesture(PINCH_FROM, TWO_DRAG_TO);
    gesture(TURN_FROM, TURN_TO);
    gesture(PINCH_FROM, TWIST_TO);
    return Arrays.equals(before, renderer.matVal);
  }

  @Test
  public void poseModeSwitchesRendererIconsAndResetAndBack() throws IOException {
    launch(false);
    click(R.id.btnPoseMode);
    assertTrue(called("nativeEnterPoseMode") && AppHost.toasts().contains("进入写真模式"));
    assertEquals(R.drawable.dance_mode, icon(view(R.id.btnPoseMode)));
    assertEquals(R.drawable.show_pose, icon(view(R.id.btnPlay)));
    assertEquals(View.INVISIBLE, view(R.id.btnReset).getVisibility());
    assertTrue(shown(R.id.lytPoseSelectorContainer) && !shown(R.id.lytModelSwitcherForPose));
    // In pose mode the play button reopens the pose selector instead of starting playback.
    click(R.id.btnClosePoseSelector, R.id.btnPlay); // play reopens the poses
    assertTrue(shown(R.id.lytPoseSelectorContainer) && !called("nativeOnBtnPlay -> true"));
    // The play bar is refused in pose mode, so the bottom bar stays hidden.
    click(R.id.btnClosePoseSelector, R.id.btnMenu, R.id.btnPlayBar); // the bar is refused
    assertFalse(shown(R.id.lytBottomBar));

    click(R.id.btnCloseMainFunc, R.id.btnPoseMode);
    assertTrue(called("nativeExitPoseMode") && AppHost.toasts().contains("进入跳舞模式"));
    assertEquals(R.drawable.pose_mode, icon(view(R.id.btnPoseMode)));
    assertEquals(R.drawable.play, icon(view(R.id.btnPlay)));
    assertEquals(View.VISIBLE, view(R.id.btnReset).getVisibility());
  }

  @Test
  public void poseBrowserListsFoldersAndPosesGoesUpOneLevelAndAppliesAPose() throws IOException {
    launch(false);
    click(R.id.btnPoseMode);
    // Folders come before poses, and only .vmd files are listed, shown without extension; a.png
    // and x.txt are not entries.
    assertEquals(Arrays.asList("sub", "a"), poseItems());
    // The preview of a loads from a.png on another thread, so the test waits; b has no image and
    // keeps the placeholder.
    AppHost.waitFor(() -> drawable(poseItem("a")) != R.drawable.no_image);
    open("sub");
    // Sub folders get a ".." entry to go up one level; the root has none.
    assertEquals(Arrays.asList("..", "deeper", "b"), poseItems());
    assertEquals(R.drawable.no_image, drawable(poseItem("b")));
    open("deeper");
    assertEquals(Arrays.asList("..", "c"), poseItems());
    open("..");
    assertEquals(Arrays.asList("..", "deeper", "b"), poseItems());
    open("..");
    open("a");
    // The trailing -1 is the model index used in a single-model scene.
    assertTrue(called("nativeSetPose " + new File(pose, "a.vmd") + " -1"));
  }

  @Test
  public void inAMultiModelSceneTheSwitcherChoosesTheModelThePoseGoesTo() throws IOException {
    launch(true);
    click(R.id.btnPoseMode);
    assertTrue(shown(R.id.lytModelSwitcherForPose));
    open("a");
    assertTrue(called("nativeSetPose " + new File(pose, "a.vmd") + " 0"));
    // The model index wraps: going back from model 0 of three lands on 2, and 1000 is how long it
    // flashes.
    click(R.id.btnPosePrevModel); // from the first model round to the last
    assertTrue(called("nativeFlashModel 2 1000"));
    open("a");
    assertTrue(called("nativeSetPose " + new File(pose, "a.vmd") + " 2"));
    click(R.id.btnPoseNextModel); // and on past the last to the first
    assertTrue(called("nativeFlashModel 0 1000"));
    click(R.id.btnPoseToFormation);
    assertTrue(shown(R.id.lytModelSelectorContainer) && !shown(R.id.lytPoseSelectorContainer));
    click(R.id.btnCloseModelSelector); // back to the poses
    assertTrue(shown(R.id.lytPoseSelectorContainer) && !shown(R.id.lytModelSelectorContainer));
  }

  @Test
  public void pinchScalesTwoFingersMoveOneFingerTurnsAndTheTwistRotates() throws IOException {
    launch(false);
    assertTrue(pinchScales());
    float[] before = renderer.matVal.clone();
    gesture(PINCH_FROM, TWO_DRAG_TO);
    // The (+50, +50) drag raises both entries 12 and 13.
    assertTrue(renderer.matVal[12] > before[12] && renderer.matVal[13] > before[13]);
    before = renderer.matVal.clone();
    gesture(TURN_FROM, TURN_TO);
    assertNotEquals(before[0], renderer.matVal[0], 1e-3f); // turned about the vertical axis
    assertNotEquals(before[6], renderer.matVal[6], 1e-3f); // and tilted about the horizontal one
    before = renderer.matVal.clone();
    gesture(PINCH_FROM, TWIST_TO);
    assertNotEquals(before[1], renderer.matVal[1], 1e-3f); // rotated in the screen plane
  }

  @Test
  public void gesturesAreOffInCardCameraFileAndSensorModes() throws IOException {
    launch(false);
    // Each option is switched back off before the next one, so only one mode is on at a time.
    Options.setCardOn(true);
    assertTrue(moveTurnAndTwistIgnored());
    assertTrue(pinchScales()); // the card leaves the zoom on
    Options.setCardOn(false);
    Options.setUseCameraFile(true);
    assertTrue(moveTurnAndTwistIgnored());
    assertFalse(pinchScales());
    Options.setUseCameraFile(false);

    Options.setSensorOn(true);
    float[] before = renderer.matVal.clone();
    gesture(PINCH_FROM, TWIST_TO);
    // A known start angle of 0 shows that the drag changed it.
    SensorValues.setPreRotAngle(0);
    gesture(TURN_FROM, TURN_TO); // with the sensor, a drag turns the sensor's start angle
    // With the sensor on, neither the twist nor the drag touches the scene matrix.
    assertArrayEquals(before, renderer.matVal, 0);
    assertNotEquals(0, SensorValues.getPreRotAngle(), 1e-3f);
    Options.setSensorOn(false);
  }

  @Test
  public void lockedGesturesOnlyShowTheUnlockButtonForTwoSeconds() throws IOException {
    launch(false);
    click(R.id.btnMenu, R.id.btnLockModel);
    long start = System.currentTimeMillis();
    assertTrue(moveTurnAndTwistIgnored());
    assertFalse(pinchScales());
    assertTrue(shown(R.id.btnUnlockModel));
    AppHost.waitFor(() -> view(R.id.btnUnlockModel).getVisibility() == View.GONE);
    // Checks that the button stays up for about two seconds; 1900 leaves room for timer steps.
    assertTrue(System.currentTimeMillis() - start >= 1900);

    // This pinch on the still locked scene comes before the unlock button is pressed.
    gesture(PINCH_FROM, PINCH_TO);
    click(R.id.btnUnlockModel);
    assertFalse(shown(R.id.btnUnlockModel));
    assertFalse(((CompoundButton) view(R.id.btnLockModel)).isChecked());
    assertFalse(moveTurnAndTwistIgnored());
    assertTrue(pinchScales());
  }

  @Test
  public void manualFormationNeedsAMultiModelScene() throws IOException {
    launch(false);
    click(R.id.btnMenu, R.id.btnSelectModel, R.id.btnManualFormation);
    assertTrue(AppHost.toasts().contains("多人同屏模式才可以调整队形"));
    // In a single-model scene only the toast appears and the selector stays hidden.
    assertFalse(shown(R.id.lytModelSelectorContainer));
  }

  @Test
  public void manualFormationShowsThumbnailsAndMovesOnlyTheSelectedModel() throws IOException {
    launch(true);
    click(R.id.btnMenu, R.id.btnSelectModel, R.id.btnManualFormation);
    assertTrue(shown(R.id.lytModelSelectorContainer));
    ViewGroup thumbs = main.findViewById(R.id.lytModelSelector);
    assertEquals(3, thumbs.getChildCount());
    ImageView a = thumbs.getChildAt(0).findViewById(R.id.model_preview);
    ImageView b = thumbs.getChildAt(1).findViewById(R.id.model_preview);
    AppHost.waitFor(() -> drawable(a) != R.drawable.no_image);
    // The other two models' previews are "none" and keep the placeholder.
    assertEquals(R.drawable.no_image, drawable(b));

    b.performClick();
    // Selecting a thumbnail flashes that model and gives it a color background as the highlight.
    assertTrue(called("nativeFlashModel 1 1000") && b.getBackground() instanceof ColorDrawable);
    assertFalse(pinchScales()); // no zoom while one model is selected
    float[] scene = renderer.matVal.clone();
    float[] matA = renderer.getExtraGlMats().get(0).clone();
    float[] matB = renderer.getExtraGlMats().get(1).clone();
    gesture(PINCH_FROM, TWO_DRAG_TO);
    assertArrayEquals(scene, renderer.matVal, 0);
    assertArrayEquals(matA, renderer.getExtraGlMats().get(0), 0);
    assertFalse(Arrays.equals(matB, renderer.getExtraGlMats().get(1)));
    // The drag moves only model 1's own matrix; its entry 13 does not change.
    assertEquals(matB[13], renderer.getExtraGlMats().get(1)[13], 0); // kept on the ground

    b.performClick();
    // A second click on the same thumbnail drops the selection, stops the flash and brings the
    // zoom back.
    assertTrue(called("nativeFlashModel -1 -1") && pinchScales());
    a.performClick();
    click(R.id.btnCloseModelSelector); // closing drops the selection
    assertTrue(shown(R.id.lytSelectModel) && pinchScales());
  }
}
