/*
 * Robolectric tests that follow a download from the guide page to the files, notifications and
 * broadcasts it produces. For the DownloadManager path, start() calls the WebView's download
 * listener, monitor() starts DownloadMonitorService with the intent the guide sent, and complete()
 * copies the requested address into the request's destination and broadcasts completion, so these
 * three must run in that order. The bowlroll path instead calls the page's JavaScript interface by
 * reflection, and the wrapper fetches from the local WebStub server. Each test builds its archives
 * in memory, serves them under tmp/site, and then checks the notifications, status broadcasts and
 * list rows that come out.
 */
package com.bradetia.mikumikuar.resourcecenter;

import static com.bradetia.mikumikuar.resourcecenter.GuideTest.openGuide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.mikumikuar.AppHost;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.model.ResourceItem;
import com.bradetia.mikumikuar.model.WholeResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.activity.DownloadActivity;
import com.bradetia.mikumikuar.resourcecenter.activity.WebViewActivity;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.PasswordMasker;
import com.bradetia.mikumikuar.resourcecenter.service.DownloadMonitorService;
import com.bradetia.mikumikuar.resourcecenter.wrappers.BowlrollWrapper;
import com.bradetia.mikumikuar.resourcecenter.wrappers.Wrappers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webstub.WebStub;

/**
 * Downloads from the guide through DownloadManager (whose part the test plays) and
 * through the bowlroll wrapper (against the stand-in site), their processing and the download list.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  /**
   * Holds the served site under "site" plus scratch folders for built zips; JUnit deletes it after
   * each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private WebStub stub;
  /**
   * base is the local server's root address; app is the app folder under the storage root, ending
   * in "/" so paths are built by plain concatenation.
   */
  private String base, app;
  /**
   * The shadow of this DownloadManager records each enqueued request, which complete() and the
   * tests read back by id.
   */
  private final DownloadManager dm =
      (DownloadManager) AppHost.context().getSystemService(Context.DOWNLOAD_SERVICE);

  @Before
  public void setUp() throws Exception {
    AppHost.mountStorage();
    AppHost.launch();
    // Read after mountStorage() because it is derived from the storage root path.
    app = Options.getStorageRootPath() + "/MikuMikuAR/";
    stub = new WebStub(tmp.newFolder("site"));
    // Port 0 lets the server take any free port, so base can only be read after start().
    stub.start(0);
    base = stub.baseUrl();
    // Static field: pointing it at the local server makes the wrapper's requests hit files served
    // under file/77/.
    BowlrollWrapper.siteUrl = base;
    // The task map is static and outlives a test; clearing it stops earlier tasks from shifting
    // names such as "Luka" to "Luka-1".
    Wrappers.getCurrentTasks().clear();
    // Robolectric numbers downloads from 0, which the monitor service reads as "no download"
    dm.enqueue(new DownloadManager.Request(Uri.parse(base)));
  }

  @After
  public void tearDown() {
    stub.stop();
  }

  /**
   * Writes data at path under the served folder, creating parent folders; a later call for the
   * same path replaces the content, which lets a test change the site mid-run.
   */
  private void serve(String path, byte[] data) throws Exception {
    File file = new File(tmp.getRoot(), "site/" + path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
  }

  /**
   * Builds a one-entry zip whose entry content is the entry name's own bytes, so a test can check
   * an unpacked "a.pmx" by reading "a.pmx" back; with a password the entry is AES-256 encrypted.
   */
  private byte[] zip(String password, String name) throws Exception {
    // A fresh folder each call, so every zip starts empty rather than adding to an earlier z.zip.
    File file = new File(tmp.newFolder(), "z.zip");
    ZipParameters p = new ZipParameters();
    p.setFileNameInZip(name);
    // zip4j needs this flag when the entry comes from a stream rather than from a file on disk.
    p.setSourceExternalStream(true);
    if (password != null) {
      p.setEncryptFiles(true);
      p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
      p.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
      p.setPassword(password);
    }
    new ZipFile(file).addStream(new ByteArrayInputStream(name.getBytes()), p);
    return Files.readAllBytes(file.toPath());
  }

  /** A RAR 4 archive holding one stored (uncompressed) file: marker, main, file and end blocks. */
  private static byte[] rar(String name, byte[] data) {
    // Room for every part: 7 marker bytes, a 13-byte main block, a 32-byte file block plus the
    // name, the data and a 7-byte end block come to 59 + name + data, within the 64 + name + data
    // allocated.
    ByteBuffer out = ByteBuffer.allocate(64 + name.length() + data.length).order(ByteOrder.LITTLE_ENDIAN);
    out.put(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
    block(out, 0x73, 0, new byte[6]);
    ByteBuffer file = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
    // The two size fields both hold data.length because the file is stored unchanged; then the
    // data's CRC32 and the name length ahead of the name itself, 25 bytes plus the name in all.
    file.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc(data)).putInt(0)
        .put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(0x20).put(name.getBytes());
    block(out, 0x74, 0x8000, file.array());
    // The stored bytes follow the file header directly, so corrupting one of them breaks only the
    // data CRC.
    out.put(data);
    block(out, 0x7b, 0x4000, new byte[0]);
    // Trims the buffer to the bytes actually written.
    return Arrays.copyOf(out.array(), out.position());
  }

  /**
   * Writes the low 16 bits of the head's CRC32 followed by the head; the size field counts those
   * two CRC bytes too, so the main block with 6 extra bytes gets size 7 + 6 = 13, its full length.
   */
  private static void block(ByteBuffer out, int type, int flags, byte[] rest) {
    ByteBuffer head = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
    head.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
    out.putShort((short) crc(head.array())).put(head.array());
  }

  /**
   * Returns the unsigned 32-bit CRC as a long; callers narrow it with (int) or (short) casts.
   */
  private static long crc(byte[] bytes) {
    CRC32 crc = new CRC32();
    crc.update(bytes);
    return crc.getValue();
  }

  /**
   * The listener the guide set on its WebView; start() calls it as the WebView would on a download
   * link.
   */
  private static DownloadListener listener(WebViewActivity guide) {
    return shadowOf((WebView) guide.findViewById(R.id.wv)).getDownloadListener();
  }

  /** Types text into the dialog the app shows and presses OK (or Cancel when text is null). */
  private static AlertDialog answer(String text) {
    // Waits until a dialog is actually showing, not just created, before typing into it.
    AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (text != null) {
      ((EditText) shadowOf(dialog).getView()).setText(text);
    }
    // A null text means Cancel, which answer(null) uses to dismiss the password prompt.
    dialog.getButton(text == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle();
    return dialog;
  }

  /** Starts the monitor service with the intent the guide sent; returns the download id. */
  private long monitor() {
    // A one-element array lets the lambda hand the intent out; getNextStartedService removes it
    // from the queue, so each call takes the next start.
    Intent[] sent = new Intent[1];
    AppHost.waitFor(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
    // Robolectric does not run a service on startService, so the test creates it and delivers the
    // recorded intent itself.
    Robolectric.buildService(DownloadMonitorService.class, sent[0]).create().startCommand(0, 1);
    // Gives 0 if the intent carries no "id".
    return sent[0].getLongExtra("id", 0);
  }

  /** Plays DownloadManager: fetches the enqueued address into the destination, then reports it done. */
  private void complete(long id) throws Exception {
    DownloadManager.Request request = shadowOf(dm).getRequest(id);
    try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
      // Copies the served bytes to the destination the app chose, replacing any file left by an
      // earlier download to the same path.
      Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    AppHost.context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // Waits for the notification numbered by the download id to report either outcome, so a
    // processing error also ends the wait and callers check which one came.
    AppHost.waitFor(() -> note((int) id).matches(".*处理(完成|出错).*"));
  }

  /** Starts a download in the guide as the WebView would, with the Content-Type the site answers. */
  private static void start(WebViewActivity guide, String url, long length) throws Exception {
    // Asks the site for its Content-Type so the listener gets the type the server really sends.
    HttpURLConnection site = (HttpURLConnection) new URL(url).openConnection();
    String type = site.getContentType();
    site.disconnect();
    // User agent is empty and content disposition is null; length 0 is passed by download().
    listener(guide).onDownloadStart(url, "", null, type, length);
  }

  /** Downloads url in the guide's current step, under its own name, through to processing. */
  private long download(WebViewActivity guide, String url) throws Exception {
    start(guide, url, 0);
    long id = monitor();
    // The destination must keep the address's last segment, so ".../m.rar" is saved as "m.rar".
    assertEquals(url.substring(url.lastIndexOf('/') + 1),
        new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath()).getName());
    complete(id);
    return id;
  }

  private static String note(int id) {
    Notification n = shadowOf((NotificationManager) AppHost.context()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    // Returns "" when no notification exists, so matches() and startsWith() in waits simply fail
    // instead of throwing.
    return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/"
        + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  /** The status broadcasts sent so far for a task name. */
  private static List<Integer> statuses(String name, String action, String extra) {
    // Keeps send order and gives -1 when the extra is absent; the name must match exactly, so
    // "Rin-3" and "Rin" are counted apart.
    List<Integer> list = new ArrayList<>();
    for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (action.equals(i.getAction()) && name.equals(i.getStringExtra("name"))) {
        list.add(i.getIntExtra(extra, -1));
      }
    }
    return list;
  }

  private static boolean listed(List<ResourceItem> items, String path) {
    return items.stream().anyMatch(item -> path.equals(item.getPath()));
  }

  private String extract(String pw) {
    // The password is masked as the catalogue stores it, or left as '' when null; the second
    // parameter is the charset.
    return "afterDownloadActions:[{actionType:'EXTRACT_FILE',params:['"
        + (pw == null ? "" : PasswordMasker.maskPassword(pw)) + "','UTF-8']}]";
  }

  @Test
  public void guideDownloadAsksThePasswordThenUnpacksIntoTheModels() throws Exception {
    byte[] zip = zip("pw", "a.pmx");
    serve("m.zip", zip);
    WebViewActivity guide = openGuide("{title:'Miku',localFolderName:'miku',userMaunals:[{url:'"
        + base + "/p.html',expectedLength:" + zip.length + "," + extract("pw") + "}]}", 1);
    // The served length equals the step's expectedLength, so the password prompt is the only
    // dialog expected.
    start(guide, base + "/m.zip", zip.length);
    answer("wrong");
    // A wrong password must be rejected before any download starts, and the prompt is shown again
    // for the second answer.
    AppHost.waitFor(() -> ShadowToast.showedToast("密码错误"));
    answer("pw");
    long id = monitor();
    assertTrue(ShadowToast.showedToast("开始下载\"Miku\""));
    assertEquals(app + "cache/download/m.zip",
        shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
    complete(id);

    File model = new File(app + "download/models/miku/a.pmx");
    assertEquals("a.pmx", new String(Files.readAllBytes(model.toPath())));
    assertTrue(new File(model.getParent(), "mikumikuar_resource_info.json").isFile());
    assertTrue(listed(WholeResourceInfo.getCurrent().getAllModels(), model.getPath()));
    assertTrue(new String(Files.readAllBytes(new File(app + "config/resources.json").toPath()),
        StandardCharsets.UTF_8).contains(model.getPath()));
    // Compare [1] for a failed download and [2, 3] for a broken archive in the tests below.
    assertEquals(Arrays.asList(2, 4), statuses("Miku", WebViewActivity.ACTION_STATUS_CHANGE, "status"));
    assertEquals("Miku 处理完成/现在您可以使用这个资源了", note((int) id));
  }

  @Test
  public void noResourceAndSizeChecksAskFirstThenAFailedJobIsReported() throws Exception {
    // Nine served bytes, against the steps' expected lengths -1 and 5.
    serve("m.zip", new byte[9]);
    String step = "{url:'" + base + "/p.html',expectedLength:";
    WebViewActivity guide = openGuide("{title:'Miku',localFolderName:'miku',userMaunals:["
        + step + "-1}," + step + "5}]}", 1);
    start(guide, base + "/m.zip", 9);
    AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
    // The first step's expectedLength is -1, which leads to the no-resource question.
    assertTrue(shadowOf(asked).getMessage().toString().contains("当前页面没有资源"));
    asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Cancel must leave the download unstarted, so no service intent is queued.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

    guide.findViewById(R.id.btnNextPage).performClick();
    start(guide, base + "/m.zip", 9);
    // Waits for a second dialog, distinct from the one already answered.
    AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .contains("似乎不是这个资源"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    long id = monitor();
    // Marked failed without copying any file, so processing has nothing to read.
    shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
    AppHost.context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    AppHost.idle();
    assertEquals(Arrays.asList(1), statuses("Miku", WebViewActivity.ACTION_STATUS_CHANGE, "status"));
  }

  @Test
  public void processingRenamesUnrarsMovesDelaysAndReportsBrokenArchives() throws Exception {
    serve("a.zip", zip(null, "a.vmd"));
    serve("m.rar", rar("m.vmd", "rar".getBytes()));
    serve("song.mp3", new byte[] {1, 2});
    serve("bad.zip", "not a zip".getBytes());
    byte[] badRar = rar("n.vmd", "rar".getBytes());
    badRar[badRar.length - 8] ^= 1; // the stored file's last byte, before the end block
    serve("bad.rar", badRar);
    // The first step renames a missing file before a.vmd, showing that a missing source does not
    // stop the next rename; the last step is used for both broken archives.
    WebViewActivity guide = openGuide("{title:'Rin',localFolderName:'rin',userMaunals:["
        + "{url:'p',afterDownloadActions:[{actionType:'EXTRACT_FILE'},{actionType:'RENAME_FILE',"
        + "params:['none.vmd','x.vmd']},{actionType:'RENAME_FILE',params:['a.vmd','b.vmd']}]},"
        + "{url:'p'," + extract(null) + "},"
        + "{url:'p',afterDownloadActions:[{actionType:'MOVE_FILE',params:['song.mp3']},"
        + "{actionType:'DELAY_MUSIC',params:['1.5','song.mp3']}]}, {url:'p'," + extract(null) + "}]}", 1);
    // Files land under download/models because the guide was opened with type 1; the wrapper tests
    // pass 2 and find files under download/motions.
    String dir = app + "download/models/rin/";
    download(guide, base + "/a.zip");
    assertTrue(new File(dir + "b.vmd").isFile() && !new File(dir + "a.vmd").exists());
    guide.findViewById(R.id.btnNextPage).performClick();
    download(guide, base + "/m.rar");
    assertEquals("rar", new String(Files.readAllBytes(new File(dir + "m.vmd").toPath())));
    guide.findViewById(R.id.btnNextPage).performClick();
    download(guide, base + "/song.mp3");
    assertTrue(listed(WholeResourceInfo.getCurrent().getAllMusic(), dir + "song.mp3"));
    // The delay is kept beside the music as a .delay file holding the parameter text unchanged.
    assertEquals("1.5", new String(Files.readAllBytes(new File(dir + "song.mp3.delay").toPath())));
    guide.findViewById(R.id.btnNextPage).performClick();
    long id = download(guide, base + "/bad.zip");
    assertTrue(note((int) id).startsWith("Rin 处理出错/"));
    // bad.zip is the fourth download of this resource, so its task carries the suffix -3.
    assertEquals(Arrays.asList(2, 3), statuses("Rin-3", WebViewActivity.ACTION_STATUS_CHANGE, "status"));
    // Downloaded in the same step as bad.zip; the damaged RAR data must also end in a processing
    // error.
    id = download(guide, base + "/bad.rar");
    assertTrue(note((int) id).startsWith("Rin 处理出错/"));
  }

  /** Calls the page script's window.bowlroll.download(path, params, maskedPwd, typedPwd). */
  private static void bowlroll(WebViewActivity guide, String path, String typed) throws Exception {
    Object js = shadowOf((WebView) guide.findViewById(R.id.wv)).getJavascriptInterface("bowlroll");
    Method download = js.getClass().getMethod("download", String.class, String[].class, String.class, String.class);
    download.setAccessible(true);
    download.invoke(js, path, new String[] {"77"}, PasswordMasker.maskPassword("key"), typed);
  }

  @Test
  public void wrapperDownloadPostsTokenAndKeyThenUnpacks() throws Exception {
    serve("file/77/w.zip", zip(null, "w.vmd"));
    serve("file/77/download_key.txt", "key".getBytes());
    WebViewActivity guide = openGuide("{title:'Luka',localFolderName:'luka',userMaunals:[{url:'p'},"
        + "{url:\"$bowlroll@@@'77'$$$" + PasswordMasker.maskPassword("key") + "\"," + extract(null) + "}]}", 2);
    String cache = app + "cache/pc_simulation/luka_1";
    bowlroll(guide, cache, "key"); // a web page of another step may not download
    guide.findViewById(R.id.btnNextPage).performClick();
    // A path outside cache/pc_simulation, which must not start a task either.
    bowlroll(guide, app + "luka_1", "key");
    bowlroll(guide, cache, "wrong");
    assertTrue(ShadowToast.showedToast("密码错误，无法下载"));
    bowlroll(guide, cache, null);
    // With no typed password the app asks for one; Cancel leaves the task map empty.
    assertEquals("这个下载需要密码，请输入", shadowOf(answer(null)).getTitle());
    assertTrue(Wrappers.getCurrentTasks().isEmpty());

    bowlroll(guide, cache, "key");
    // The wrapper's notification uses id -2.
    AppHost.waitFor(() -> note(-2).startsWith("Luka处理"));
    assertEquals("Luka处理完成/Luka处理完成", note(-2));
    assertTrue(ShadowToast.showedToast("开始模仿电脑下载Luka"));
    assertTrue(new File(cache + ".zip").isFile());
    assertTrue(new File(app + "download/motions/luka/w.vmd").isFile());
    assertTrue(statuses("Luka", WebViewActivity.ACTION_PROGRESS_CHANGE, "progress").contains(100));
    assertEquals(Arrays.asList(2, 4), statuses("Luka", WebViewActivity.ACTION_STATUS_CHANGE, "status"));
    // Only the one successful call stays registered as a task.
    assertEquals(Collections.singleton("Luka"), Wrappers.getCurrentTasks().keySet());
  }

  @Test
  public void wrapperReportsAMissingFileOrARefusedKeyAsFailed() throws Exception {
    WebViewActivity guide = openGuide("{title:'Luka',localFolderName:'luka',userMaunals:["
        + "{url:\"$bowlroll@@@'77'$$$" + PasswordMasker.maskPassword("key") + "\"}]}", 2);
    String cache = app + "cache/pc_simulation/luka_0";
    bowlroll(guide, cache, "key"); // the site has no such file, so its page has no download form
    // The wrapper works off the main thread, so the test waits for its status broadcast.
    AppHost.waitFor(() -> !statuses("Luka", WebViewActivity.ACTION_STATUS_CHANGE, "status").isEmpty());
    serve("file/77/w.zip", zip(null, "w.vmd"));
    serve("file/77/download_key.txt", "other".getBytes());
    // The second task for the same title is named Luka-1.
    bowlroll(guide, cache, "key"); // the site refuses the key
    AppHost.waitFor(() -> !statuses("Luka-1", WebViewActivity.ACTION_STATUS_CHANGE, "status").isEmpty());
    assertEquals(Arrays.asList(1), statuses("Luka", WebViewActivity.ACTION_STATUS_CHANGE, "status"));
    assertEquals(Arrays.asList(1), statuses("Luka-1", WebViewActivity.ACTION_STATUS_CHANGE, "status"));
    assertTrue(ShadowToast.showedToast("Luka下载失败。"));
    // A failed wrapper download must leave no zip in the cache.
    assertFalse(new File(cache + ".zip").exists());
  }

  /**
   * Throws an AssertionError naming the row when no row shows that name.
   */
  private static View row(DownloadActivity list, String name) {
    ViewGroup rows = (ViewGroup) list.findViewById(R.id.lstDownload);
    for (int i = 0; i < rows.getChildCount(); i++) {
      View row = rows.getChildAt(i);
      if (name.equals(((TextView) row.findViewById(R.id.txtDownloadName)).getText().toString())) {
        return row;
      }
    }
    throw new AssertionError("no row " + name);
  }

  /**
   * The row's status text and progress value, e.g. "status 100".
   */
  private static String state(View row) {
    return ((TextView) row.findViewById(R.id.txtStatus)).getText() + " "
        + ((ProgressBar) row.findViewById(R.id.prgDownload)).getProgress();
  }

  @Test
  public void downloadListFollowsBroadcastsAndCancels() throws Exception {
    serve("a.zip", zip(null, "a.pmx"));
    serve("file/77/w.zip", zip(null, "w.pmx"));
    serve("file/77/download_key.txt", "key".getBytes());
    // The single step's bowlroll address has no parameters; the call below supplies path, id and
    // key itself.
    WebViewActivity guide = openGuide("{title:'Miku',localFolderName:'miku',userMaunals:[{url:'$bowlroll'}]}", 1);
    start(guide, base + "/a.zip", 0);
    long first = monitor();
    // The same address twice gives two tasks, Miku and Miku-1.
    start(guide, base + "/a.zip", 0);
    long second = monitor();
    // The third task, Miku-2, goes through the wrapper.
    bowlroll(guide, app + "cache/pc_simulation/miku_0", "key");
    AppHost.waitFor(() -> note(-2).startsWith("Miku处理"));

    // The list is opened after the tasks start, so its rows come from the tasks already
    // registered.
    DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    AppHost.idle();
    assertEquals("正在下载 0", state(row(list, "Miku")));
    assertEquals("处理完成 100", state(row(list, "Miku-2")));
    // The open list must update from the completion broadcast alone.
    complete(first);
    assertEquals("处理完成 100", state(row(list, "Miku")));

    row(list, "Miku-1").findViewById(R.id.btnCancelDownload).performClick();
    AppHost.idle();
    assertEquals("已取消 0", state(row(list, "Miku-1")));
    // Cancelling a DownloadManager task removes its request.
    assertNull(shadowOf(dm).getRequest(second));
    row(list, "Miku-2").findViewById(R.id.btnCancelDownload).performClick();
    AppHost.idle();
    assertTrue(state(row(list, "Miku-2")).startsWith("已取消"));
    // An already processed wrapper task is cancelled by raising its stop flag.
    assertTrue(Wrappers.getCurrentStopFlags().get("Miku-2").get());
  }
}
