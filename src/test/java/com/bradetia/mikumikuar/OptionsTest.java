/*
 * Drives the options screen the way a user reaches it: from the main screen's option button. Each
 * test then flips switches, radios, seek bars, colour pickers and dialogs, and checks up to three
 * effects of each change: the renderer call logged by AppHost, the static Options value, and the
 * "option" SharedPreferences once saved() makes the main screen write them. Every test calls
 * open() first, because open() mounts storage, sets both activity fields and reads away the
 * renderer calls made during start-up. The assertions rely on each rendererCalls() read returning
 * only calls made since the previous read.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.OptionActivity;
import com.bradetia.mikumikuar.activity.components.TipOnce;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The options screen, opened from the main-func panel as the user does. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
  /**
   * Main activity launched by open(); saved() replays its GL surface and reads its preferences,
   * and one test checks a label that lives on it.
   */
  private MainActivity main;
  /**
   * Built from the very intent the main screen started, so it gets the same extras a real launch
   * gives; setup() takes it through create, start and resume.
   */
  private OptionActivity opt;

  /** Launches the app, presses btnOption and starts the screen it asked for. */
  private void open() {
    AppHost.mountStorage();
    main = AppHost.launch();
    main.findViewById(R.id.btnOption).performClick();
    Intent started = shadowOf(main).getNextStartedActivity(); // the newest
    // The class check proves the button opened the options screen and not some other activity.
    assertEquals(OptionActivity.class.getName(), started.getComponent().getClassName());
    opt = Robolectric.buildActivity(OptionActivity.class, started).setup().get();
    AppHost.idle();
    // The result is dropped on purpose, so a test's assertCalled sees only calls its own actions
    // caused, not those from starting the two screens.
    AppHost.rendererCalls();
  }

  /**
   * Idling after the click lets posted work, such as renderer calls or a dialog, run before the
   * test checks for it.
   */
  private void click(int id) {
    opt.findViewById(id).performClick();
    AppHost.idle();
  }

  /**
   * Changing the value from code still fires the bar's change listener, which Android calls with
   * fromUser false; no idle follows, unlike click().
   */
  private void progress(int seekBarId, int progress) {
    ((SeekBar) opt.findViewById(seekBarId)).setProgress(progress);
  }

  private String text(int id) {
    return ((TextView) opt.findViewById(id)).getText().toString();
  }

  /** Options are saved when the GL surface changes again, as on the return to the main screen. */
  private SharedPreferences saved() {
    // Until the surface changes again, the test's changes are not written, so reading the
    // preferences first would miss them.
    AppHost.playSurface(main);
    return main.getSharedPreferences("option", 0);
  }

  private static void assertCalled(String call) {
    // Puts the whole log in the failure message, showing what the renderer did get instead.
    List<String> calls = AppHost.rendererCalls();
    assertTrue(call + " not in " + calls, calls.contains("renderer: " + call));
  }

  private static void touch(View view, float x, float y) {
    // A lone ACTION_DOWN with zero times, at view-local coordinates; no UP follows.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
  }

  /** Opens the colour picker with the button, touches pure green (hue 120, full saturation and
   * value) and presses OK. */
  private void pickGreen(int buttonId) {
    click(buttonId);
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
    View satVal = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
    // The y value scales with the bar's measured height: a 300 px bar gives y = 200.
    touch(hue, 0, hue.getMeasuredHeight() * 2 / 3f);
    // x at the full measured width and y = 0 is the square's top-right corner.
    touch(satVal, satVal.getMeasuredWidth(), 0);
    // Only OK applies the colour; idle then lets its effects run.
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle();
  }

  @Test
  public void shadowToonAndSphSwitchesReachRendererAndAreSaved() {
    open();
    // Each row holds the checkbox id, the renderer method its click must call, and its preferences
    // key.
    Object[][] cases = {
        {R.id.chkShadow, "nativeSetShadowEnable", "enableDrawShadow"},
        {R.id.chkToon, "nativeSetToonEnable", "enableToon"},
        {R.id.chkSph, "nativeSetSphEnable", "enableSph"},
    };
    for (Object[] c : cases) {
      // The state is read before the click, so the expected argument is its opposite; a checked
      // box must log "nativeSetShadowEnable false".
      boolean was = ((CompoundButton) opt.findViewById((Integer) c[0])).isChecked();
      click((Integer) c[0]);
      assertCalled(c[1] + " " + !was);
    }
    // If any box had started unchecked, its click would have turned it on and this would fail, so
    // all three started checked.
    assertFalse(Options.isDrawShadowEnabled() || Options.isToonEnabled() || Options.isSphEnabled());
    SharedPreferences sp = saved();
    for (Object[] c : cases) {
      // With a default of true, a missing key fails, so false must really have been written.
      assertFalse((String) c[2], sp.getBoolean((String) c[2], true));
    }
  }

  @Test
  public void physicsRateAndGravitySetOptionsAndRenderer() {
    open();
    // Off, then each rate in ascending order, then off again; calls holds the renderer call
    // expected at the same index.
    int[] radios = {R.id.rbPhysicsClose, R.id.rbPhysics15, R.id.rbPhysics30, R.id.rbPhysics60,
        R.id.rbPhysics120, R.id.rbPhysicsClose};
    String[] calls = {"nativeSetPhysicalEnable false", "nativeSetPhysicsFps 15", "nativeSetPhysicsFps 30",
        "nativeSetPhysicsFps 60", "nativeSetPhysicsFps 120", "nativeSetPhysicalEnable false"};
    for (int i = 0; i < radios.length; i++) {
      click(radios[i]);
      // Only index 1, the first rate after off, may also log enabling physics; rates chosen while
      // physics is on (2–4) and off at 5 must not.
      List<String> log = AppHost.rendererCalls();
      assertTrue(calls[i] + " not in " + log, log.contains("renderer: " + calls[i]));
      // A rate switches physics back on after "off".
      assertEquals(i == 1, log.contains("renderer: nativeSetPhysicalEnable true"));
    }
    progress(R.id.seekBarGravity, 40); // the 35..45 band: 5.0 + 5 * 0.5
    // The renderer gets -73.5, which is 7.5 × -9.8, while the label shows the positive 7.5.
    assertCalled("nativeSetGravity -73.5");
    assertEquals("7.5", text(R.id.txtGravity));
    // The last radio was off, so physics ends disabled while the last rate, 120, stays saved.
    assertFalse(Options.isPhysicsEnabled());
    SharedPreferences sp = saved();
    // Physics on/off is stored as an int, 0 for off; the -1 default catches a missing key.
    assertEquals(0, sp.getInt("enablePhysics", -1));
    assertEquals(120, sp.getInt("physicsFps", -1));
    assertEquals(-73.5f, sp.getFloat("gravity", 0), 1e-4);
  }

  @Test
  public void lightBarsAndDiffuseColourPickerSetOptionsAndRenderer() {
    open();
    // These positions must mean 0° on both bars: the direction becomes (-0, -0, -1), both labels
    // read 000.0, and 0 is saved.
    progress(R.id.seekBarLightLongitude, 1800);
    progress(R.id.seekBarLightLatitude, 900);
    assertCalled("nativeSetLightDir -0 -0 -1");
    assertEquals("右000.0度", text(R.id.txtLightLongitude));
    assertEquals("俯000.0度", text(R.id.txtLightLatitude));
    // 250 becomes 0.25 for the renderer and "0.250" on the label, a factor of 1000.
    progress(R.id.seekBarShadowOpaqueness, 250);
    assertCalled("nativeSetShadowOpaqueness 0.25");
    assertEquals("0.250", text(R.id.txtShadowOpaqneness));
    // Bar value 10 must show as "0.50"; only the label is checked for this bar.
    progress(R.id.seekBarLightFactor, 10);
    assertEquals("0.50", text(R.id.txtLightFactor));
    // Drops the light calls logged so far, so the next assertCalled judges only the picker.
    AppHost.rendererCalls();
    pickGreen(R.id.btnDiffuseLightColor);
    // The renderer gets the green component as 0.5 while Options keeps it at 1.
    assertCalled("nativeSetDiffuseLightColor 0 0.5 0");
    assertEquals(1f, Options.getLightDiffuseColor()[1], 0);
    SharedPreferences sp = saved();
    // The -1 defaults prove the zeros read back were written.
    assertEquals(0f, sp.getFloat("lightLongitude", -1), 0);
    assertEquals(0f, sp.getFloat("lightLatitude", -1), 0);
    assertEquals(.25f, sp.getFloat("shadowOpaqueness", -1), 0);
  }

  @Test
  public void backgroundColourAndPictureReplaceTheCamera() throws Exception {
    open();
    // The background colour reaches the renderer at full strength, unlike the diffuse light.
    pickGreen(R.id.btnBackColor);
    assertCalled("nativeSetBackColor 0 1 0");

    click(R.id.chkUseBackImage);
    assertCalled("nativeEnableBackImage true");
    // A 20×30 RGB PNG with all pixels zero, written to the mocked external storage.
    File png = new File(Environment.getExternalStorageDirectory(), "back.png");
    ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", png);
    // Width 20, height 30 and 2400 bytes, which is 20 × 30 × 4; the trailing boolean follows the
    // auto-rotate box.
    String portraitTurned = "nativeSetBackImage 20 30 byte[2400] ";
    choosePicture(Uri.fromFile(png));
    // Auto-rotate starts on, so the first pick passes true.
    assertCalled(portraitTurned + "true");
    assertEquals(Uri.fromFile(png).toString(), Options.getBackImageUri());
    // Picking a background picture turns the camera view off.
    assertFalse(Options.isCameraShowOn());
    click(R.id.chkAutoRotateBackImage);
    choosePicture(Uri.fromFile(png));
    // Auto-rotate was just turned off, so the same picture now ends with false.
    assertCalled(portraitTurned + "false");

    // A file that does not exist gives a toast and leaves the earlier URI in place.
    choosePicture(Uri.fromFile(new File(png.getParent(), "missing.png")));
    assertTrue(ShadowToast.showedToast("无法打开图片"));
    assertEquals(Uri.fromFile(png).toString(), Options.getBackImageUri());

    SharedPreferences sp = saved();
    // Each colour component has its own float key; each default is the opposite of the expected
    // value.
    assertEquals(1f, sp.getFloat("backColor[1]", 0), 0);
    assertEquals(0f, sp.getFloat("backColor[0]", 1), 0);
    assertTrue(sp.getBoolean("enableBackImage", false));
    assertFalse(sp.getBoolean("autoRotateBackImage", true));
    assertEquals(Uri.fromFile(png).toString(), sp.getString("backImageUri", ""));
  }

  /** Presses "choose picture" and hands the picked image back as the document picker does. */
  private void choosePicture(Uri picked) {
    click(R.id.btnChooseBackImage);
    // The request is kept by the shadow so receiveResult can route the answer back to it; action
    // and type show it is an image content picker.
    ShadowActivity.IntentForResult request = shadowOf(opt).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
    assertEquals("image/*", request.intent.getType());
    shadowOf(opt).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    AppHost.idle();
  }

  @Test
  public void displayModeButtonsSetModes() {
    open();
    int[] radios = {R.id.rbInScreen, R.id.rbFillScreen, R.id.rbScaleFill};
    // Paired by index: in-screen 2, fill 1, scale fill 3; the last click gives the saved 3.
    int[] modes = {2, 1, 3};
    for (int i = 0; i < radios.length; i++) {
      click(radios[i]);
      assertCalled("nativeSetDisplayMode " + modes[i]);
    }
    assertEquals(3, saved().getInt("displayMode", -1));
  }

  @Test
  public void descriptionTextsPreviewGenerationMultiSampleAndVrShift() {
    open();
    // The description label is on the main screen, so this box changes a view in another activity.
    View label = main.findViewById(R.id.txtOption);
    click(R.id.chkShowDescriptionTexts);
    assertEquals(View.GONE, label.getVisibility());
    click(R.id.chkShowDescriptionTexts);
    assertEquals(View.VISIBLE, label.getVisibility());
    // The third click leaves the texts hidden, which is what gets saved.
    click(R.id.chkShowDescriptionTexts);

    click(R.id.chkAutoGenerateModelPreview);
    assertFalse(Options.isAutoGenerateModelPreview());

    // Kept to show that enabling multi-sampling with the default renderer string opens no new
    // dialog.
    Dialog before = ShadowDialog.getLatestDialog();
    click(R.id.chkMultiSample);
    assertTrue(Options.isMultiSampleEnabled());
    assertEquals(before, ShadowDialog.getLatestDialog());
    click(R.id.chkMultiSample);
    // After turning multi-sampling off, a renderer string the tip targets makes the next enable
    // show the one-time tip; that third click leaves multi-sampling on.
    Options.setGlRendererString("Adreno (TM) 640");
    click(R.id.chkMultiSample);
    assertEquals(TipOnce.Tip.ADRENO_MULTI_SAMPLE.getContent(),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());

    // 37 becomes 3.7, one tenth of the bar value.
    progress(R.id.seekBarVRShift, 37);
    assertCalled("nativeSetVRShiftValue 3.7");
    assertEquals("3.7", text(R.id.txtVRShift));

    // Without the box, a model that has no preview gets no preview path to write.
    File model = new File(AppHost.appDir(), "Default_Resource/Model/1_5/REM-maple_Miku_V3_Ver1.00.pmx");
    // Deleting the preview leaves the model without one, so with auto-generation off its load call
    // must end with an empty "preview=".
    new File(model.getPath() + ".mprev.png").delete();
    SharedPreferences sp = saved();
    // saved() replays the surface, which logs nativeLoadModel with the model path.
    assertTrue(AppHost.rendererCalls().stream().anyMatch(
        call -> call.startsWith("renderer: nativeLoadModel " + model + " ") && call.endsWith(" preview=")));
    assertFalse(sp.getBoolean("showDescriptionTexts", true));
    assertFalse(sp.getBoolean("autoGenerateModelPreview", true));
    assertTrue(sp.getBoolean("multiSampleEnabled", false));
    assertEquals(3.7f, sp.getFloat("vrShiftValue", 0), 1e-6);
  }

  @Test
  public void changeStorageOffersOnlyWhenTwoAndTheChoiceServesTheNextStart() {
    open();
    String primary = Environment.getExternalStorageDirectory().getPath();
    String card = System.getenv("SECONDARY_STORAGE");
    // With primary storage removed, only one location is found, and the button shows a message
    // instead of a choice.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    click(R.id.btnChangeStorage);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("只发现了一个"));

    AppHost.mountStorage();
    click(R.id.btnChangeStorage);
    ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    List<CharSequence> items = Arrays.asList(choice.getItems());
    // Order is the restore-default entry, then primary, then the card; index 2 picks the card.
    assertEquals(Arrays.asList("恢复默认", primary, card), items);
    choice.clickOnItem(2);
    AppHost.idle();
    assertEquals(card, main.getSharedPreferences("option", 0).getString("customStoratePath", ""));
    assertEquals(TipOnce.Tip.CHANGE_STORAGE.getContent(),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    // The choice is stored at once but not used: the root stays primary until the main screen
    // starts again.
    assertEquals(primary, Options.getStorageRootPath());
    AppHost.startMain();
    assertEquals(card, Options.getStorageRootPath());
  }
}
