/*
 * Plays one owner's imported audio queue through ExoPlayer inside a Media3 session service and
 * publishes its state as JSON. Commands arrive as Intents with a "command" JSON extra and are
 * accepted only when their owner equals selectedOwner and their epoch equals selectedEpoch, both
 * advanced by changeOwner. Player events, a 250 ms main-thread tick and each command call publish,
 * which rewrites the static snapshot the bridge reads and saves per-item progress to
 * SharedPreferences. The static fields let the bridge reach the running instance and its state
 * without binding.
 */
package app.lambert.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioPlaybackService extends MediaSessionService {
  /**
   * Set in onCreate and cleared in onDestroy; the bridge checks it before sending non-play
   * commands.
   */
  static volatile AudioPlaybackService active;
  static volatile String selectedOwner = "guest";
  /**
   * Counts up from 0 with each changeOwner call.
   */
  static volatile long selectedEpoch;
  static volatile String snapshot = "{}";
  private ExoPlayer player;
  private MediaSession session;
  private final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * The owner whose queue is loaded, which can differ from selectedOwner. The loop modes are
   * "single", "all" and "ab"; any other value turns repeat off.
   */
  private String owner = "guest", loop = "single", error = "";
  /**
   * Loop bounds in seconds, -1 when unset.
   */
  private double loopStart = -1, loopEnd = -1;
  private long lastSaved;
  // Enforces the A-B loop and refreshes the published state every 250 ms.
  private final Runnable tick = new Runnable() { public void run() {
    if (player == null) return;
    try {
      // Positions are in milliseconds and bounds in seconds: with a=10 and b=12.5, playback jumps
      // to 10,000 ms once it reaches 12,500 ms.
      if ("ab".equals(loop) && loopEnd > loopStart && loopStart >= 0 && player.isPlaying() && player.getCurrentPosition() >= loopEnd * 1000)
        player.seekTo((long)(loopStart * 1000));
      publish();
    } catch (Exception ignored) {}
    // Rescheduled even after an exception; the loop ends only when player is null or onDestroy
    // removes the callbacks.
    timer.postDelayed(this, 250);
  }};
  @Override public void onCreate() {
    super.onCreate(); active = this;
    player = new ExoPlayer.Builder(this).build();
    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true);
    // Pauses when audio output becomes noisy, such as headphones being unplugged, and keeps the
    // CPU awake while playing.
    player.setHandleAudioBecomingNoisy(true);
    player.setWakeMode(C.WAKE_MODE_LOCAL);
    session = new MediaSession.Builder(this, player).build();
    player.addListener(new Player.Listener(){public void onIsPlayingChanged(boolean value){publish();} public void onMediaItemTransition(MediaItem item, int reason){publish();} public void onPlaybackStateChanged(int value){publish();}
      // The message stays in every snapshot until the next play clears it.
      @Override public void onPlayerError(PlaybackException e){error="音频无法播放，请检查格式或重新导入。";publish();}});
    timer.post(tick);
  }
  @Override public MediaSession onGetSession(MediaSession.ControllerInfo info) { return session; }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The superclass handles the intent first; a null intent gets its result unchanged.
    int value = super.onStartCommand(intent, flags, startId);
    if (intent == null) return value;
    try {
      JSONObject command = new JSONObject(intent.getStringExtra("command"));
      String requestOwner = command.getString("owner");
      // A missing epoch becomes -1, which cannot match because selectedEpoch counts up from 0.
      if (!AudioFiles.validOwner(requestOwner) || !requestOwner.equals(selectedOwner) || command.optLong("epoch", -1) != selectedEpoch) return START_NOT_STICKY;
      String action = command.getString("action");
      // Only "play" may take over from a different loaded owner.
      if (!"play".equals(action) && !owner.equals(requestOwner)) return START_NOT_STICKY;
      switch (action) {
        case "play": start(command, requestOwner); break;
        case "pause": player.pause(); break;
        case "stop": player.stop(); player.clearMediaItems(); publish(); stopSelf(); break;
        // Seconds become milliseconds, clamped to the duration: 90.5 gives 90,500 ms, and an
        // unknown, negative duration leaves the upper bound at Long.MAX_VALUE.
        case "seek": player.seekTo(Math.max(0, Math.min(player.getDuration() > 0 ? player.getDuration() : Long.MAX_VALUE, (long)(command.optDouble("position", 0) * 1000)))); break;
        // Clamped to 0.5–2.0, so a rate of 3 plays at 2.0.
        case "rate": player.setPlaybackSpeed((float)Math.max(0.5, Math.min(2.0, command.optDouble("rate", 1)))); break;
        case "loop": setLoop(command); break;
      }
      publish();
    } catch (Exception ignored) { error = "后台播放器未能启动，请重新点击播放。"; publish(); }
    // Not sticky, so the system does not recreate the service with a null intent after killing it.
    return START_NOT_STICKY;
  }
  private void start(JSONObject command, String value) throws Exception {
    // Switching owner clears the old queue before the new one loads.
    if (!owner.equals(value)) { player.stop(); player.clearMediaItems(); owner = value; }
    error = "";
    String currentId = command.getString("id");
    if (!AudioFiles.validId(currentId)) throw new IllegalArgumentException();
    JSONArray list = command.getJSONArray("queue");
    if (list.length() == 0 || list.length() > 200) throw new IllegalArgumentException();
    List<MediaItem> queue = new ArrayList<>();
    int index = -1;
    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.getJSONObject(i); String id = item.getString("id"); if (!AudioFiles.validId(id)) throw new IllegalArgumentException();
      // Entries missing on disk are skipped, so index points into the filtered list: with queue A,
      // B, C, A missing and C current, index is 1.
      File file = new File(new File(new File(getFilesDir(), "learning-audio"), owner), id + ".audio"); if (!file.isFile()) continue;
      if (id.equals(currentId)) index = queue.size();
      String title = item.optString("title", "音频"); if (title.length() > 200) title = title.substring(0, 200);
      queue.add(new MediaItem.Builder().setMediaId(id).setUri(Uri.fromFile(file)).setMediaMetadata(new MediaMetadata.Builder().setTitle(title).setArtist("ACHE").build()).build());
    }
    if (index < 0) throw new IllegalArgumentException();
    // Start position is in seconds; negative values clamp to 0.
    player.setMediaItems(queue, index, (long)(Math.max(0, command.optDouble("position", 0)) * 1000));
    player.setPlaybackSpeed((float)Math.max(0.5, Math.min(2.0, command.optDouble("rate", 1))));
    setLoop(command); player.prepare(); player.play();
  }
  private void setLoop(JSONObject command) {
    loop = command.optString("loop", "single"); loopStart = command.optDouble("a", -1); loopEnd = command.optDouble("b", -1);
    // An A-B loop needs finite bounds, a at least 0, and b at least 0.5 s after a; a=5 with b=5.3
    // falls back to "single".
    if ("ab".equals(loop) && (!Double.isFinite(loopStart) || !Double.isFinite(loopEnd) || loopStart < 0 || loopEnd - loopStart < 0.5)) { loop = "single"; loopStart = -1; loopEnd = -1; }
    // "ab" repeats the single item, so if b lies past the end the item restarts and the tick still
    // enforces b.
    player.setRepeatMode("all".equals(loop) ? Player.REPEAT_MODE_ALL : ("single".equals(loop) || "ab".equals(loop) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF));
  }
  private void publish() {
    if (player == null) return;
    try {
      MediaItem item = player.getCurrentMediaItem(); String id = item == null ? "" : item.mediaId;
      // Times are in seconds; a negative, unknown duration is published as 0.
      snapshot = new JSONObject().put("owner", owner).put("id", id).put("position", Math.max(0, player.getCurrentPosition()) / 1000.0)
        .put("duration", Math.max(0, player.getDuration()) / 1000.0).put("rate", player.getPlaybackParameters().speed)
        .put("playing", player.isPlaying()).put("error", error).toString();
      // Progress is saved at most every 3 s while playing, and on every publish once playback
      // stops, so a pause records its position right away.
      long now = SystemClock.elapsedRealtime(); if (!id.isEmpty() && (now - lastSaved > 3000 || !player.isPlaying())) {
        lastSaved = now; getSharedPreferences("audio-progress", MODE_PRIVATE).edit().putString(owner + ":" + id, snapshot).apply();
      }
    } catch (JSONException ignored) {}
  }
  /**
   * Bumping the epoch invalidates commands stamped earlier. If the running service holds another
   * owner's queue, playback is cleared, the snapshot blanked and the service stopped; the same
   * owner keeps playing.
   */
  static void changeOwner(String value) { selectedOwner = value; selectedEpoch++; AudioPlaybackService service = active; if (service != null && !service.owner.equals(value)) { service.player.stop(); service.player.clearMediaItems(); snapshot = "{}"; service.stopSelf(); } }
  @Override public void onDestroy() {
    if (player != null) player.pause();
    // Publishing after the pause records the final position before the tick is removed and the
    // player released; a null player turns later publish or tick calls into no-ops.
    publish(); timer.removeCallbacksAndMessages(null);
    if (session != null) session.release(); if (player != null) { player.release(); player = null; } active = null; super.onDestroy();
  }
}
