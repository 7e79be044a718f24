/*
 * Stores imported audio under the app's files directory, one folder per owner, as "<id>.audio",
 * and tracks which owner may read or write. An import streams decoded Base64 chunks into
 * "<id>.part"; finish checks the byte count, syncs and renames into place, so unfinished data
 * never carries the ".audio" name. All mutable state is guarded by the instance lock. Changing
 * owner aborts pending imports and increments an epoch that callers compare to spot stale work.
 */
package app.lambert.tasks;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class AudioFiles {
  /**
   * Limits: 200 MiB per file, 4 GiB and 200 files per owner folder, 8 MiB of free space left after
   * an import, and 140,000 Base64 characters per chunk, which decode to at most 105,000 bytes.
   */
  static final long MAX_SIZE = 200L * 1024 * 1024;
  private static final long QUOTA = 4L * 1024 * 1024 * 1024;
  private static final long RESERVE = 8L * 1024 * 1024;
  private static final int MAX_FILES = 200;
  private static final int MAX_CHUNK = 140_000;
  // An import in progress, written to a ".part" file until finished.
  private static final class Pending { String owner, id; File file; FileOutputStream out; long expected, written; }
  private final File root;
  /**
   * Keyed by the UUID token returned from begin.
   */
  private final Map<String, Pending> pending = new HashMap<>();
  /**
   * Starts at 0 and grows only when the owner actually changes.
   */
  private long epoch;
  private String owner = "guest";
  AudioFiles(Context context) { root = new File(context.getFilesDir(), "learning-audio"); }
  synchronized long epoch() { return epoch; }
  /**
   * Accepts "guest" or a UUID in 8-4-4-4-12 hex form.
   */
  static boolean validOwner(String value) { return "guest".equals(value) || value != null && value.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}"); }
  /**
   * Looser than validOwner, since hyphens may sit anywhere, but only hex digits and hyphens pass,
   * so an id cannot contain a path separator or a dot.
   */
  static boolean validId(String value) { return value != null && value.matches("[a-fA-F0-9-]{36}"); }
  synchronized void owner(String value) {
    if (!validOwner(value)) throw new IllegalArgumentException();
    // Setting the same owner again is a no-op and keeps the epoch.
    if (!owner.equals(value)) { cancelAll(); owner = value; epoch++; }
  }
  synchronized boolean matches(String value) { return owner.equals(value); }
  synchronized File file(String value, String id) {
    if (!matches(value) || !validId(id)) throw new IllegalArgumentException();
    return new File(new File(root, owner), id + ".audio");
  }
  synchronized String begin(String value, String id, long size) throws IOException {
    // Only one import may be pending; a second begin fails until the first finishes or is
    // cancelled.
    if (!matches(value) || size <= 0 || size > MAX_SIZE || pending.size() >= 1) throw new IOException("invalid_import");
    File target = file(value, id);
    if (target.exists()) throw new IOException("already_exists");
    File dir = target.getParentFile();
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("storage_unavailable");
    File[] old = dir.listFiles((folder, name) -> name.endsWith(".part"));
    // With no import pending in this instance, any ".part" file here is unused and is removed.
    if (old != null) for (File item : old) item.delete();
    File[] current = dir.listFiles((folder, name) -> name.endsWith(".audio"));
    long total = 0;
    if (current != null) for (File item : current) total += item.length();
    // Existing ".audio" sizes plus the new size must fit the quota; for example, 3.9 GiB stored
    // plus 200 MiB gives about 4,194 MiB, over 4,096 MiB.
    if (total + size > QUOTA) throw new IOException("audio_quota");
    if (current != null && current.length >= MAX_FILES) throw new IOException("audio_limit");
    if (dir.getUsableSpace() < RESERVE + size) throw new IOException("storage_full");
    Pending item = new Pending();
    item.owner = value; item.id = id; item.expected = size; item.file = new File(dir, id + ".part");
    // Opened before the token is registered, so if opening throws, nothing is left in pending.
    item.out = new FileOutputStream(item.file);
    String token = UUID.randomUUID().toString();
    pending.put(token, item);
    return token;
  }
  synchronized boolean append(String value, String token, String data) {
    Pending item = pending.get(token);
    // The current owner and the import's owner must both match. An oversized chunk fails without
    // cancelling, while bad Base64 or an overrun cancels the whole import: with 1,000 bytes
    // expected and 900 written, a 200-byte chunk gives 1,100 and aborts.
    if (item == null || !matches(value) || !item.owner.equals(value) || data == null || data.length() > MAX_CHUNK) return false;
    try {
      byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
      if (item.written + bytes.length > item.expected) throw new IOException();
      item.out.write(bytes); item.written += bytes.length; return true;
    } catch (Exception ignored) { cancel(value, token); return false; }
  }
  synchronized boolean finish(String value, String token) {
    Pending item = pending.get(token);
    if (item == null || !matches(value) || !item.owner.equals(value)) return false;
    try {
      // Exactly the announced size must have arrived; any failure from here deletes the part file
      // through cancel.
      if (item.written != item.expected) throw new IOException();
      item.out.getFD().sync(); item.out.close();
      File target = file(value, item.id);
      if (target.exists() || !item.file.renameTo(target)) throw new IOException();
      pending.remove(token); return true;
    } catch (Exception ignored) { cancel(value, token); return false; }
  }
  synchronized void cancel(String value, String token) {
    Pending item = pending.get(token);
    // Checks only the import's owner, not the current owner; unknown tokens are ignored.
    if (item == null || !item.owner.equals(value)) return;
    pending.remove(token);
    try { item.out.close(); } catch (IOException ignored) {}
    item.file.delete();
  }
  synchronized void cancelAll() {
    // Closes and deletes every pending import regardless of owner.
    for (Pending item : pending.values()) { try { item.out.close(); } catch (IOException ignored) {} item.file.delete(); }
    pending.clear();
  }
}
