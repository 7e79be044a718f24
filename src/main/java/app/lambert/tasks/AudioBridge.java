/*
 * Lets a WebView page's JavaScript import audio files in Base64 chunks, check stored files and
 * saved progress, and control background playback. Every call carries an owner that must equal the
 * owner held by AudioFiles, or it returns false, "", "{}" or does nothing. Imports run begin, then
 * repeated append, then finish or cancel, all keyed by the token begin returns. Playback commands
 * are checked here and sent on the UI thread as a JSON Intent extra to AudioPlaybackService,
 * stamped with its current epoch.
 */
package app.lambert.tasks;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

final class AudioBridge {
  private final Activity activity;
  private final AudioFiles files;
  AudioBridge(Activity activity) { this.activity = activity; files = new AudioFiles(activity); }
  @JavascriptInterface public boolean supportsSubtitlePicker() { return true; }
  /**
   * Invalid owners are ignored. Switching owner cancels pending imports and bumps the file epoch,
   * and the service switch on the UI thread stops playback that belongs to another owner.
   */
  @JavascriptInterface public void setOwner(String owner) {
    if (!AudioFiles.validOwner(owner)) return;
    files.owner(owner);
    activity.runOnUiThread(() -> AudioPlaybackService.changeOwner(owner));
  }
  @JavascriptInterface public boolean hasFile(String owner, String id) {
    try { return files.file(owner, id).isFile(); } catch (Exception ignored) { return false; }
  }
  @JavascriptInterface public String beginImport(String owner, String id, long size) {
    // An empty string signals failure; the IOException message, such as "audio_quota", is
    // discarded here.
    try { return files.begin(owner, id, size); } catch (Exception ignored) { return ""; }
  }
  @JavascriptInterface public boolean appendImport(String owner, String token, String data) {
    return files.append(owner, token, data);
  }
  @JavascriptInterface public boolean finishImport(String owner, String token) {
    return files.finish(owner, token);
  }
  @JavascriptInterface public void cancelImport(String owner, String token) { files.cancel(owner, token); }
  @JavascriptInterface public String state(String owner) {
    if (!files.matches(owner)) return "{}";
    // The shared snapshot is parsed again so that state still carrying a previous owner is never
    // returned.
    try { JSONObject value = new JSONObject(AudioPlaybackService.snapshot); return owner.equals(value.optString("owner")) ? value.toString() : "{}"; }
    catch (Exception ignored) { return "{}"; }
  }
  @JavascriptInterface public String progress(String owner, String id) {
    if (!files.matches(owner) || !AudioFiles.validId(id)) return "{}";
    // Reads the entry AudioPlaybackService.publish writes under the same "owner:id" key.
    return activity.getSharedPreferences("audio-progress", Activity.MODE_PRIVATE).getString(owner + ":" + id, "{}");
  }
  @JavascriptInterface public void command(String raw) {
    if (raw == null || raw.length() > 100_000) return;
    try {
      JSONObject command = new JSONObject(raw);
      // Captured before posting, so an owner change that lands before the UI-thread block runs
      // makes this command stale.
      long epoch = files.epoch();
      String owner = command.getString("owner"), action = command.getString("action");
      if (!files.matches(owner) || !action.matches("play|pause|stop|seek|rate|loop")) return;
      activity.runOnUiThread(() -> {
        // Drop commands issued before an owner change or after the activity went away.
        if (!files.matches(owner) || epoch != files.epoch() || activity.isFinishing() || activity.isDestroyed()) return;
        // The service rejects any command whose epoch differs from its selectedEpoch, which
        // changeOwner increments.
        try { command.put("epoch", AudioPlaybackService.selectedEpoch); } catch (Exception ignored) { return; }
        Intent intent = new Intent(activity, AudioPlaybackService.class).putExtra("command", command.toString());
        // Only "play" may create the service; other actions are dropped while no instance is
        // running.
        if (AudioPlaybackService.active != null || "play".equals(action)) try { activity.startService(intent); } catch (Exception ignored) {}
      });
    } catch (Exception ignored) {}
  }
  void close() { files.cancelAll(); }
}
