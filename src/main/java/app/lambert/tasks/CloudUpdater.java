/*
 * Process-wide singleton that connects BundleStore to an Android WebView. Construction reads the
 * packaged release number and the app version code, then resets the store if the version code
 * changed. Check runs on one background thread: it fetches a manifest, validates it, downloads the
 * named zip and installs it, updating a volatile status message as it goes. Control answers two
 * virtual paths with that status as JSON, and asset serves files from the active bundle or returns
 * a 404.
 */
package app.lambert.tasks;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CloudUpdater {
  /**
   * The origin can be overridden with a JVM system property.
   */
  private static final String ORIGIN = System.getProperty("lambert.updates.origin", "https://pages.example");
  private static CloudUpdater instance;
  private final BundleStore store;
  /**
   * Updates at or below bundledRelease are ignored. Checking is read by control without a lock,
   * which is why it is volatile.
   */
  private final int shell; private long bundledRelease; private volatile boolean checking;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile String status = "正在检查页面更新";
  /**
   * Keeping the application context means the singleton never holds an activity.
   */
  public static synchronized CloudUpdater get(Context context) throws Exception {
    if (instance == null) instance = new CloudUpdater(context.getApplicationContext());
    return instance;
  }
  private CloudUpdater(Context context) throws Exception {
    // A missing "release" key makes the packaged release 0.
    try (InputStream in = context.getAssets().open("mobile/release.json")) { bundledRelease = new JSONObject(new String(readAsset(in), StandardCharsets.UTF_8)).optLong("release", 0L); }
    shell = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    store = new BundleStore(new File(context.getFilesDir(), "web-updates"));
    // This must run before pending is read, because a version change clears the ready state.
    store.shell(shell);
    status = store.pending() ? "页面更新已就绪，下次打开自动生效" : "当前页面可离线使用";
  }
  private static byte[] readAsset(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[1024]; int count;
    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
    return out.toByteArray();
  }
  /**
   * The rollback result returned by begin is discarded here.
   */
  public void start() throws IOException { store.begin(); }
  public boolean probation() { return store.probation(); }
  public void healthy() { try { store.healthy(); } catch (IOException ignored) {} }
  public void rollback() { try { store.rollback(); status = "新页面启动失败，已回退旧版"; } catch (IOException ignored) {} }
  private static byte[] download(String path, int limit) throws Exception {
    // Only the manifest or a zip named by a 64-character digest can be fetched.
    if (!path.matches("/mobile/updates/(?:latest\\.json|[a-f0-9]{64}\\.zip)")) throw new IOException("invalid_update_url");
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
    // Redirects are not followed, so a 3xx response fails the 200 check below.
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(12000); connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("update_unavailable");
      // An unknown length (-1) passes this check, and the read loop then enforces the limit.
      if (connection.getContentLengthLong() > limit) throw new IOException("update_too_large");
      try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192]; int total = 0, count;
        while ((count = in.read(buffer)) != -1) { total += count; if (total > limit) throw new IOException("update_too_large"); out.write(buffer, 0, count); }
        return out.toByteArray();
      }
    } finally { connection.disconnect(); }
  }
  /**
   * Returns at once when a check is already running; the network work runs on the single worker
   * thread.
   */
  public synchronized void check() {
    if (checking || worker.isShutdown()) return;
    checking = true; status = store.pending() ? "页面更新已就绪，下次打开自动生效" : "正在检查页面更新";
    worker.execute(() -> {
      try {
        JSONObject manifest = new JSONObject(new String(download("/mobile/updates/latest.json", 16 * 1024), StandardCharsets.UTF_8));
        // Protocol must be 1, and a minNativeVersion above this app's version code keeps the
        // current pages.
        if (manifest.getInt("protocol") != 1 || manifest.getInt("minNativeVersion") > shell) { status = "此更新需要升级安装包，现有页面可继续使用"; return; }
        String digest = manifest.getString("sha256"), url = manifest.getString("url"); long release = manifest.getLong("release");
        // The zip URL must be derived exactly from the digest.
        if (!digest.matches("[a-f0-9]{64}") || !url.equals("/mobile/updates/" + digest + ".zip") || release <= 0) throw new IOException("invalid_manifest");
        // For example, bundledRelease 10 and a manifest release of 10 skips the download.
        if (release <= bundledRelease || !store.wants(digest, release)) { status = store.pending() ? "页面更新已就绪，下次打开自动生效" : "当前页面已是最新"; return; }
        status = "正在后台下载页面更新";
        store.install(download(url, BundleStore.MAX_ZIP), digest, release);
        status = "页面更新已就绪，下次打开自动生效";
      } catch (Exception ignored) { status = store.pending() ? "页面更新已就绪，下次打开自动生效" : "暂未获取到更新，继续使用本地页面"; }
      finally { checking = false; }
    });
  }
  public WebResourceResponse control(String path) {
    // Any other path returns null so the caller handles it.
    if (!path.equals("mobile/__updates/status") && !path.equals("mobile/__updates/check")) return null;
    // Check only queues work, so the JSON below reports checking as true while it runs.
    if (path.endsWith("/check")) check();
    JSONObject value = new JSONObject();
    // Release here is the higher of the active and ready releases, not the packaged one.
    try { value.put("message", status); value.put("checking", checking); value.put("ready", store.pending()); value.put("release", store.highestRelease()); } catch (Exception ignored) {}
    return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(value.toString().getBytes(StandardCharsets.UTF_8)));
  }
  /**
   * Null means no bundle is active. Any IOException, including an asset that fails allowed,
   * becomes a 404.
   */
  public WebResourceResponse asset(String path) {
    try {
      File file = store.file(path); if (file == null) return null;
      return new WebResourceResponse(type(path), "UTF-8", new FileInputStream(file));
    } catch (IOException error) { return missing(); }
  }
  // Shared with MainActivity, which serves the packed assets the same way.
  static String type(String path) {
    // Script, style, HTML, SVG and JSON types are fixed; other types are guessed from the name,
    // with application/octet-stream as the fallback.
    String type = path.endsWith(".mjs") || path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".html") ? "text/html" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".json") ? "application/json" : URLConnection.guessContentTypeFromName(path);
    return type != null ? type : "application/octet-stream";
  }
  static WebResourceResponse missing() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
}
