/*
 * Stand-in for the page update server (https://pages.example in CloudUpdater), which can't be had
 * here. It zips a bundle folder (file entries only) and serves, on 127.0.0.1,
 * /mobile/updates/latest.json and /mobile/updates/<sha256>.zip; anything else is a 404.
 * Run: java stubs/UpdateServer.java <bundle-folder> <release> <port>
 */
package app.lambert.tasks;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer implements AutoCloseable {
  final String digest;
  private final HttpServer server;
  public UpdateServer(File folder, long release, int minNativeVersion, int port) throws Exception {
    byte[] zip = zip(folder.toPath());
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(zip)) hex.append(String.format("%02x", value & 0xff));
    digest = hex.toString();
    byte[] latest = ("{\"protocol\":1,\"minNativeVersion\":" + minNativeVersion + ",\"release\":" + release + ",\"sha256\":\"" + digest
      + "\",\"url\":\"/mobile/updates/" + digest + ".zip\"}").getBytes(StandardCharsets.UTF_8);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = path.equals("/mobile/updates/latest.json") ? latest : path.equals("/mobile/updates/" + digest + ".zip") ? zip : null;
      exchange.getResponseHeaders().set("Connection", "close");
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }
  private static byte[] zip(Path folder) throws IOException {
    List<Path> files;
    try (Stream<Path> walk = Files.walk(folder)) { files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (Path file : files) { out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/'))); out.write(Files.readAllBytes(file)); out.closeEntry(); }
    }
    return bytes.toByteArray();
  }
  @Override public void close() { server.stop(0); }
  public static void main(String[] args) throws Exception {
    UpdateServer server = new UpdateServer(new File(args[0]), Long.parseLong(args[1]), 1, Integer.parseInt(args[2]));
    System.out.println("serving release " + args[1] + " (" + server.digest + ") on http://127.0.0.1:" + args[2]);
  }
}
