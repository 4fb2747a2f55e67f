/*
 * Plays the main screen's start through AppHost and checks the results: renderer calls, files
 * unpacked into the app's storage, shared preferences, dialogs and toasts. setUp mounts storage,
 * calls rendererCalls once and caches the app directory path from which the expected paths are
 * built. start follows the usual order of startMain, answerRules with true, and playSurface.
 * restart first pauses, stops and destroys the running controller, then starts again. The nested
 * classes NoStencilEgl and NoExit stand in for the EGL device and for System.exit in the two tests
 * that need them.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.mikumikuar.activity.HelpActivity;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.components.SceneUpdater;
import com.bradetia.mikumikuar.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start of the main screen, as the launcher and the user play it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /**
   * Compared with equals against each dialog's message, so it must match the app's text character
   * for character.
   */
  private static final String HELP_PROMPT = "要先查看一下使用方法吗？如果您是第一次使用，建议看一下。";
  private static final String CRASH_TOAST = "上次载入资源时崩溃了。这次载入默认资源。";
  private String app;

  @Before
  public void setUp() {
    AppHost.mountStorage();
    AppHost.rendererCalls();
    // Expected paths are written as app plus a relative part, so they take the same string form as
    // this path.
    app = AppHost.appDir().getPath();
  }

  @Test
  public void launchLoadsShippedSelectionSendsOptionsAndHidesStartPage() {
    MainActivity main = AppHost.startMain().get();
    AppHost.answerRules(main, true);
    // The start page stays visible after the rules are answered and hides only once the surface
    // plays.
    assertEquals(View.VISIBLE, main.findViewById(R.id.lytStart).getVisibility());
    AppHost.playSurface(main);

    List<String> calls = AppHost.rendererCalls();
    String scene = app + "/Default_Resource/";
    // The trailing space ends the motion path. Because assertHas only checks how a line starts, a
    // longer path sharing this prefix cannot match.
    assertHas(calls, "nativeLoadModel " + scene + "Model/1_5/REM-maple_Miku_V3_Ver1.00.pmx " + scene + "Motion/0_9/Electric_Angel.vmd ");
    assertHas(calls, "nativeLoadMusic " + scene + "Motion/0_9/Electric_Angel.mp3");
    assertHas(calls, "nativeLoadCamera " + scene + "Motion/0_9/default_camera.vmd");
    assertHas(calls, "nativeSetPhysicsFps 30");
    assertHas(calls, "nativeResize 1280 720 ");
    assertEquals(View.INVISIBLE, main.findViewById(R.id.lytStart).getVisibility());
  }

  @Test
  public void firstStartInstallsBundledDataAndLaterStartsOnlyWhenMarkerIsMissing() throws IOException {
    ActivityController<MainActivity> main = start();

    // On the first start, the progress bar and the unpacking text are still shown after the
    // surface has played.
    assertEquals(View.VISIBLE, main.get().findViewById(R.id.pbExtract).getVisibility());
    assertTrue(((TextView) main.get().findViewById(R.id.txtLoad)).getText().toString().startsWith("解压资源到存储器"));
    assertTrue(new File(app, "marker.jpg").isFile());
    assertTrue(new File(app, "Default_Resource/Motion/0_9/Electric_Angel.mp3").isFile());
    // The bundled zip is removed once its contents are unpacked.
    assertFalse(new File(app, "resources.zip").exists());
    for (String folder : new String[] {"Default_Resource", "SysTexture", "User"}) {
      assertTrue(folder, new File(app, folder + "/.nomedia").isFile());
    }

    // With one .nomedia deleted, a restart leaves it missing, which shows that the bundled data is
    // not installed again while marker.jpg exists.
    File noMedia = new File(app, "SysTexture/.nomedia");
    noMedia.delete();
    main = restart(main);
    assertFalse("copied again", noMedia.exists());

    // Without marker.jpg, the next start installs again and brings back both the marker and the
    // deleted .nomedia.
    new File(app, "marker.jpg").delete();
    restart(main);
    assertTrue(new File(app, "marker.jpg").isFile());
    assertTrue(noMedia.isFile());
  }

  @Test
  public void bundledZipUnpacksFilesWhoseFoldersHaveNoEntries() throws IOException {
    // The zip holds one file entry and no entries for User or User/new, so unpackZip has to create
    // those folders itself.
    File zip = new File(app, "flat.zip");
    zip.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("User/new/readme.txt"));
      out.write("hi".getBytes(StandardCharsets.UTF_8));
    }
    // The destination is passed with a trailing slash, and success comes back as a boolean.
    assertTrue(FileUtils.unpackZip(app + "/", zip.getPath()));
    assertEquals("hi", new String(Files.readAllBytes(new File(app, "User/new/readme.txt").toPath()),
        StandardCharsets.UTF_8));
  }

  @Test
  public void decliningRulesClosesAppAndAgreeingIsRemembered() {
    ActivityController<MainActivity> first = AppHost.startMain();
    // answerRules returns whether the rules dialog was shown. Declining it finishes the activity.
    assertTrue(AppHost.answerRules(first.get(), false));
    assertTrue(first.get().isFinishing());
    first.pause().stop().destroy();

    // After a decline, the next start shows the rules again. After an agree, the third start shows
    // none, so answerRules returns false.
    ActivityController<MainActivity> second = AppHost.startMain();
    assertTrue("rules again after declining", AppHost.answerRules(second.get(), true));
    assertFalse(second.get().isFinishing());
    second.pause().stop().destroy();

    assertFalse(AppHost.answerRules(AppHost.startMain().get(), true));
  }

  @Test
  public void crashedLoadFallsBackToDefaultSceneOnce() throws IOException {
    ActivityController<MainActivity> main = start();
    saveSelection();
    // Loading the saved selection crashed: the flag that setResource sets is still there.
    AppHost.context().getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putBoolean("loadRes", true).commit();
    // Calls rendererCalls again before the restart, so the later read reflects the restart.
    AppHost.rendererCalls();
    main = restart(main);

    // With the loadRes flag left set, the restart shows the crash toast and loads the shipped
    // default scene instead of the saved selection.
    assertTrue(AppHost.toasts().contains(CRASH_TOAST));
    List<String> calls = AppHost.rendererCalls();
    assertHas(calls, "nativeLoadModel " + app + "/Default_Resource/Model/1_5/REM-maple_Miku_V3_Ver1.00.pmx ");
    assertHas(calls, "nativeLoadCamera " + app + "/Default_Resource/Motion/0_9/default_camera.vmd");

    // The following restart loads the saved selection, for example <app>/User/a.pmx with
    // <app>/User/a.vmd. The crash toast count stays at one, so the fallback is not repeated.
    restart(main);
    assertHas(AppHost.rendererCalls(), "nativeLoadModel " + app + "/User/a.pmx " + app + "/User/a.vmd ");
    assertEquals(1, AppHost.toasts().stream().filter(CRASH_TOAST::equals).count());
  }

  @Test
  public void helpPromptWaitsForRulesAndShowsOnce() {
    ActivityController<MainActivity> first = AppHost.startMain();
    AppHost.playSurface(first.get()); // the start page hides while the rules are open
    // The surface has already played while the rules are still open, yet no help prompt has
    // appeared.
    assertEquals(0, helpPrompts());
    AppHost.answerRules(first.get(), true);
    assertEquals(1, helpPrompts());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the positive button's handler start HelpActivity before it is
    // checked.
    AppHost.idle();
    assertEquals(HelpActivity.class.getName(),
        shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());

    // A restart after the prompt was shown adds none, so the count stays at 1.
    restart(first);
    assertEquals(1, helpPrompts());

    // Rules agreed before the start page hides: the prompt shows at once.
    AppHost.context().getSharedPreferences("option", Context.MODE_PRIVATE).edit().clear().commit();
    AppHost.launch();
    // getShownDialogs keeps every dialog shown during this test, so the fresh prompt raises the
    // count to 2.
    assertEquals(2, helpPrompts());
  }

  @Test
  public void glSurfaceFallsBackToAConfigTheDeviceHas() {
    MainActivity main = AppHost.launch();
    // The GLSurfaceView is the first child of lytGl. Its chooser is read from GLSurfaceView's
    // private field mEGLConfigChooser.
    GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(
        ((LinearLayout) main.findViewById(R.id.lytGl)).getChildAt(0), "mEGLConfigChooser");
    NoStencilEgl egl = new NoStencilEgl();
    // NoStencilEgl matches only a request whose attribs[11] is 0. Getting its config back means
    // the chooser eventually sent such a request, with a null display.
    assertSame(egl.config, chooser.chooseConfig(egl, null));
  }

  @Test
  public void sceneUpdaterStartsAgainAfterItsThreadEnded() throws InterruptedException {
    SceneUpdater updater = SceneUpdater.getInstance();
    updater.start();
    // join waits for the update thread to end on its own. The second start must then run without
    // throwing.
    ReflectionHelpers.<Thread>getField(updater, "updateThread").join();
    updater.start();
  }

  @Test
  public void startPngBecomesStartPagePicture() throws IOException {
    new File(app).mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(app, "start.png"))) {
      // A 7 by 5 PNG written before the start becomes the start page background, which is
      // recognised by its width of 7.
      Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    MainActivity main = AppHost.startMain().get();
    BitmapDrawable background = (BitmapDrawable) main.findViewById(R.id.lytStart).getBackground();
    assertEquals(7, background.getBitmap().getWidth());
  }

  @Test
  public void uncaughtExceptionWritesExceptionLog() throws Exception {
    // The main screen starts before the crash. The test then expects the exit status and
    // exception.log that the crash produces.
    AppHost.startMain();
    NoExit noExit = new NoExit();
    // NoExit is installed only around the crashing thread. The finally removes it so the rest of
    // the run is unaffected.
    System.setSecurityManager(noExit);
    try {
      Thread crashing = new Thread(() -> {
        throw new IllegalStateException("the message");
      });
      crashing.start();
      // Waits at most 10 seconds, so the test cannot hang if the thread keeps running.
      crashing.join(10000);
    } finally {
      System.setSecurityManager(null);
    }
    // status holds -1 only if the handler called System.exit(-1) and NoExit's checkExit received
    // it.
    assertEquals(Integer.valueOf(-1), noExit.status);
    String log = new String(Files.readAllBytes(new File(app, "exception.log").toPath()), StandardCharsets.UTF_8);
    // The log begins with the throwing frame, the lambda in this class, and leaves out the
    // exception's message.
    assertTrue(log, log.startsWith(StartTest.class.getName() + ".lambda$"));
    assertFalse(log.contains("the message"));
  }

  @Test
  public void backTwiceLeavesAndSavesOptions() {
    ActivityController<MainActivity> controller = start();
    MainActivity main = controller.get();
    main.findViewById(R.id.btnCameraShow).performClick(); // camera show off
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // The first back only shows the app's toast. A second back finishes the activity.
    main.dispatchKeyEvent(back);
    assertTrue(AppHost.toasts().contains("再按一次退出程序"));
    assertFalse(main.isFinishing());
    main.dispatchKeyEvent(back);
    assertTrue(main.isFinishing());
    controller.pause().stop().destroy();
    // The default here is true, so the check fails unless destroy saved cameraShow as false.
    assertFalse(AppHost.context().getSharedPreferences("option", Context.MODE_PRIVATE).getBoolean("cameraShow", true));
  }

  /** The user starts the app: the launcher opens the main screen, rules are agreed, the surface plays. */
  private static ActivityController<MainActivity> start() {
    ActivityController<MainActivity> main = AppHost.startMain();
    AppHost.answerRules(main.get(), true);
    AppHost.playSurface(main.get());
    return main;
  }

  /** The user leaves the app and starts it again. */
  private static ActivityController<MainActivity> restart(ActivityController<MainActivity> running) {
    running.pause().stop().destroy();
    return start();
  }

  /** A saved selection, as the resource screen writes it. */
  private static void saveSelection() throws IOException {
    File json = new File(AppHost.appDir(), "config/resources.json");
    json.getParentFile().mkdirs();
    // Paths are relative to the app directory: User/a.pmx reaches the renderer as
    // <app>/User/a.pmx.
    String text = "{selectedModels:[{title:'a',path:'User/a.pmx'}],selectedMotion:{path:'User/a.vmd'},"
        + "selectedMusic:{path:'User/a.mp3'},selectedCamera:{path:'User/cam.vmd'},multiModel:false}";
    Files.write(json.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static void assertHas(List<String> calls, String prefix) {
    // Every renderer line starts with renderer:, followed by the expected text, as in renderer:
    // nativeSetPhysicsFps 30. On failure, the message lists all the calls.
    assertTrue(prefix + " in " + calls, calls.stream().anyMatch(l -> l.startsWith("renderer: " + prefix)));
  }

  private static long helpPrompts() {
    int count = 0;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // String.valueOf turns a null message into the text null, which never equals HELP_PROMPT.
      if (dialog instanceof AlertDialog && HELP_PROMPT.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
        count++;
      }
    }
    return count;
  }

  /**
   * A device whose only configs have no stencil buffer: every other request matches none. A class,
   * not a Proxy, since a Proxy loads EGL10's fields, which need the device's EGL library.
   */
  private static final class NoStencilEgl implements EGL10 {
    /**
     * The device's only config. The GL test compares it by identity.
     */
    final EGLConfig config = new EGLConfig() {};

    /**
     * Reports one match, config, when attribs[11] is 0, and otherwise no match with configs[0]
     * left null. It always returns true. configs and count each need at least one slot.
     */
    @Override public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
      count[0] = attribs[11] == 0 ? 1 : 0;
      configs[0] = count[0] == 1 ? config : null;
      return true;
    }
    /**
     * Returns true without writing to value, so the caller keeps whatever its array already held.
     */
    @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { return true; }
    /**
     * The remaining methods do nothing and return false, null or 0. The test only goes through
     * choosing a config.
     */
    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) { return false; }
    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return false; }
    @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] a) { return null; }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
    @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
    @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
    @Override public EGLContext eglGetCurrentContext() { return null; }
    @Override public EGLDisplay eglGetCurrentDisplay() { return null; }
    @Override public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
    @Override public EGLDisplay eglGetDisplay(Object display) { return null; }
    @Override public int eglGetError() { return 0; }
    @Override public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
    @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
    @Override public String eglQueryString(EGLDisplay d, int name) { return null; }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
    @Override public boolean eglReleaseThread() { return false; }
    @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
    @Override public boolean eglTerminate(EGLDisplay d) { return false; }
    @Override public boolean eglWaitGL() { return false; }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
  }

  /** Turns System.exit into an exception, so that the handler's exit leaves the test running. */
  private static final class NoExit extends SecurityManager {
    /**
     * Written on the crashing thread and read by the test after join. volatile makes the written
     * value visible to that read.
     */
    volatile Integer status;

    /**
     * Every other permission check passes, so installing and removing this manager, and the rest
     * of the test, keep working.
     */
    @Override
    public void checkPermission(Permission perm) {}

    @Override
    public void checkPermission(Permission perm, Object context) {}

    @Override
    public void checkExit(int exitStatus) {
      // Records the status, then throws, so the JVM does not exit and the test can check the
      // value.
      status = exitStatus;
      throw new SecurityException("exit " + exitStatus);
    }
  }
}
