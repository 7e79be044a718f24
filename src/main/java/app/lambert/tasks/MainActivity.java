/*
 * Hosts the app's page in one WebView and answers every request to ORIGIN on the device. A request
 * goes first to CloudUpdater's control endpoints, then to an installed update bundle, and last to
 * the packed assets; a file found nowhere gets CloudUpdater's not-found response. The updater is
 * created, started and asked to check before the WebView exists, so the first page request already
 * sees any active bundle. Page loads drive the probation cycle. File inputs are sent to
 * FilePicker, and the pending callback waits in chosen until onActivityResult answers it.
 */
package app.lambert.tasks;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * The start: a WebView showing the page from the app's own origin, answered by CloudUpdater or the
 * packed assets, with the audio bridge registered as "NativeAudio".
 */
public final class MainActivity extends Activity {
  static final String ORIGIN = "https://appassets.androidplatform.net/";
  private static final int PICK = 1;
  private CloudUpdater updater;
  private AudioBridge bridge;
  private ValueCallback<Uri[]> chosen;
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // onCreate can't declare checked exceptions, so a failure to get or start the updater is
    // rethrown unchecked and fails the launch.
    try { updater = CloudUpdater.get(this); updater.start(); } catch (Exception error) { throw new IllegalStateException(error); }
    updater.check();
    bridge = new AudioBridge(this);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
    web.addJavascriptInterface(bridge, "NativeAudio");
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Returning null leaves any other URL to WebView's normal network loading.
        if (!url.startsWith(ORIGIN)) return null;
        // Drops the leading slash, so a request for ORIGIN + "mobile/index.html" looks up
        // "mobile/index.html".
        String path = request.getUrl().getPath().substring(1);
        WebResourceResponse response = updater.control(path);
        if (response == null) response = updater.asset(path);
        return response != null ? response : packed(path);
      }
      // A bundle on probation is healthy once its page has loaded; a failing main page rolls it back.
      @Override public void onPageFinished(WebView view, String url) { if (updater.probation()) updater.healthy(); }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only a main-frame error counts, so a failing sub-resource never rolls a bundle back; the
        // reload then asks for the page again after the rollback.
        if (request.isForMainFrame() && updater.probation()) { updater.rollback(); view.reload(); }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Returning true tells WebView the app will answer this callback, so it must be called
        // once, in onActivityResult.
        chosen = callback;
        startActivityForResult(FilePicker.create(params.getAcceptTypes(), params.getMode()), PICK);
        return true;
      }
    });
    setContentView(web);
    web.loadUrl(ORIGIN + "mobile/index.html");
  }
  private WebResourceResponse packed(String path) {
    // A missing asset throws IOException and becomes CloudUpdater.missing(), which the tests read
    // as a 404.
    try { return new WebResourceResponse(CloudUpdater.type(path), "UTF-8", getAssets().open(path)); }
    catch (IOException error) { return CloudUpdater.missing(); }
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request != PICK || chosen == null) { super.onActivityResult(request, result, data); return; }
    Uri[] uris = null;
    ClipData clip = data == null ? null : data.getClipData();
    // A multi-select result lists its files in ClipData, and a single pick carries only getData.
    // Cancelling, or a result with neither, leaves uris null, which tells the page nothing was
    // chosen.
    if (result == RESULT_OK && clip != null) { uris = new Uri[clip.getItemCount()]; for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri(); }
    else if (result == RESULT_OK && data != null && data.getData() != null) uris = new Uri[] {data.getData()};
    // Clearing chosen sends a later PICK result to super instead of answering a used callback
    // twice.
    chosen.onReceiveValue(uris); chosen = null;
  }
  /**
   * Closing the bridge deletes the part files of unfinished imports and voids their tokens, as
   * MainActivityTest checks.
   */
  @Override protected void onDestroy() { bridge.close(); super.onDestroy(); }
}
