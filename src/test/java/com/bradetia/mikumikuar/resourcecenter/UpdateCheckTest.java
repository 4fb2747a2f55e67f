/*
 * Checks that MainActivity's update check offers only a newer version and opens its address when
 * confirmed. A local WebStub server on port 18080 serves two update.json files, one with
 * versionCode 0 and one under mirror with versionCode 2. The test waits for dialogs whose title
 * starts with the update prefix, expects exactly one, presses its positive button and reads the
 * started ACTION_VIEW intent. The server is stopped in finally even when assertions fail.
 */
package com.bradetia.mikumikuar.resourcecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.bradetia.mikumikuar.AppHost;
import com.bradetia.mikumikuar.activity.MainActivity;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webstub.WebStub;

/**
 * The app update check. The update sources are read from the asset update_source.json only, so the stand-in
 * web server answers on the port that asset names.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
  /**
   * Holds the served update files; removed after the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void onlyANewerVersionIsOfferedAndYesOpensItsAddress() throws Exception {
    File site = tmp.newFolder();
    put(site, "update.json", "{\"versionCode\":0,\"versionName\":\"0.9\",\"url\":\"http://127.0.0.1:18080/old\"}");
    put(site, "mirror/update.json", "{\"versionCode\":2,\"versionName\":\"2.0\",\"description\":\"d\","
        + "\"url\":\"http://127.0.0.1:18080/new.apk\"}");
    WebStub web = new WebStub(site);
    try {
      // A fixed port, unlike the other tests' port 0, because the sources come from the asset.
      web.start(18080);
    } catch (BindException e) {
      // A busy port fails with a clear message instead of an unexplained missing dialog.
      fail("port 18080, named by the asset update_source.json, is in use");
    }
    try {
      MainActivity main = AppHost.startMain().get();
      // The first source answers an older version and the second a newer one: one dialog only.
      AppHost.waitFor(() -> !updateDialogs().isEmpty());
      // The older answer must not produce a second dialog.
      assertEquals(1, updateDialogs().size());
      AlertDialog dialog = updateDialogs().get(0);
      assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
      // MainActivity's own start queues another activity first, so clearing makes the next started
      // activity the button's.
      shadowOf(main).clearNextStartedActivities(); // the rules screen
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      AppHost.idle();
      Intent view = shadowOf(main).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("http://127.0.0.1:18080/new.apk", view.getDataString());
    } finally {
      web.stop();
    }
  }

  /**
   * Shown dialogs whose title starts with the update prefix; String.valueOf turns a missing title
   * into "null", so titleless dialogs are skipped.
   */
  private static List<AlertDialog> updateDialogs() {
    List<AlertDialog> found = new ArrayList<>();
    for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).startsWith("发现新版本")) {
        found.add((AlertDialog) dialog);
      }
    }
    return found;
  }

  /**
   * Creates parent folders such as mirror before writing the UTF-8 content.
   */
  private static void put(File dir, String path, String content) throws Exception {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }
}
