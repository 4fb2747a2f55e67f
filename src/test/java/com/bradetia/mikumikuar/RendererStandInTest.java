/*
 * Writes a small scene into the app's storage, with a saved selection in config/resources.json
 * that points at it, then launches the app through AppHost and checks what the renderer and the
 * music player receive. scene writes under AppHost.appDir, so each test calls AppHost.mountStorage
 * before it. The first test calls rendererCalls once and drops the result before launch. It then
 * joins the next result into one string for the contains checks.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.google.common.base.Joiner;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RendererStandInTest {
  /**
   * Each of the four files holds a single byte, because only their paths are checked. The JSON
   * uses unquoted keys and single quotes, and only the model path varies. A model name other than
   * miku.pmd therefore yields a selection whose model file does not exist.
   */
  private static File scene(String model) throws Exception {
    File dir = new File(AppHost.appDir(), "t");
    dir.mkdirs();
    for (String name : new String[] {"miku.pmd", "dance.vmd", "song.mp3", "cam.vmd"}) {
      Files.write(new byte[] {1}, new File(dir, name));
    }
    File config = new File(AppHost.appDir(), "config/resources.json");
    Files.createParentDirs(config);
    Files.asCharSink(config, StandardCharsets.UTF_8).write("{selectedModels:[{title:'m',path:'t/" + model
        + "'}],selectedMotion:{path:'t/dance.vmd'},selectedMusic:{path:'t/song.mp3'},"
        + "selectedCamera:{path:'t/cam.vmd'},multiModel:false,formation:{type:'DEFAULT'}}");
    return dir;
  }

  @Test
  public void theSavedSceneReachesTheRendererAndTheMusicOpens() throws Exception {
    AppHost.mountStorage();
    File dir = scene("miku.pmd");
    AppHost.rendererCalls();
    AppHost.launch();
    String calls = Joiner.on('\n').join(AppHost.rendererCalls());
    // Expected paths are absolute and built from dir. The model and its motion travel in one call,
    // as in nativeLoadModel <appDir>/t/miku.pmd <appDir>/t/dance.vmd.
    assertTrue(calls, calls.contains("nativeLoadModel " + dir + "/miku.pmd " + dir + "/dance.vmd"));
    assertTrue(calls, calls.contains("nativeLoadMusic " + dir + "/song.mp3"));
    assertTrue(calls, calls.contains("nativeLoadCamera " + dir + "/cam.vmd"));
    // MusicPlayer keeps its player in the static field mp, which is read by reflection. Its shadow
    // reports the data source that was set and that prepare was reached.
    MediaPlayer player = ReflectionHelpers.getStaticField(MusicPlayer.class, "mp");
    ShadowMediaPlayer shadow = Shadows.shadowOf(player);
    assertEquals(DataSource.toDataSource(dir + "/song.mp3"), shadow.getDataSource());
    assertEquals(ShadowMediaPlayer.State.PREPARED, shadow.getState());
  }

  @Test
  public void aMissingModelFileShowsTheAppsToast() throws Exception {
    AppHost.mountStorage();
    // gone.pmd is named in the selection but never written, so opening the model fails and the app
    // shows its toast.
    scene("gone.pmd");
    AppHost.launch();
    assertTrue(AppHost.toasts().contains("有模型未成功打开"));
  }
}
