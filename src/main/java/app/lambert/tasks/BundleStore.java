/*
 * Keeps downloaded web bundles under a root directory and tracks them in a properties file that is
 * rewritten through a temp file and a rename. Install checks a zip against its SHA-256, unpacks it
 * into a staging directory, moves it to a directory named by the digest and marks it ready. On the
 * next launch, begin makes the ready bundle active, keeps the old one as previous and sets a
 * booting flag. Healthy clears that flag; if it is still set at the following begin, rollback
 * restores previous. Clean deletes every directory that is not active, previous or ready.
 */
package app.lambert.tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BundleStore {
  /**
   * Caps the compressed zip at 8 MiB (8,388,608 bytes), and CloudUpdater reuses it as its download
   * limit; MAX_CONTENT caps all unpacked entries together at 20 MiB.
   */
  public static final int MAX_ZIP = 8 * 1024 * 1024;
  public static final int MAX_CONTENT = 20 * 1024 * 1024;
  private final File root;
  /**
   * Keys used are shell, release, readyRelease, active, ready, previous, previousRelease, rejected
   * and booting; get returns "" for any missing key.
   */
  private Properties state;
  public BundleStore(File root) throws IOException {
    this.root = root;
    Files.createDirectories(root.toPath());
    state = new Properties();
    File file = new File(root, "state.properties");
    // With no state file, every key reads "", so no bundle is active or ready.
    if (file.isFile()) try (InputStream in = new FileInputStream(file)) { state.load(in); }
  }
  private String get(String key) { return state.getProperty(key, ""); }
  private void save() throws IOException {
    File tmp = new File(root, "state.tmp");
    // The fsync followed by a rename means a crash leaves either the old or the new state file,
    // never a half-written one.
    try (FileOutputStream out = new FileOutputStream(tmp)) { state.store(out, "Lambert page updates"); out.getFD().sync(); }
    move(tmp, new File(root, "state.properties"));
  }
  private static void move(File from, File to) throws IOException {
    try { Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
    catch (AtomicMoveNotSupportedException ignored) { Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING); }
  }
  /**
   * A different native version code wipes all state, and clean then deletes every bundle directory
   * because active, previous and ready now read "". The same code does nothing.
   */
  public synchronized void shell(int shell) throws IOException {
    if (!get("shell").equals(String.valueOf(shell))) { state.clear(); state.setProperty("shell", String.valueOf(shell)); save(); clean(); }
  }
  /**
   * For example, release 5 with readyRelease 7 gives 7; with both keys missing it gives 0.
   */
  public synchronized long highestRelease() { return Math.max(number("release"), number("readyRelease")); }
  private long number(String key) { try { return Long.parseLong(get(key)); } catch (NumberFormatException unused) { return 0L; } }
  /**
   * Needs a 64-character lowercase hex digest, a release strictly above highestRelease, and a
   * digest that matches none of the tracked ones. Release 7 with highest 7 is refused.
   */
  public synchronized boolean wants(String digest, long release) {
    return digest.matches("[a-f0-9]{64}") && release > highestRelease()
      && !digest.equals(get("rejected")) && !digest.equals(get("active")) && !digest.equals(get("ready")) && !digest.equals(get("previous"));
  }
  public synchronized boolean pending() { return !get("ready").isEmpty(); }
  public synchronized String active() { return get("active"); }
  public synchronized boolean probation() { return get("booting").equals("true"); }
  /**
   * A booting flag that is still true means the last launch never reached healthy, so the rollback
   * must run before the ready bundle is promoted. Returns whether that rollback happened.
   */
  public synchronized boolean begin() throws IOException {
    boolean rolledBack = probation();
    if (rolledBack) rollback();
    if (pending()) {
      String ready = get("ready");
      File index = new File(root, ready + "/mobile/index.html");
      // A ready directory without mobile/index.html is dropped rather than activated.
      if (!index.isFile()) { state.remove("ready"); state.remove("readyRelease"); save(); return rolledBack; }
      state.setProperty("previous", get("active")); state.setProperty("previousRelease", get("release"));
      state.setProperty("active", ready); state.setProperty("release", get("readyRelease"));
      state.remove("ready"); state.remove("readyRelease"); state.setProperty("booting", "true"); save();
    }
    clean();
    return rolledBack;
  }
  public synchronized void healthy() throws IOException { state.remove("booting"); save(); }
  /**
   * The failed digest becomes rejected, so wants refuses it later. When previous is empty, active
   * becomes "" and file returns null.
   */
  public synchronized void rollback() throws IOException {
    state.setProperty("rejected", get("active")); state.setProperty("active", get("previous"));
    state.setProperty("release", get("previousRelease"));
    state.remove("booting"); state.remove("previous"); state.remove("previousRelease"); save(); clean();
  }
  /**
   * Returns null when nothing is active. Otherwise the asset must pass allowed and resolve under
   * the active directory.
   */
  public synchronized File file(String asset) throws IOException {
    if (active().isEmpty()) return null;
    if (!allowed(asset)) throw new IOException("invalid_asset");
    File base = new File(root, active());
    File file = new File(base, asset);
    // The separator suffix stops a sibling directory whose name merely starts with the same digest
    // from passing the check.
    if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) || !file.isFile()) throw new IOException("missing_asset");
    return file;
  }
  /**
   * Accepts only mobile/ or shared-sync/ paths with a listed extension, and excludes the updates
   * and tooling folders. "mobile/app.js" passes; "mobile/../x.js" fails.
   */
  private static boolean allowed(String path) {
    return path.matches("(?:mobile|shared-sync)/[A-Za-z0-9_./-]+\\.(?:html|js|mjs|css|json|svg|png|webp|jpg|jpeg|ico|woff2?)")
      && !path.contains("..") && !path.contains("//") && !path.startsWith("mobile/updates/") && !path.startsWith("shared-sync/tooling/");
  }
  public static String digest(byte[] bytes) throws IOException {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder out = new StringBuilder();
      // Masking with 0xff turns a signed byte such as -1 into 255, giving "ff"; the result is 64
      // lowercase hex characters.
      for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return out.toString();
    } catch (NoSuchAlgorithmException error) { throw new IOException(error); }
  }
  public synchronized boolean install(byte[] bytes, String digest, long release) throws IOException {
    // An unwanted update returns false before the bytes are hashed; an oversized or mismatched zip
    // throws instead.
    if (!wants(digest, release)) return false;
    if (bytes.length > MAX_ZIP || !digest(bytes).equals(digest)) throw new IOException("invalid_digest");
    // The finally block always removes the staging directory. After a successful move it no longer
    // exists, so remove returns early.
    File stage = new File(root, "stage-" + UUID.randomUUID());
    Files.createDirectory(stage.toPath());
    try {
      long total = 0; int entries = 0; Set<String> seen = new HashSet<>();
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
        ZipEntry entry; byte[] buffer = new byte[8192];
        while ((entry = zip.getNextEntry()) != null) {
          String path = entry.getName();
          // Rejects directory entries, disallowed paths, repeated names and more than 200 entries.
          if (entry.isDirectory() || !allowed(path) || !seen.add(path) || ++entries > 200) throw new IOException("invalid_entry");
          File out = new File(stage, path);
          if (!out.getCanonicalPath().startsWith(stage.getCanonicalPath() + File.separator)) throw new IOException("invalid_path");
          Files.createDirectories(out.getParentFile().toPath());
          try (OutputStream file = new FileOutputStream(out)) {
            int count;
            // The total runs across all entries, so the cap applies to the whole unpacked bundle.
            while ((count = zip.read(buffer)) != -1) { total += count; if (total > MAX_CONTENT) throw new IOException("bundle_too_large"); file.write(buffer, 0, count); }
          }
          zip.closeEntry();
        }
      }
      for (String required : new String[] {"mobile/index.html", "mobile/app.js", "mobile/store.js", "shared-sync/bootstrap.mjs", "shared-sync/storage-bridge.js", "shared-sync/account-ui.mjs"}) if (!seen.contains(required)) throw new IOException("incomplete_bundle");
      File next = new File(root, digest); if (next.exists()) remove(next); move(stage, next);
      // Clean then removes any older ready directory that is neither active nor previous.
      state.setProperty("ready", digest); state.setProperty("readyRelease", String.valueOf(release)); save(); clean();
      return true;
    } finally { remove(stage); }
  }
  private void clean() throws IOException {
    File[] children = root.listFiles(); if (children == null) return;
    for (File child : children) if (child.isDirectory() && !child.getName().equals(get("active")) && !child.getName().equals(get("previous")) && !child.getName().equals(get("ready"))) remove(child);
  }
  /**
   * A symbolic link is deleted itself and never followed; directories are emptied recursively
   * before they are deleted.
   */
  private static void remove(File file) throws IOException {
    if (!file.exists()) return;
    if (Files.isSymbolicLink(file.toPath())) { Files.delete(file.toPath()); return; }
    if (file.isDirectory()) { File[] items = file.listFiles(); if (items != null) for (File item : items) remove(item); }
    Files.deleteIfExists(file.toPath());
  }
}
