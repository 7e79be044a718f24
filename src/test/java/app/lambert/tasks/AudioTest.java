/*
 * Drives AudioBridge with the calls page script makes and feeds each intent the bridge starts into
 * a single AudioPlaybackService built by Robolectric, so import, playback, looping, rate limits
 * and owner switching are checked end to end. Each test starts from Host.reset and a freshly
 * set-up MainActivity. add imports a file in two base64 chunks. send forwards a command and
 * delivers the resulting intent. until polls the bridge's JSON state while running the main
 * looper. State catches up only after queued work runs, so assertions wait on until rather than
 * reading state straight after a command.
 */
package app.lambert.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.Player;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Calls the bridge that MainActivity registers, as page script would, and runs AudioPlaybackService
 * from the intents that the activity starts.
 */
@RunWith(RobolectricTestRunner.class)
public final class AudioTest {
  /**
   * A second owner in UUID form, used to show that one owner can't reach another's imports or
   * state.
   */
  private static final String OTHER = "0f0e0d0c-0b0a-4908-8706-050403020100";
  private MainActivity activity;
  private AudioBridge bridge;
  private ServiceController<AudioPlaybackService> service;
  @Before public void launch() throws Exception {
    Host.reset();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get(); bridge = Host.bridge(activity);
  }
  // Media3 keeps sessions in a static map, which Robolectric keeps between tests.
  @After public void release() { if (AudioPlaybackService.active != null) service.destroy(); }
  private String add(byte[] bytes) {
    // beginImport takes the total size up front, and appends that would pass it are refused, as
    // the import test shows.
    String id = UUID.randomUUID().toString(), token = bridge.beginImport("guest", id, bytes.length);
    // Splitting at half checks that chunks join in order: the 80,044-byte wav goes in as two
    // chunks of 40,022 bytes.
    int half = bytes.length / 2;
    assertTrue(bridge.appendImport("guest", token, Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, 0, half))));
    assertTrue(bridge.appendImport("guest", token, Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, half, bytes.length))));
    assertTrue(bridge.finishImport("guest", token));
    return id;
  }
  // Five seconds of 16-bit PCM silence at 8 kHz.
  private static byte[] wav() {
    int size = 8000 * 2 * 5;
    ByteBuffer out = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is 36 + data size, which is the file length minus 8. The byte rate is 16000 =
    // 8000 × 2, and the block align is 2 for one 16-bit channel. The zero-filled data after the
    // header is the silence.
    out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
      .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
    return out.array();
  }
  // Delivers the intent that the bridge started, as Android would.
  private void send(String command) throws Exception {
    bridge.command(command);
    deliver(shadowOf(activity).getNextStartedService());
  }
  private void deliver(Intent intent) {
    // The first intent creates the service, and later ones go to the same instance, so player
    // state carries across commands as in a running service.
    if (service == null) service = Robolectric.buildService(AudioPlaybackService.class, intent).create(); else service.withIntent(intent);
    service.startCommand(0, 1);
  }
  private JSONObject until(String owner, Predicate<JSONObject> done) throws Exception {
    // Gives up after 250 rounds, each 20 ms of looper time plus 20 ms of real sleep (about 5 s in
    // real time), and fails with the last state.
    for (int i = 0; i < 250; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      JSONObject state = new JSONObject(bridge.state(owner));
      if (done.test(state)) return state;
      Thread.sleep(20);
    }
    fail("state: " + bridge.state(owner)); return null;
  }
  private JSONObject play(String id, String queue) throws Exception {
    // Plays at rate 1.5 so the returned state can show the rate was applied.
    send("{owner: 'guest', action: 'play', id: '" + id + "', queue: [" + queue + "], rate: 1.5}");
    return until("guest", state -> state.optBoolean("playing"));
  }
  // Lets the service's 250 ms tick run while playing.
  private JSONObject tick(String command) throws Exception {
    send(command); until("guest", state -> state.optBoolean("playing"));
    // 300 ms of looper time covers at least one full 250 ms tick.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    return until("guest", state -> state.optBoolean("playing"));
  }

  @Test public void importWritesChunksAndRefusesWhatAudioFilesRefuses() {
    // The token is bound to guest and to a size of 6. Each four-character base64 chunk carries 3
    // bytes, so the two appends fill it exactly.
    String id = UUID.randomUUID().toString(), token = bridge.beginImport("guest", id, 6);
    // With one import open, beginImport returns an empty token both for OTHER and for guest.
    assertEquals("", bridge.beginImport(OTHER, UUID.randomUUID().toString(), 6));
    assertEquals("", bridge.beginImport("guest", UUID.randomUUID().toString(), 6));
    assertFalse(bridge.appendImport(OTHER, token, "YWJj"));
    assertTrue(bridge.appendImport("guest", token, "YWJj")); assertTrue(bridge.appendImport("guest", token, "ZGVm"));
    assertTrue(bridge.finishImport("guest", token));
    // A finished file is reported only to the owner that imported it.
    assertTrue(bridge.hasFile("guest", id)); assertFalse(bridge.hasFile(OTHER, id)); assertTrue(bridge.supportsSubtitlePicker());
    String large = UUID.randomUUID().toString(); token = bridge.beginImport("guest", large, 2);
    // 3 bytes exceed the declared 2, so the append is refused and the part file is removed;
    // finishing then fails too.
    assertFalse(bridge.appendImport("guest", token, "YWJj"));
    assertFalse(new File(activity.getFilesDir(), "learning-audio/guest/" + large + ".part").exists());
    assertFalse(bridge.finishImport("guest", token));
    // An id that climbs out of the owner's folder and an id already imported both get an empty
    // token.
    assertEquals("", bridge.beginImport("guest", "../../shared_prefs/x", 6));
    assertEquals("", bridge.beginImport("guest", id, 6));
  }
  @Test public void playbackRunsInTheServiceAndServesTheSession() throws Exception {
    String first = add(wav()), second = add(wav());
    JSONObject state = play(second, "{id: '" + first + "', title: 'one'}, {id: '" + second + "', title: 'two'}");
    // The duration of 5 s comes from the wav's data size, and the rate is still the 1.5 sent with
    // play.
    assertEquals(second, state.getString("id")); assertEquals(5.0, state.getDouble("duration"), 0.01); assertEquals(1.5, state.getDouble("rate"), 0.01);
    send("{owner: 'guest', action: 'loop', loop: 'ab', a: 1, b: 2}");
    // With an A–B loop over 1–2 s, a seek to 3 lands past B, and the next tick returns playback to
    // A, so the position reads 1.
    assertEquals(1.0, tick("{owner: 'guest', action: 'seek', position: 3}").getDouble("position"), 0.01);
    send("{owner: 'guest', action: 'loop', loop: 'ab', a: 1, b: 1.2}");
    // With b only 0.2 s after a, the position stays at the seek target of 3 after the tick, so
    // this loop has no effect.
    assertEquals(3.0, tick("{owner: 'guest', action: 'seek', position: 3}").getDouble("position"), 0.01);
    send("{owner: 'guest', action: 'rate', rate: 9}");
    // A requested rate of 9 is held to 2.
    assertEquals(2.0, new JSONObject(bridge.state("guest")).getDouble("rate"), 0.01);
    send("{owner: 'guest', action: 'pause'}");
    assertFalse(until("guest", value -> !value.optBoolean("playing")).getBoolean("playing"));
    send("{owner: 'guest', action: 'seek', position: 99}");
    // Seeking past the end while paused stops at the 5 s duration.
    assertEquals(5.0, new JSONObject(bridge.state("guest")).getDouble("position"), 0.01);
    // The session's player is read directly to check what the state JSON doesn't show: repeat mode
    // and queue length.
    Player player = service.get().onGetSession(null).getPlayer();
    send("{owner: 'guest', action: 'loop', loop: 'all'}");
    assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode()); assertEquals(2, player.getMediaItemCount());
    send("{owner: 'guest', action: 'stop'}");
    assertTrue(shadowOf(service.get()).isStoppedBySelf()); service.destroy();
    // Progress for the played id is still there after the service stops.
    assertEquals(second, new JSONObject(bridge.progress("guest", second)).getString("id"));
    bridge.command("{owner: 'guest', action: 'pause'}");
    // With playback stopped, a pause command starts no service.
    assertNull(shadowOf(activity).getNextStartedService());
  }
  @Test public void setOwnerDropsTheOldOwnersStateCommandsAndPlayback() throws Exception {
    String id = add(wav());
    play(id, "{id: '" + id + "'}");
    // An owner value that isn't accepted leaves the current owner and its state in place.
    bridge.setOwner("not-an-owner");
    assertEquals(id, new JSONObject(bridge.state("guest")).getString("id"));
    bridge.command("{owner: 'guest', action: 'play', id: '" + id + "', queue: [{id: '" + id + "'}]}");
    // The intent is held back so it can be delivered after the owner switch, as a late intent
    // would be.
    Intent queued = shadowOf(activity).getNextStartedService();
    bridge.setOwner(OTHER);
    // Switching to OTHER clears both owners' state, empties the player and stops the service.
    assertEquals("{}", bridge.state("guest")); assertEquals("{}", bridge.state(OTHER));
    Player player = service.get().onGetSession(null).getPlayer();
    assertEquals(0, player.getMediaItemCount()); assertTrue(shadowOf(service.get()).isStoppedBySelf());
    deliver(queued);
    // The old owner's play intent loads nothing, and guest's file is no longer reported.
    assertEquals(0, player.getMediaItemCount()); assertFalse(bridge.hasFile("guest", id));
    bridge.command("{owner: 'guest', action: 'play', id: '" + id + "', queue: [{id: '" + id + "'}]}");
    // Commands for the old owner no longer start the service.
    assertNull(shadowOf(activity).getNextStartedService());
  }
}
