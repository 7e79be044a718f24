/*
 * Checks MainActivity's wiring under Robolectric. The launcher intent opens it with JavaScript on
 * and the packed page loaded, and the request chain answers assets, update status and 404s. File
 * inputs make the round trip through the picker and back, and destroying the activity cancels
 * unfinished imports. Every test starts from Host.reset and builds its own activity.
 */
package app.lambert.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  @Before public void reset() throws Exception { Host.reset(); }
  @Test public void launcherStartsThePackedPageWithTheBridge() throws Exception {
    // Resolving the package's launch intent shows that MainActivity is the launcher entry.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.lambert.tasks");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    assertTrue(Host.web(activity).getSettings().getJavaScriptEnabled());
    assertEquals(MainActivity.ORIGIN + "mobile/index.html", shadowOf(Host.web(activity)).getLastLoadedUrl());
    WebResourceResponse page = Host.load(activity, "mobile/index.html");
    assertEquals("text/html", page.getMimeType());
    assertTrue(Host.body(page).contains("<h1>Lambert</h1>"));
    // mobile/__updates/status is answered by updater.control with JSON carrying these four keys,
    // not from the assets.
    JSONObject status = new JSONObject(Host.body(Host.load(activity, "mobile/__updates/status")));
    for (String key : new String[] {"message", "checking", "ready", "release"}) assertTrue(status.has(key));
    // A path found in neither a bundle nor the assets gets the 404 from CloudUpdater.missing.
    assertEquals(404, Host.load(activity, "mobile/missing.js").getStatusCode());
    assertNotNull(Host.bridge(activity));
  }
  @Test public void fileInputOpensThePickerAndHandsBackTheChosenFiles() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = Host.web(activity);
    List<Uri[]> results = new ArrayList<>();
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, results::add, chooser(FileChooserParams.MODE_OPEN, ".mp3"));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("audio/*", picker.getType()); assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    // A cancel hands the callback null, and the callback runs once.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals(1, results.size()); assertNull(results.get(0));
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, results::add, chooser(FileChooserParams.MODE_OPEN_MULTIPLE, "audio/*", ".srt"));
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("*/*", picker.getType()); assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri one = Uri.parse("content://files/one.mp3"), two = Uri.parse("content://files/two.srt");
    // Both files come back in ClipData, the shape a multi-select picker returns, and the test
    // expects them in the same order.
    Intent chosen = new Intent(); chosen.setClipData(ClipData.newRawUri("", one)); chosen.getClipData().addItem(new ClipData.Item(two));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen);
    assertArrayEquals(new Uri[] {one, two}, results.get(1));
  }
  private static FileChooserParams chooser(int mode, String... accepted) {
    // MainActivity reads only getMode and getAcceptTypes, so the other methods return fixed
    // values.
    return new FileChooserParams() {
      public int getMode() { return mode; }
      public String[] getAcceptTypes() { return accepted; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }
  @Test public void closingCancelsUnfinishedImports() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    AudioBridge bridge = Host.bridge(controller.get());
    // One padded chunk of 2 bytes, less than the declared 4, leaves the import open with its .part
    // file on disk.
    String id = UUID.randomUUID().toString(), token = bridge.beginImport("guest", id, 4);
    assertTrue(bridge.appendImport("guest", token, "AAA="));
    File part = new File(controller.get().getFilesDir(), "learning-audio/guest/" + id + ".part");
    assertTrue(part.isFile());
    // The full lifecycle reaches onDestroy, whose bridge.close removes the part file and voids the
    // token.
    controller.pause().stop().destroy();
    assertFalse(part.exists()); assertFalse(bridge.finishImport("guest", token));
  }
}
