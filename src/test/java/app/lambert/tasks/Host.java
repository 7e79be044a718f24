/*
 * Test helpers that reach into the app without going through the page. reset puts CloudUpdater's
 * singleton and AudioPlaybackService's statics back to their starting values. web and bridge
 * locate the WebView and the object registered as NativeAudio. load sends a GET built by request
 * through the activity's own WebViewClient, so a test reads exactly what the page would receive.
 */
package app.lambert.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * What the tests share: a fresh process (Robolectric keeps statics between tests), the activity's
 * WebView, and page requests to the app's own origin.
 */
final class Host {
  static void reset() throws Exception {
    // Clearing the private instance field makes the next CloudUpdater.get start without an
    // existing updater.
    Field instance = CloudUpdater.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
    // Sets the service statics to the values every test starts from: owner guest, epoch 0 and an
    // empty JSON snapshot.
    AudioPlaybackService.active = null; AudioPlaybackService.selectedOwner = "guest"; AudioPlaybackService.selectedEpoch = 0; AudioPlaybackService.snapshot = "{}";
  }
  /**
   * setContentView makes the WebView the only child of the content frame, so it is child 0.
   */
  static WebView web(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
  static AudioBridge bridge(Activity activity) { return (AudioBridge) shadowOf(web(activity)).getJavascriptInterface("NativeAudio"); }
  static WebResourceResponse load(Activity activity, String path) {
    WebView web = web(activity);
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(path));
  }
  static String body(WebResourceResponse response) throws IOException { return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8); }
  static WebResourceRequest request(String path) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(MainActivity.ORIGIN + path); }
      // Every request counts as a main-frame GET with no headers, so probation rollback applies to
      // it when passed to onReceivedHttpError.
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
