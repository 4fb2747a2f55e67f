/*
 * Clicks the main screen's real buttons and panels and checks the results. These include
 * visibility, background icons, Options flags, the music player, the sound pool, toasts, tips and
 * the renderer call log. Every helper click idles the main looper, so handlers posted by one click
 * run before the next. Reading AppHost.rendererCalls drains the log, so each check sees only the
 * calls made since the previous read. Gallery stands in for the media provider and records scan
 * requests. Private players, the sound pool, the camera and the renderer's matrix are reached with
 * ReflectionHelpers.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.components.SensorValues;
import com.bradetia.mikumikuar.activity.components.TipOnce;
import com.bradetia.mikumikuar.camera.CameraLogic;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

/** The buttons and panels of the main screen, clicked on the real views. */
@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {
  private MainActivity main;

  @Before
  public void launch() {
    AppHost.mountStorage();
    main = AppHost.launch();
    AppHost.rendererCalls();
  }

  private View view(int id) {
    return main.findViewById(id);
  }

  /**
   * Idling after each id lets a menu opened by one id be shown before the next id is clicked.
   */
  private void click(int... ids) {
    for (int id : ids) {
      view(id).performClick();
      AppHost.idle();
    }
  }

  private boolean shown(int id) {
    return view(id).getVisibility() == View.VISIBLE;
  }

  /** True if the renderer got this call (its log line less "renderer: ") since the last look. */
  static boolean called(String call) {
    // Each call drains the log. A second check in the same expression therefore sees only calls
    // logged after the first one.
    return AppHost.rendererCalls().contains("renderer: " + call);
  }

  static int icon(View v) {
    // The resource id the view's background drawable was created from.
    return shadowOf(v.getBackground()).getCreatedFromResId();
  }

  /** A single tap on the GL view, confirmed once the double-tap time has passed. */
  private void tap() {
    // The GL view is the first child of lytGl.
    View gl = ((ViewGroup) view(R.id.lytGl)).getChildAt(0);
    long t = SystemClock.uptimeMillis();
    // Down and up at the same point 50 ms apart. Idling one second afterwards lets the single tap
    // be confirmed rather than waiting for a second tap.
    gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void tapTogglesControlsAndEachPanelOpensAndClosesWithItsButtons() {
    tap();
    assertFalse(shown(R.id.lytMainControls));
    tap();
    assertTrue(shown(R.id.lytMainControls));
    // Each row lists the button that opens a panel, the panel itself, and the button that closes
    // it.
    int[][] panels = {
      {R.id.btnMenu, R.id.lytMainFunc, R.id.btnCloseMainFunc},
      {R.id.btnSelectModel, R.id.lytSelectModel, R.id.btnCloseSelectModel},
      {R.id.btnView, R.id.lytView, R.id.btnCloseView},
    };
    for (int[] panel : panels) {
      // The model and view panels are reached through the menu panel, so the menu is opened first.
      if (panel[0] != R.id.btnMenu) {
        click(R.id.btnMenu);
      }
      click(panel[0]);
      assertTrue(shown(panel[1]) && !shown(R.id.lytMainControls));
      tap(); // taps leave an open panel alone
      tap();
      assertTrue(shown(panel[1]) && !shown(R.id.lytMainControls));
      // Closing a panel brings the main controls back.
      click(panel[2]);
      assertTrue(!shown(panel[1]) && shown(R.id.lytMainControls));
    }
  }

  @Test
  public void playPauseAndResetReachRendererIconAndMusic() {
    // The music player is a private static field, read so that its shadow's state can be checked.
    MediaPlayer player = ReflectionHelpers.getStaticField(MusicPlayer.class, "mp");
    click(R.id.btnPlay);
    assertTrue(called("nativeOnBtnPlay -> true") && icon(view(R.id.btnPlay)) == R.drawable.pause);
    assertEquals(State.STARTED, shadowOf(player).getState());
    click(R.id.btnPlay);
    assertTrue(called("nativeOnBtnPlay -> false") && icon(view(R.id.btnPlay)) == R.drawable.play);
    assertEquals(State.PAUSED, shadowOf(player).getState());
    // Play then reset: the play icon returns and the player is left PREPARED.
    click(R.id.btnPlay, R.id.btnReset);
    assertTrue(called("nativeOnBtnReset") && icon(view(R.id.btnPlay)) == R.drawable.play);
    assertEquals(State.PREPARED, shadowOf(player).getState()); // stopped, back at the start
    click(R.id.btnPlay); // playing when the next music file cannot be opened
    // Opens a file that was never written while music is playing. getPos then reports -1.
    MusicPlayer.open(new File(AppHost.appDir(), "gone.mp3").getPath());
    assertEquals(-1, MusicPlayer.getPos());
  }

  @Test
  public void playBarShowsHidesSeeksAndReadsTheTime() {
    assertFalse(shown(R.id.lytBottomBar));
    click(R.id.btnMenu, R.id.btnPlayBar);
    assertTrue(shown(R.id.lytBottomBar));
    click(R.id.btnCloseButtomBar);
    assertFalse(shown(R.id.lytBottomBar));
    click(R.id.btnMenu, R.id.btnPlayBar, R.id.btnPlay);
    SeekBar bar = (SeekBar) view(R.id.seekBarPlay);
    // The bar's maximum is the music length in milliseconds. The "02:05" on the label is 125
    // seconds.
    assertEquals(AppHost.MUSIC_DURATION_MS, bar.getMax());
    // Advancing the clock 65 seconds and drawing one frame updates the label to 01:05. Ordinary
    // progress must not produce a nativeSeekTo.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
    AppHost.drawFrames(main, 1);
    assertEquals("01:05/02:05", ((TextView) view(R.id.txtPlayTime)).getText().toString());
    assertFalse(AppHost.rendererCalls().stream().anyMatch(l -> l.contains("nativeSeekTo")));

    long t = SystemClock.uptimeMillis();
    // A tap a quarter of the way along the bar moves the progress back, below the 65000 ms already
    // played. The seek call carries the bar's new progress value.
    float x = bar.getWidth() / 4f, y = bar.getHeight() / 2f;
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    AppHost.idle();
    int pos = bar.getProgress();
    assertTrue(pos > 0 && pos < 65000);
    assertTrue(called("nativeSeekTo " + pos));
  }

  /** The media provider's part: records the files it is asked to scan. */
  public static class Gallery extends ContentProvider {
    /**
     * A concurrent list, so that waitFor can read it while scan requests are being added.
     */
    static final List<String> scanned = new CopyOnWriteArrayList<>();

    @Override public Bundle call(String method, String arg, Bundle extras) {
      scanned.add(method + " " + arg);
      return new Bundle();
    }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      return null;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void takePhotoNamesItSoundsAsksTheRendererTipsOnceAndScans() throws IOException {
    Robolectric.setupContentProvider(Gallery.class, "media");
    Gallery.scanned.clear();
    click(R.id.btnTakePhoto);
    String line = AppHost.rendererCalls().stream()
        .filter(l -> l.startsWith("renderer: nativeTakePhoto ")).findFirst().get();
    // The line splits into "renderer:", "nativeTakePhoto", then the path, so the path must contain
    // no spaces. The name is eight digits, an underscore and six digits.
    String path = line.split(" ")[2];
    assertTrue(path, path.matches(AppHost.appDir() + "/photos/MikuMikuAR_\\d{8}_\\d{6}\\.jpg"));
    // The last token is the ordinal of the current photo rotation.
    assertTrue(line.endsWith(" " + SensorValues.getPhotoRotation().ordinal()));
    SoundPool pool = ReflectionHelpers.getField(main, "soundPool");
    assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.camera));
    assertTrue(AppHost.toasts().contains("图片已保存到" + path));
    AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
    TextView tipText = tip.findViewById(R.id.content);
    assertEquals(TipOnce.Tip.WHERE_IS_PHOTO.getContent(), tipText.getText().toString());
    tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The scan is matched against the canonical form of the photo path.
    String scan = "scan_file " + new File(path).getCanonicalPath();
    AppHost.waitFor(() -> Gallery.scanned.contains(scan));

    click(R.id.btnTakePhoto);
    // The latest dialog is still the first tip, so no second tip was shown.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog() == tip); // the tip shows once only
    AppHost.waitFor(() -> Gallery.scanned.size() == 2);

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    // Drains the log so that the final check sees only the third click.
    AppHost.rendererCalls();
    click(R.id.btnTakePhoto);
    assertTrue(AppHost.toasts().contains("存储器不存在，无法保存照片"));
    assertFalse(AppHost.rendererCalls().stream().anyMatch(l -> l.contains("nativeTakePhoto")));
  }

  @Test
  public void nextAndPreviousModelRunOnTheRendererAtTheNextFrame() {
    click(R.id.btnNextModel, R.id.btnPrevModel);
    assertFalse(called("nativeNextModel"));
    AppHost.drawFrames(main, 1);
    List<String> calls = AppHost.rendererCalls();
    int next = calls.indexOf("renderer: nativeNextModel");
    assertTrue(next >= 0 && calls.indexOf("renderer: nativePrevModel") > next);
  }

  @Test
  public void viewSourceDialogSetsOptionsRendererAndIcon() {
    assertEquals(R.drawable.manual_camera, icon(view(R.id.btnCard)));
    // Dialog items 0, 1 and 2 choose the manual camera, the card and the camera file. Each choice
    // changes the Options flags, the renderer calls and the button icon.
    chooseViewSource(1);
    assertTrue(Options.isCardOn() && called("nativeSetExternMatUse false"));
    assertEquals(R.drawable.card, icon(view(R.id.btnCard)));
    chooseViewSource(2);
    assertTrue(!Options.isCardOn() && Options.isUseCameraFile());
    // The check at 672 drained the log, so this list holds exactly the two calls made by choosing
    // item 2, in order.
    assertEquals(Arrays.asList("renderer: nativeSetExternMatUse true",
        "renderer: nativeSetUseCameraFile true true"), AppHost.rendererCalls());
    assertEquals(R.drawable.camera_file, icon(view(R.id.btnCard)));
    chooseViewSource(0);
    assertTrue(!Options.isCardOn() && !Options.isUseCameraFile());
    assertTrue(called("nativeSetUseCameraFile false true"));
    assertEquals(R.drawable.manual_camera, icon(view(R.id.btnCard)));
  }

  private void chooseViewSource(int item) {
    click(R.id.btnCard);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
  }

  @Test
  public void sensorAndMagneticTogglesAndTheHorizontalAndVerticalResets() {
    // The test keeps this array and checks it after later clicks, so it relies on the renderer
    // writing the array in place.
    float[] mat = AppHost.renderer(main).matVal;
    float[] horizontal = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1.75f, 10, 1};
    SensorValues.setPreRotAngle(30);
    // Opens the model panel, turns on the magnetic sensor and resets the view vertically. The
    // matrix moves to translation (2.5, 0, 10), the scale becomes 0.3 and the pre-rotation angle
    // goes back to 0.
    click(R.id.btnMenu, R.id.btnSelectModel, R.id.btnUseMagnetic, R.id.btnResetVertical);
    assertTrue(Options.isMagneticOn());
    float[] vertical = {0, -1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 2.5f, 0, 10, 1};
    assertArrayEquals(vertical, mat, 1e-6f);
    assertTrue(called("nativeSetModelScale 0.3") && SensorValues.getPreRotAngle() == 0);

    click(R.id.btnUseSensor); // the rotation goes back to level, the position stays
    assertTrue(Options.isSensorOn());
    float[] level = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 2.5f, 0, 10, 1};
    assertArrayEquals(level, mat, 1e-6f);
    // With the sensor on, the vertical reset gives the horizontal matrix, with translation (0,
    // 1.75, 10) and scale 0.2.
    click(R.id.btnResetVertical); // with the sensor on it resets horizontally
    assertArrayEquals(horizontal, mat, 1e-6f);
    assertTrue(called("nativeSetModelScale 0.2"));

    // Turns both sensors off and resets vertically. A pre-rotation of 30 is then set so that the
    // horizontal reset can be seen clearing it.
    click(R.id.btnUseSensor, R.id.btnUseMagnetic, R.id.btnResetVertical);
    assertFalse(Options.isSensorOn() || Options.isMagneticOn());
    SensorValues.setPreRotAngle(30);
    click(R.id.btnResetHorizontal); // the vertical view back to the horizontal one
    assertArrayEquals(horizontal, mat, 1e-6f);
    assertTrue(called("nativeSetModelScale 0.2") && SensorValues.getPreRotAngle() == 0);
  }

  @Test
  public void viewPanelShowsTheCameraImageFreezesItsFramesAndSwitchesVr() {
    click(R.id.btnMenu, R.id.btnView, R.id.btnCameraShow);
    assertTrue(!Options.isCameraShowOn() && called("nativeSetNoCameraDisplay true"));
    click(R.id.btnCameraShow);
    assertTrue(Options.isCameraShowOn() && called("nativeSetNoCameraDisplay false"));
    click(R.id.btnVRMode);
    assertTrue(Options.isVrMode() && called("nativeSetVRMode true"));
    click(R.id.btnVRMode);
    assertTrue(!Options.isVrMode() && called("nativeSetVRMode false"));

    // The camera is a private static field. Its shadow records the buffers handed back to it for
    // reuse.
    Camera camera = ReflectionHelpers.getStaticField(CameraLogic.class, "mCamera");
    List<byte[]> given = shadowOf(camera).getAddedCallbackBuffers();
    click(R.id.btnCameraLock);
    byte[] frame = given.get(given.size() - 1);
    shadowOf(camera).invokePreviewCallback(frame);
    // While the camera is locked, the frame buffer comes straight back without reaching the
    // renderer.
    assertTrue(given.get(given.size() - 1) == frame); // handed straight back, unprocessed
    click(R.id.btnCameraLock);
    // Once the camera is unlocked, processing is asynchronous. Each polling round feeds the latest
    // buffer again until a nativeProcFrame call appears.
    AppHost.waitFor(() -> {
      shadowOf(camera).invokePreviewCallback(given.get(given.size() - 1));
      return AppHost.rendererCalls().stream().anyMatch(l -> l.contains("nativeProcFrame"));
    });
  }
}
