/*
 * WebStub: a stand-in, listening on 127.0.0.1 only, for the web servers the resource centre talks
 * to (catalogue, versions, update info, covers, previews, guide pages, archives) and for the one
 * download site that BowlrollWrapper drives. Every answer comes from the files of one folder:
 *
 *   GET  /<path>                      the file <root>/<path>
 *   GET  /file/<id>                   a download page built from <root>/file/<id>/, which holds
 *                                     one data file (any name) and optionally download_key.txt
 *                                     (the password; absent means no password)
 *   POST /file/<id>/download/<name>   the data file, given the page's csrf_token and the
 *                                     download_key ("none" when there is no password)
 *
 * The page and the data file come gzip-compressed when the request accepts gzip.
 * Nothing under <root>/file/ is served as a plain file. Run: java webstub.WebStub <folder> [port]
 */
package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class WebStub {
  private static final String KEY_FILE = "download_key.txt";
  private static final String KEY_PLACEHOLDER = "DL\u9375\u3092\u5165\u529b\u3057\u3066\u4e0b\u3055\u3044";

  private final File configuredRoot;
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private File root;
  private HttpServer server;
  private ExecutorService executor;

  public WebStub(File root) {
    this.configuredRoot = root;
  }

  /** Binds 127.0.0.1:port (0 = any free port) and returns the port actually bound. */
  public int start(int port) throws IOException {
    root = configuredRoot.getCanonicalFile();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::handle);
    executor = Executors.newFixedThreadPool(4);
    server.setExecutor(executor);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  public String baseUrl() {
    if (server == null) {
      throw new IllegalStateException("not started");
    }
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod();
      String rawPath = ex.getRequestURI().getRawPath();
      String[] parts = rawPath.split("/", -1); // "", "file", id, "download", name
      if (rawPath.startsWith("/file/")) {
        String id = decode(parts[2]);
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
          sendText(ex, 404, "not found");
        } else if (parts.length == 3 && method.equals("GET")) {
          sendPage(ex, id);
        } else if (parts.length == 5 && parts[3].equals("download") && method.equals("POST")) {
          sendDownload(ex, id, decode(parts[4]));
        } else {
          sendText(ex, 404, "not found");
        }
      } else if (method.equals("GET")) {
        sendStatic(ex, ex.getRequestURI().getPath());
      } else {
        sendText(ex, 404, "not found");
      }
    } finally {
      ex.close();
    }
  }

  private void sendStatic(HttpExchange ex, String path) throws IOException {
    if (path.contains("\\") || path.contains("\0") || (path + "/").contains("/../")) {
      sendText(ex, 404, "not found");
      return;
    }
    File file = new File(root, path).getCanonicalFile();
    boolean inside = file.getPath().startsWith(root.getPath() + File.separator)
        && !file.getPath().startsWith(new File(root, "file").getPath() + File.separator);
    if (!inside || !file.isFile()) {
      sendText(ex, 404, "not found");
      return;
    }
    sendFile(ex, file);
  }

  private void sendPage(HttpExchange ex, String id) throws IOException {
    File dir = new File(root, "file/" + id);
    File data = dataFile(dir);
    if (data == null) {
      sendText(ex, 404, "no such file");
      return;
    }
    String token = newToken();
    tokens.put(id, token);
    String name = escape(data.getName());
    String keyInput = new File(dir, KEY_FILE).isFile()
        ? "<input id=\"form_download_key\" type=\"text\" name=\"download_key\" value=\"\""
            + " maxlength=\"32\" placeholder=\"" + KEY_PLACEHOLDER + "\" required=\"\">"
        : "<input type=\"hidden\" name=\"download_key\" value=\"none\">";
    String page = "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>" + name
        + "</title></head>\n<body>\n<h1>" + name + "</h1>\n<p>" + data.length() + " bytes</p>\n"
        + "<div class=\"form download\"><form action=\"/file/" + id + "/download/" + name
        + "\" method=\"POST\" accept-charset=\"UTF-8\" enctype=\"application/x-www-form-urlencoded\">\n"
        + "<input type=\"hidden\" name=\"csrf_token\" value=\"" + token + "\">\n"
        + keyInput + "\n<button type=\"submit\" class=\"btn_red\">Download</button></form></div>\n"
        + "</body>\n</html>\n";
    byte[] body = page.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    sendGzippedIfAccepted(ex, body);
  }

  /** Sends body, gzip-compressed when the request accepts gzip, as a compressing server does. */
  private static void sendGzippedIfAccepted(HttpExchange ex, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Vary", "Accept-Encoding");
    if (acceptsGzip(ex)) {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
        gzip.write(body);
      }
      body = zipped.toByteArray();
      ex.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
  }

  private void sendDownload(HttpExchange ex, String id, String name) throws IOException {
    Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
    File dir = new File(root, "file/" + id);
    File data = dataFile(dir);
    if (data == null || !data.getName().equals(name)) {
      sendText(ex, 404, "no such file");
      return;
    }
    File keyFile = new File(dir, KEY_FILE);
    String key = keyFile.isFile()
        ? new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim() : "none";
    String token = tokens.get(id);
    if (token == null || !token.equals(form.get("csrf_token")) || !key.equals(form.get("download_key"))) {
      sendText(ex, 403, "forbidden: wrong csrf_token or download_key");
      return;
    }
    ex.getResponseHeaders().set("Content-Type", contentType(data.getName()));
    sendGzippedIfAccepted(ex, Files.readAllBytes(data.toPath()));
  }

  /** The one regular file of dir besides download_key.txt and dot files, or null. */
  private static File dataFile(File dir) {
    File[] files = dir.listFiles();
    File found = null;
    for (File f : (files == null) ? new File[0] : files) {
      if (f.isFile() && !f.getName().equals(KEY_FILE) && !f.getName().startsWith(".")) {
        if (found != null) {
          return null;
        }
        found = f;
      }
    }
    return found;
  }

  private static void sendFile(HttpExchange ex, File file) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
    long length = file.length();
    ex.sendResponseHeaders(200, (length == 0) ? -1 : length);
    if (length > 0) {
      try (OutputStream out = ex.getResponseBody()) {
        Files.copy(file.toPath(), out);
      }
    }
  }

  private static void sendText(HttpExchange ex, int code, String text) throws IOException {
    byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
  }

  private static String contentType(String name) {
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    switch (ext) {
      case "json": return "application/json";
      case "html": case "htm": return "text/html; charset=utf-8";
      case "txt": return "text/plain; charset=utf-8";
      case "png": return "image/png";
      case "jpg": case "jpeg": return "image/jpeg";
      case "gif": return "image/gif";
      case "bmp": return "image/bmp";
      case "webp": return "image/webp";
      case "zip": return "application/zip";
      case "rar": return "application/vnd.rar";
      case "mp3": return "audio/mpeg";
      case "wav": return "audio/x-wav";
      default: return "application/octet-stream";
    }
  }

  private static boolean acceptsGzip(HttpExchange ex) {
    List<String> values = ex.getRequestHeaders().get("Accept-Encoding");
    return values != null && values.toString().toLowerCase(Locale.US).contains("gzip");
  }

  private static Map<String, String> parseForm(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      String name = decode((eq < 0) ? pair : pair.substring(0, eq));
      String value = decode((eq < 0) ? "" : pair.substring(eq + 1));
      if (name != null && value != null && !name.isEmpty()) {
        form.put(name, value);
      }
    }
    return form;
  }

  /** URL-decodes UTF-8 ('+' is a space); null when malformed. */
  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (IllegalArgumentException | UnsupportedEncodingException e) {
      return null;
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private String newToken() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) >= 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java webstub.WebStub <folder> [port]");
      System.exit(2);
    }
    WebStub stub = new WebStub(new File(args[0]));
    stub.start((args.length > 1) ? Integer.parseInt(args[1]) : 18080);
    System.out.println("WebStub serving " + stub.root + " at " + stub.baseUrl());
    Thread.currentThread().join();
  }
}
