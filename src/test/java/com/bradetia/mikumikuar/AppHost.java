package com.bradetia.mikumikuar;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.activity.MainGlSurfaceView;
import com.bradetia.mikumikuar.activity.MainRenderer;
import com.bradetia.mikumikuar.activity.RulesActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for tests and the start: the device (storage, GLES 2.0), the launcher,
 * the user on the rules screen, and the GL surface that calls the renderer.
 */
public final class AppHost {
  public static final int SCREEN_WIDTH = 1280, SCREEN_HEIGHT = 720;
  /** Every music file that exists plays for this long. */
  public static final int MUSIC_DURATION_MS = 125000;

  private static long rendererLogOffset = rendererLogLength();

  private AppHost() {}

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  public static void mountStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** The app's own folder on the storage. */
  public static File appDir() {
    return new File(Environment.getExternalStorageDirectory(), "MikuMikuAR");
  }

  /** Starts the launcher activity of the manifest on a device with GLES 2.0 that plays music files. */
  public static ActivityController<MainActivity> startMain() {
    ShadowMediaPlayer.setMediaInfoProvider(source ->
        new File((String) ReflectionHelpers.getField(source, "dataSource")).isFile()
            ? new ShadowMediaPlayer.MediaInfo(MUSIC_DURATION_MS, 0) : null);
    ConfigurationInfo gles2 = new ConfigurationInfo();
    gles2.reqGlEsVersion = 0x20000;
    ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).setDeviceConfigurationInfo(gles2);
    Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  /** Starts the app, agrees to the rules if they show and plays the GL surface. */
  public static MainActivity launch() {
    MainActivity main = startMain().get();
    answerRules(main, true);
    playSurface(main);
    return main;
  }

  /**
   * Presses agree or decline on the rules screen that main opened and hands its result back.
   * False when no rules screen was opened.
   */
  public static boolean answerRules(MainActivity main, boolean agree) {
    ShadowActivity shadow = shadowOf(main);
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    if (started == null
        || !RulesActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
      return false;
    }
    RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, started.intent).setup().get();
    rules.findViewById(agree ? R.id.btnAgree : R.id.btnDecline).performClick();
    shadow.receiveResult(started.intent, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
    idle();
    return true;
  }

  public static MainRenderer renderer(MainActivity main) {
    LinearLayout lytGl = (LinearLayout) main.findViewById(R.id.lytGl);
    return ((MainGlSurfaceView) lytGl.getChildAt(0)).getRenderer();
  }

  /**
   * The camera view's surface appears; the GL surface is created and changed to a landscape size,
   * then a few frames are drawn.
   */
  public static void playSurface(MainActivity main) {
    shadowOf(main.getCamView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 3, 3);
    MainRenderer renderer = renderer(main);
    renderer.onSurfaceCreated(gl(), null);
    renderer.onSurfaceChanged(gl(), SCREEN_WIDTH, SCREEN_HEIGHT);
    drawFrames(main, 3);
  }

  public static void drawFrames(MainActivity main, int count) {
    for (int i = 0; i < count; i++) {
      renderer(main).onDrawFrame(gl());
      idle();
    }
  }

  /** A GL10 that answers glGetString and ignores every other call. */
  public static GL10 gl() {
    return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> "glGetString".equals(method.getName()) ? "Stand-in GL" : null);
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for work that the app does on other threads. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    idle();
  }

  /** The texts of the toasts shown so far in this test. */
  public static List<String> toasts() {
    List<String> texts = new ArrayList<>();
    for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
      texts.add(ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"));
    }
    return texts;
  }

  /** The lines that the renderer's stand-in logged since the last call. */
  public static List<String> rendererCalls() {
    List<String> lines = new ArrayList<>();
    String path = System.getenv("RENDERER_LOG");
    if (path == null || !new File(path).isFile()) {
      return lines;
    }
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      byte[] bytes = new byte[(int) (file.length() - rendererLogOffset)];
      file.seek(rendererLogOffset);
      file.readFully(bytes);
      rendererLogOffset = file.length();
      for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
        if (!line.isEmpty()) {
          lines.add(line);
        }
      }
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    return lines;
  }

  private static long rendererLogLength() {
    String path = System.getenv("RENDERER_LOG");
    return path == null ? 0 : new File(path).length();
  }
}
