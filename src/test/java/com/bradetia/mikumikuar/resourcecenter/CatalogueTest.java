/*
 * Serves a folder over HTTP with WebStub, then drives the app's catalogue refresh and resource
 * centre against that server. Each test mounts storage and starts the main screen. The catalogue
 * fetch is awaited with AppHost.waitFor, which polls a condition until it holds. The server is
 * stopped after each test. The helpers set the Wi-Fi state, write and read files under a folder,
 * and read list rows once the main looper has idled.
 */
package com.bradetia.mikumikuar.resourcecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradetia.mikumikuar.AppHost;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.resourcecenter.activity.OptionActivity;
import com.bradetia.mikumikuar.resourcecenter.activity.ResourceCenterActivity;
import com.bradetia.mikumikuar.resourcecenter.activity.WebViewActivity;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.options.ResourceCenterOptions;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.AllResources;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import webstub.WebStub;

/** The online catalogues, served by the stand-in web server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
  /**
   * A catalogue with no folders and one entry. It is compared as text with the saved motion.json,
   * so the app must store the server's body unchanged.
   */
  private static final String LIST = "{\"folders\":[],\"list\":[{\"id\":\"1\",\"title\":\"T\"}]}";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private WebStub web;

  @After
  public void stopServer() {
    // web stays null in a test that never starts a server, such as optionsAreSavedOnStop.
    if (web != null) {
      web.stop();
    }
  }

  /** The catalogue refresh at the start, through the storage override files <app>/modelSource.json and motionSource.json. */
  @Test
  public void catalogueRefreshesWhenNewerAndOnlyOnWifiWhenSoSet() throws Exception {
    // Both catalogues start on the server at version 3 with the same list.
    File site = tmp.newFolder();
    for (String kind : new String[] {"model", "motion"}) {
      put(site, kind + "/version.txt", "3");
      put(site, kind + "/list.json", LIST);
    }
    web = new WebStub(site);
    // Port 0 lets the system pick a free port, and baseUrl carries it into the source override
    // files.
    web.start(0);
    AppHost.mountStorage();
    File app = AppHost.appDir();
    for (String kind : new String[] {"model", "motion"}) {
      // Each override names the version file and the list file for its catalogue on this server.
      put(app, kind + "Source.json", "{\"list\":[{\"versionUrl\":\"" + web.baseUrl() + "/" + kind
          + "/version.txt\",\"url\":\"" + web.baseUrl() + "/" + kind + "/list.json\"}]}");
    }
    // Sets Wi-Fi-only updating before the first start, while Wi-Fi is off.
    prefs().edit().putBoolean("updateOnlyWithWifi", true).commit();
    wifi(false);
    AppHost.startMain(); // first run, no Wi-Fi: neither catalogue may be fetched
    wifi(true);
    // The stored model version 3 equals the server's 3, so the model list is not fetched. Motion
    // is raised to 4, so only motion is fetched.
    put(app, "config/model_ver.json", "3"); // the server's model catalogue (3) is not newer
    put(site, "motion/version.txt", "4");
    AppHost.startMain();
    // Had the first start fetched, it would have written model.json and stamped the motion
    // catalogue as fresh, so this start would not fetch version 4.
    AppHost.waitFor(() -> "4".equals(read(app, "config/motion_ver.json")));
    assertEquals(LIST, read(app, "config/motion.json"));
    assertFalse(new File(app, "config/model.json").exists());
    NotificationManager nm =
        (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
    // The refresh posts notification id 1 with the app's update title.
    assertEquals("资源库已更新", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());
  }

  /**
   * Over the shipped source assets and the stand-in's site folder (port 18080): the
   * start fetches the catalogue, then the resource centre browses it.
   */
  @Test
  public void browseFoldersResourcesCoversAndGuides() throws Exception {
    File site = new File("stubs/server/site");
    web = new WebStub(site);
    try {
      // The port is fixed, because the source assets that the start reads name 18080.
      web.start(18080);
    } catch (BindException e) {
      fail("port 18080, named by the shipped source assets, is in use");
    }
    AppHost.mountStorage();
    File app = AppHost.appDir();
    // The top folder's cover is placed in storage ahead of time, so it loads from disk rather than
    // from the server.
    File localCover = new File(app, "download/model_folder_preview/models.png");
    localCover.getParentFile().mkdirs();
    Files.copy(new File(site, "image.png").toPath(), localCover.toPath());
    AppHost.startMain();
    // Waits until both catalogues report version 3, the version on the site.
    AppHost.waitFor(() -> ResourceCenterOptions.getCurrentModelVer() == 3
        && ResourceCenterOptions.getCurrentMotionVer() == 3);

    ResourceCenterActivity rc = Robolectric.buildActivity(ResourceCenterActivity.class).setup().get();
    assertTrue(ShadowToast.showedToast("资源列表已更新"));
    ListView list = (ListView) rc.findViewById(R.id.lytModelList);
    assertEquals("Models", text(list, 0, R.id.folder_name));
    waitForImage(list, 0, R.id.folder_cover); // cover from storage
    // Clicking a folder row replaces the list with that folder's contents.
    list.performItemClick(row(list, 0), 0, 0);
    assertEquals("Sample", text(list, 0, R.id.folder_name));
    waitForImage(list, 0, R.id.folder_cover); // cover fetched from the server
    assertTrue(new File(app, "download/model_folder_preview/sample.png").isFile());

    list.performItemClick(row(list, 0), 0, 0); // a leaf: tags a or b, sorted by id
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Model A", text(list, 0, R.id.model_name));
    assertEquals("作者: Stand-in", text(list, 0, R.id.author));
    // The row combines a size formatted as 2.0K with the link provider's name.
    assertEquals("总容量:2.0K 链接提供: site", text(list, 0, R.id.attrInfo));
    assertEquals("Model B", text(list, 1, R.id.model_name));
    waitForImage(list, 0, R.id.model_preview); // preview fetched from the server
    assertTrue(new File(app, "download/models/model_a/MikuMikuARPreview.png").isFile());

    shadowOf(rc).clearNextStartedActivities(); // the rules screen that the start opened
    // The first entry offers no download: it shows a toast and starts no screen. The second opens
    // WebViewActivity with the resource's id, 2, and type 1.
    list.performItemClick(row(list, 0), 0, 0);
    assertTrue(ShadowToast.showedToast("暂不提供下载"));
    assertEquals(null, shadowOf(rc).getNextStartedActivity());
    list.performItemClick(row(list, 1), 1, 0);
    Intent guide = shadowOf(rc).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), guide.getComponent().getClassName());
    assertEquals("2", ((ResourceInfo) guide.getSerializableExtra("resourceInfo")).getId());
    assertEquals(1, guide.getIntExtra("type", 0));

    // Each back press climbs one level: from the leaf to Sample, then to Models. The press after
    // that finishes the screen.
    for (String up : new String[] {"Sample", "Models"}) {
      back(rc);
      assertEquals(up, text(list, 0, R.id.folder_name));
      assertFalse(rc.isFinishing());
    }
    back(rc);
    assertTrue(rc.isFinishing());

    File saved = new File(app, "config/model.json");
    // Deleting the list first shows that save recreates it at the same path.
    assertTrue(saved.delete());
    AllResources.getModelCenter().save(); // writes the list back where the start loads it from
    assertTrue(saved.isFile());
  }

  /** The side menu's options screen saves its choices when it stops. */
  @Test
  public void optionsAreSavedOnStop() {
    AppHost.mountStorage();
    AppHost.startMain();
    ResourceCenterActivity rc = Robolectric.buildActivity(ResourceCenterActivity.class).setup().get();
    rc.findViewById(R.id.txtOption).performClick();
    ActivityController<OptionActivity> options =
        Robolectric.buildActivity(OptionActivity.class, shadowOf(rc).getNextStartedActivity()).setup();
    OptionActivity screen = options.get();
    // With nothing saved, both groups start on their first choice.
    assertTrue(((RadioButton) screen.findViewById(R.id.rdbResourceUpdateAlways)).isChecked());
    assertTrue(((RadioButton) screen.findViewById(R.id.rdbMoifyPageOn)).isChecked());
    screen.findViewById(R.id.rdbResourceUpdateWifi).performClick();
    screen.findViewById(R.id.rdbModifyPageOff).performClick();
    // The choices are written to preferences when the screen stops, not when a button is clicked.
    options.pause().stop();
    assertTrue(prefs().getBoolean("updateOnlyWithWifi", false));
    assertFalse(prefs().getBoolean("modifyPage", true));
  }

  private static SharedPreferences prefs() {
    // The same preference file that the app reads for resource centre options.
    return AppHost.context().getSharedPreferences("optionResourceCenter", Context.MODE_PRIVATE);
  }

  private static void back(ResourceCenterActivity rc) {
    // Sends both the down and the up event, so the screen sees a complete press whichever one it
    // handles.
    rc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    rc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  private static void wifi(boolean connected) {
    ConnectivityManager cm =
        (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Both the detailed and the simple state follow connected. The type is always TYPE_WIFI, and
    // the connection is marked as available.
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true,
        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
  }

  private static void put(File dir, String path, String content) throws IOException {
    File file = new File(dir, path);
    // Creates the parent folders, so nested paths such as config/model_ver.json can be written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File dir, String path) {
    try {
      return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A missing or unreadable file reads as null instead of failing the test.
      return null;
    }
  }

  /** The row at a position, once the main looper has laid the list out. */
  private static View row(ListView list, int position) {
    AppHost.idle();
    // getChildAt counts only the visible rows. For example, position 1 with first visible position
    // 0 is child 1.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  private static String text(ListView list, int position, int id) {
    return ((TextView) row(list, position).findViewById(id)).getText().toString();
  }

  /** Waits until the row shows the site's 160 px wide image instead of a 48 px placeholder. */
  private static void waitForImage(ListView list, int position, int id) {
    // The first row read in each poll also idles the main looper, so pending image loads get
    // posted.
    AppHost.waitFor(() -> {
      ImageView img = (ImageView) row(list, position).findViewById(id);
      return img.getDrawable() instanceof BitmapDrawable
          && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 160;
    });
  }
}
