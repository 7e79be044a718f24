/*
 * Runs the page update cycle against UpdateServer. A check downloads and installs a newer release.
 * The next launch activates it on probation. A finished load confirms it, and a main-frame error
 * rolls back to the one before. It also checks what is refused: releases that aren't newer,
 * releases needing a newer native version, zips with a wrong digest, stray entries or missing
 * files, and asset paths outside the bundle. A changed version code must discard bundles. Checks
 * finish on CloudUpdater's worker, so settle polls the status endpoint until checking turns false.
 */
package app.lambert.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class UpdatesTest {
  /**
   * The files a bundle must contain. bundle writes each as "<marker> <name>", so a page test can
   * tell which bundle served index.html.
   */
  private static final String[] REQUIRED = {"mobile/index.html", "mobile/app.js", "mobile/store.js", "shared-sync/bootstrap.mjs", "shared-sync/storage-bridge.js", "shared-sync/account-ui.mjs"};
  /**
   * The servers listen on the port of the URI in the lambert.updates.origin property, and the
   * tests rely on the updater's checks reaching them there.
   */
  private static final int PORT = URI.create(System.getProperty("lambert.updates.origin")).getPort();
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  @Before public void reset() throws Exception { Host.reset(); }
  private File bundle(String marker) throws IOException {
    File folder = temp.newFolder();
    for (String name : REQUIRED) { File file = new File(folder, name); file.getParentFile().mkdirs(); Files.writeString(file.toPath(), marker + " " + name); }
    return folder;
  }
  private static byte[] zip(String... names) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Each entry holds its own name; the store tests need only the entries to exist.
    try (ZipOutputStream out = new ZipOutputStream(bytes)) { for (String name : names) { out.putNextEntry(new ZipEntry(name)); out.write(name.getBytes(StandardCharsets.UTF_8)); out.closeEntry(); } }
    return bytes.toByteArray();
  }
  private static MainActivity launch() throws Exception { MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); settle(activity); return activity; }
  // Waits for the update check on CloudUpdater's worker and returns the status the page would read.
  private static JSONObject settle(MainActivity activity) throws Exception {
    for (int i = 0; ; i++) {
      JSONObject status = new JSONObject(Host.body(Host.load(activity, "mobile/__updates/status")));
      // Stops after 200 rounds of 50 ms (about 10 s) and returns the last status, so a stuck check
      // fails the asserts instead of hanging.
      if (!status.getBoolean("checking") || i == 200) return status;
      Thread.sleep(50);
    }
  }
  /**
   * Requesting mobile/__updates/check starts a check; its response is ignored, and the result is
   * read from status.
   */
  private static JSONObject check(MainActivity activity) throws Exception { Host.load(activity, "mobile/__updates/check"); return settle(activity); }
  private static String page(MainActivity activity) throws Exception { return Host.body(Host.load(activity, "mobile/index.html")); }

  @Test public void checkDownloadsAndInstallsTheServedBundle() throws Exception {
    MainActivity activity = launch();
    assertFalse(settle(activity).getBoolean("ready"));
    // Serves release 2 with minNativeVersion 1.
    try (UpdateServer server = new UpdateServer(bundle("two"), 2, 1, PORT)) {
      JSONObject status = check(activity);
      assertTrue(status.getBoolean("ready")); assertEquals(2, status.getLong("release"));
    }
    // The downloaded bundle isn't used until the next start, so this page is still the packed one.
    assertTrue(page(activity).contains("<h1>Lambert</h1>"));
  }
  @Test public void nextStartActivatesOnProbationAndRollsBackAFailedBundle() throws Exception {
    // Installs release 2 from one launch and closes the server before the next launch, which then
    // serves that bundle.
    try (UpdateServer server = new UpdateServer(bundle("two"), 2, 1, PORT)) { assertTrue(check(launch()).getBoolean("ready")); }
    MainActivity second = launch(); WebView web = Host.web(second);
    CloudUpdater updater = CloudUpdater.get(second);
    // The new start serves bundle two and puts it on probation.
    assertTrue(page(second).startsWith("two ")); assertTrue(updater.probation());
    // A finished page load ends probation.
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.ORIGIN + "mobile/index.html");
    assertFalse(updater.probation());
    try (UpdateServer server = new UpdateServer(bundle("three"), 3, 1, PORT)) {
      assertTrue(check(second).getBoolean("ready"));
      MainActivity third = launch(); web = Host.web(third);
      // The updater fetched for the second activity now reports probation for release three, so
      // launches share one updater.
      assertTrue(page(third).startsWith("three ")); assertTrue(updater.probation());
      // A main-frame error during probation rolls back to bundle two, and the next check doesn't
      // offer release 3 again.
      shadowOf(web).getWebViewClient().onReceivedHttpError(web, Host.request("mobile/index.html"), CloudUpdater.missing());
      assertFalse(updater.probation()); assertTrue(page(third).startsWith("two "));
      JSONObject status = check(third);
      assertFalse(status.getBoolean("ready")); assertEquals(2, status.getLong("release"));
    }
  }
  @Test public void updaterRefusesOldReleasesAndNewerNativeVersions() throws Exception {
    MainActivity activity = launch();
    // Release 1 is no newer than the packed page, and release 2 with minNativeVersion 2 needs a
    // newer app. Each refusal is told apart by its status message.
    try (UpdateServer server = new UpdateServer(bundle("packed"), 1, 1, PORT)) { assertEquals("当前页面已是最新", check(activity).getString("message")); }
    try (UpdateServer server = new UpdateServer(bundle("native"), 2, 2, PORT)) { assertEquals("此更新需要升级安装包，现有页面可继续使用", check(activity).getString("message")); }
    // Neither refusal leaves a bundle ready.
    assertFalse(settle(activity).getBoolean("ready"));
  }
  @Test public void storeRefusesBadZipsAndAssetsOutsideTheBundle() throws Exception {
    File root = temp.newFolder(); BundleStore store = new BundleStore(root);
    byte[] good = zip(REQUIRED);
    // install compares the given SHA-256 with the bytes and refuses a mismatch.
    assertEquals("invalid_digest", assertThrows(IOException.class, () -> store.install(good, BundleStore.digest(zip("x")), 2)).getMessage());
    // A directory entry, a file under tools/ and a file under mobile/updates/ are each refused as
    // invalid entries.
    for (byte[] bad : new byte[][] {zip("mobile/", "mobile/index.html"), zip("tools/x.js"), zip("mobile/updates/latest.json")})
      assertEquals("invalid_entry", assertThrows(IOException.class, () -> store.install(bad, BundleStore.digest(bad), 2)).getMessage());
    byte[] incomplete = zip("mobile/index.html", "mobile/app.js");
    // Missing REQUIRED files make the bundle incomplete, and the failed installs leave nothing
    // pending.
    assertEquals("incomplete_bundle", assertThrows(IOException.class, () -> store.install(incomplete, BundleStore.digest(incomplete), 2)).getMessage());
    assertFalse(store.pending());
    assertTrue(store.install(good, BundleStore.digest(good), 2));
    // With release 2 pending, wants declines both another digest at release 2 and the installed
    // digest at release 3.
    assertFalse(store.wants(BundleStore.digest(incomplete), 2)); assertFalse(store.wants(BundleStore.digest(good), 3));
    store.begin();
    // begin activates the pending bundle, after which active names its folder under root.
    File active = new File(root, store.active());
    // A path with .. is refused as invalid_asset. A symlink from inside the bundle to a file
    // outside it reads as missing_asset.
    assertEquals("invalid_asset", assertThrows(IOException.class, () -> store.file("mobile/../../state.properties")).getMessage());
    Files.createSymbolicLink(new File(active, "mobile/out.html").toPath(), temp.newFile("secret.html").toPath());
    assertEquals("missing_asset", assertThrows(IOException.class, () -> store.file("mobile/out.html")).getMessage());
  }
  @Test public void newVersionCodeDiscardsBundles() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try (UpdateServer server = new UpdateServer(bundle("two"), 2, 1, PORT)) { assertTrue(check(launch()).getBoolean("ready")); }
    // Raising versionCode to 2 and clearing the statics makes the next launch run under a new app
    // version.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
    Host.reset();
    MainActivity activity = launch();
    assertFalse(settle(activity).getBoolean("ready")); assertTrue(page(activity).contains("<h1>Lambert</h1>"));
    // No bundle folders remain under web-updates.
    assertEquals(0, new File(app.getFilesDir(), "web-updates").listFiles(File::isDirectory).length);
  }
}
