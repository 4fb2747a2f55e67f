/*
 * Opens every activity that the manifest declares, except MainActivity, after one app launch, and
 * checks that each puts at least one view under android.R.id.content. Each screen gets a
 * ResourceInfo extra parsed by Gson and a type extra of 1, so screens that read these extras find
 * values there.
 */
package com.bradetia.mikumikuar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.resourcecenter.activity.WebViewActivity;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /** Each screen's onCreate looks up and binds its views: a missing or mistyped view fails it. */
  @Test
  public void everyScreenOfTheManifestOpensWithItsLayout() throws Exception {
    AppHost.mountStorage();
    AppHost.launch();
    // Gson maps these keys to ResourceInfo's fields by name, so each key must match its field
    // exactly as spelled.
    ResourceInfo guide = new Gson().fromJson(
        "{id:'1',title:'t',localFolderName:'f',userMaunals:[{url:'@http://127.0.0.1/a.zip',tip:'${t}'}]}",
        ResourceInfo.class);
    ActivityInfo[] screens = AppHost.context().getPackageManager()
        .getPackageInfo(AppHost.context().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
    // The floor of 11 makes the test fail if the package query returns fewer screens than the app
    // declares.
    assertTrue(screens.length >= 11);
    for (ActivityInfo screen : screens) {
      // AppHost.launch above has already opened MainActivity, so it is skipped here.
      if (screen.name.equals(MainActivity.class.getName())) {
        continue;
      }
      Intent intent = new Intent().setClassName(AppHost.context(), screen.name)
          .putExtra("resourceInfo", guide).putExtra("type", 1);
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.name);
      // setup runs create, start, resume and visible, so each onCreate binds its views before the
      // child count is checked.
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
      assertTrue(screen.name, content.getChildCount() > 0);
    }
  }
}
