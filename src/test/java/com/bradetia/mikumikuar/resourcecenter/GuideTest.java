/*
 * Robolectric tests of WebViewActivity's step-by-step guide, opened from catalogue JSON that Gson
 * turns into a ResourceInfo. The first test walks four steps and checks how each kind of step
 * address becomes a page: a plain address is loaded, #bowlroll and $bowlroll addresses become
 * generated HTML calling window.bowlroll.download, and an @ address becomes a link page with
 * JavaScript off. The second test checks that, with the modify option on, a page fetched from a
 * local WebStub server is rewritten and loaded with its own base address. openGuide is also used
 * by DownloadTest.
 */
package com.bradetia.mikumikuar.resourcecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bradetia.mikumikuar.AppHost;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.resourcecenter.activity.WebViewActivity;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.options.ResourceCenterOptions;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import webstub.WebStub;

/** The step-by-step download guide of WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
  /**
   * Holds the served site for the page-rewriting test; removed after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Starts the guide as ResourceCenterActivity does, for a resource given as catalogue JSON. */
  static WebViewActivity openGuide(String json, int type) {
    Intent intent = new Intent(AppHost.context(), WebViewActivity.class)
        .putExtra("resourceInfo", new Gson().fromJson(json, ResourceInfo.class)).putExtra("type", type);
    return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  @Test
  public void stepsShowTipCountAndTheirKindOfPage() {
    AppHost.mountStorage();
    String cache = Options.getStorageRootPath() + "/MikuMikuAR/cache/pc_simulation/miku_";
    String page = "http://127.0.0.1:9/page.html";
    WebViewActivity guide = openGuide("{title:'Miku',localFolderName:'miku',userMaunals:["
        + "{url:'" + page + "',tip:'${t}!'}, {url:\"#bowlroll@@@'7'\"},"
        + "{url:\"$bowlroll@@@'7'$$$abc\"}, {url:'@http://127.0.0.1:9/m.zip',disableJs:true}]}", 1);
    WebView web = (WebView) guide.findViewById(R.id.wv);
    ShadowWebView shadow = shadowOf(web);

    // ${t} in the tip is replaced by the app's own sentence while the trailing "!" is kept.
    assertEquals("这个页面由应用自动生成。请按页面提示操作!", text(guide, R.id.txtTip));
    assertEquals("第1步，共4步", text(guide, R.id.txtStep));
    assertEquals(page, shadow.getLastLoadedUrl());
    // The first step has no previous step.
    assertFalse(guide.findViewById(R.id.btnPrevPage).isEnabled());
    // a link opens inside the WebView; "redo this step" loads the step's page again
    assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/x"));
    assertEquals("http://127.0.0.1:9/x", shadow.getLastLoadedUrl());
    click(guide, R.id.btnRefresh);
    assertEquals(page, shadow.getLastLoadedUrl());

    click(guide, R.id.btnNextPage);
    assertEquals("第2步，共4步", text(guide, R.id.txtStep));
    assertTrue(shadow.getLastLoadData().data.contains(
        "window.bowlroll.download('" + cache + "1',new Array('7'),null)"));
    click(guide, R.id.btnNextPage);
    assertTrue(shadow.getLastLoadData().data.contains(
        "window.bowlroll.download('" + cache + "2',new Array('7'),'abc')"));
    assertTrue(web.getSettings().getJavaScriptEnabled());
    click(guide, R.id.btnNextPage);
    assertTrue(shadow.getLastLoadData().data.contains(
        "<a href=\"http://127.0.0.1:9/m.zip\">"));
    // disableJs turns JavaScript off for that step, and the @ address becomes a plain link.
    assertFalse(web.getSettings().getJavaScriptEnabled());
    // The last step has no next step.
    assertFalse(guide.findViewById(R.id.btnNextPage).isEnabled());
    click(guide, R.id.btnPrevPage);
    assertEquals("第3步，共4步", text(guide, R.id.txtStep));
  }

  @Test
  public void bowlrollPageIsFetchedAndRewrittenWhenTheOptionIsOn() throws Exception {
    AppHost.mountStorage();
    File data = new File(tmp.getRoot(), "file/42/m.zip");
    data.getParentFile().mkdirs();
    Files.write(data.toPath(), new byte[] {1, 2, 3});
    WebStub stub = new WebStub(tmp.getRoot());
    stub.start(0);
    try {
      String url = stub.baseUrl() + "/file/42";
      ResourceCenterOptions.setModifyPage(false);
      // modityParams supply the call's id array and password argument, '42' and null.
      WebViewActivity guide = openGuide("{title:'Miku',localFolderName:'miku',userMaunals:[{url:'"
          + url + "',modify:'bowlroll',modityParams:[\"'42'\",'null']}]}", 1);
      ShadowWebView shadow = shadowOf((WebView) guide.findViewById(R.id.wv));
      // With the option off the page address is loaded as it is.
      assertEquals(url, shadow.getLastLoadedUrl());

      ResourceCenterOptions.setModifyPage(true);
      click(guide, R.id.btnRefresh);
      // The page is fetched off the main thread, so the test waits for loadDataWithBaseURL.
      AppHost.waitFor(() -> shadow.getLastLoadDataWithBaseURL() != null);
      String html = shadow.getLastLoadDataWithBaseURL().data;
      // The page's own address is the base, so its relative links still resolve.
      assertEquals(url, shadow.getLastLoadDataWithBaseURL().baseUrl);
      assertTrue(html.contains("window.bowlroll.download('" + Options.getStorageRootPath()
          + "/MikuMikuAR/cache/pc_simulation/miku_0',new Array('42'),null)"));
      assertTrue(html.contains("onClick=\"download()\""));
      assertTrue(html.contains("onsubmit=\"return false;\""));
      assertTrue(html.contains("<base href=\"http://bowlroll.net/\">"));
    } finally {
      stub.stop();
    }
  }
}
