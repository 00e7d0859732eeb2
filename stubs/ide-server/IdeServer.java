// IDE stand-in: a small HTTP server in place of the plugin IDE, serving only what PPK Player calls
// (pairing, build polling, project files, .ppk downloads) from a storage folder, on 127.0.0.1.
// Run: java stubs/ide-server/IdeServer.java PORT STORAGE_DIR [CODE]   (PORT 0 picks a free one)
// A build is a file STORAGE_DIR/projects/ID/build/NAME.ppk; project files lie in STORAGE_DIR/projects/ID.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class IdeServer {
  private final Path projects;
  private final String pairingCode;
  private final Set<String> paired = ConcurrentHashMap.newKeySet();
  /** Build path to the size and time it had when it was last handed out. */
  private final Map<Path, String> handedOut = new ConcurrentHashMap<>();
  private String baseUrl;

  IdeServer(Path storage, String pairingCode) {
    this.projects = storage.resolve("projects").toAbsolutePath().normalize();
    this.pairingCode = pairingCode;
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: java IdeServer.java PORT STORAGE_DIR [CODE]");
      System.exit(2);
    }
    String code = args.length > 2 ? args[2].toUpperCase() : randomCode();
    IdeServer ide = new IdeServer(Paths.get(args[1]), code);
    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    ide.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", exchange -> {
      try {
        ide.handle(exchange);
      } catch (Exception e) {
        send(exchange, 500, json("success", false, "error", String.valueOf(e)));
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("IDE stand-in at " + ide.baseUrl + " pairing code " + code);
    System.out.flush();
  }

  private static String randomCode() {
    String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    SecureRandom random = new SecureRandom();
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 6; i++) {
      code.append(chars.charAt(random.nextInt(chars.length())));
    }
    return code.toString();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if (path.equals("/api/v1/player.php")) {
      String action = query.getOrDefault("action", "");
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      switch (action) {
        case "pair": {
          String code = field(body, "code");
          if (pairingCode.equals(code)) {
            paired.add(code);
            System.out.println("Paired " + field(body, "device_name"));
            send(exchange, 200, json("success", true));
          } else {
            send(exchange, 200, json("success", false, "error", "Invalid pairing code"));
          }
          return;
        }
        case "unpair":
          paired.remove(field(body, "code"));
          send(exchange, 200, json("success", true));
          return;
        case "poll":
          poll(exchange, query.get("code"));
          return;
        default:
          send(exchange, 400, json("success", false, "error", "Unknown action: " + action));
          return;
      }
    }
    if (path.equals("/api/v1/files.php")) {
      files(exchange, query.get("project_id"), query.get("file"));
      return;
    }
    if (path.startsWith("/storage/projects/")) {
      Path file = inside(projects, path.substring("/storage/projects/".length()));
      if (file != null && Files.isRegularFile(file)) {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, Files.readAllBytes(file));
      } else {
        send(exchange, 404, json("success", false, "error", "Not found"));
      }
      return;
    }
    send(exchange, 404, json("success", false, "error", "Not found"));
  }

  /** Hands out, once, the first build that is new or changed since it was last handed out. */
  private void poll(HttpExchange exchange, String code) throws IOException {
    if (code == null || !paired.contains(code)) {
      send(exchange, 200, json("success", false, "error", "Not paired"));
      return;
    }
    List<Path> builds = new ArrayList<>();
    if (Files.isDirectory(projects)) {
      try (Stream<Path> ids = Files.list(projects)) {
        for (Path project : (Iterable<Path>) ids.sorted()::iterator) {
          Path buildDir = project.resolve("build");
          if (!Files.isDirectory(buildDir)) {
            continue;
          }
          try (Stream<Path> files = Files.list(buildDir)) {
            files.filter(f -> f.toString().endsWith(".ppk") && Files.isRegularFile(f))
                .sorted().forEach(builds::add);
          }
        }
      }
    }
    for (Path build : builds) {
      String stamp = Files.size(build) + "@" + Files.getLastModifiedTime(build).toMillis();
      if (stamp.equals(handedOut.get(build))) {
        continue;
      }
      handedOut.put(build, stamp);
      String projectId = build.getParent().getParent().getFileName().toString();
      String name = build.getFileName().toString().replaceFirst("\\.ppk$", "");
      String plugin = json("type", "ppk", "plugin_name", name, "project_id", projectId,
          "ppk_url", baseUrl + "/storage/projects/" + projectId + "/build/" + name + ".ppk");
      send(exchange, 200, "{\"success\":true,\"has_plugin\":true,\"plugin\":" + plugin + "}");
      return;
    }
    send(exchange, 200, json("success", true, "has_plugin", false));
  }

  /** A project's file list, or with a file name that file's content. */
  private void files(HttpExchange exchange, String projectId, String name) throws IOException {
    Path project = projectId == null ? null : inside(projects, projectId);
    if (project == null || !Files.isDirectory(project)) {
      send(exchange, 404, json("success", false, "error", "Project not found"));
      return;
    }
    if (name == null) {
      StringBuilder list = new StringBuilder();
      try (Stream<Path> files = Files.walk(project)) {
        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
          String relative = project.relativize(file).toString().replace('\\', '/');
          list.append(list.length() == 0 ? "" : ",").append('"').append(escape(relative)).append('"');
        }
      }
      send(exchange, 200, "{\"success\":true,\"files\":[" + list + "]}");
      return;
    }
    Path file = inside(project, name);
    if (file == null || !Files.isRegularFile(file)) {
      send(exchange, 404, json("success", false, "error", "File not found"));
      return;
    }
    String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    send(exchange, 200, json("success", true, "content", content));
  }

  /** The path below base, or null where it would leave base. */
  private static Path inside(Path base, String relative) {
    Path path = base.resolve(relative).normalize();
    return path.startsWith(base) && !path.equals(base) ? path : null;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw == null) {
      return values;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  /** A string field of a flat JSON object, enough for the player's request bodies. */
  private static String field(String body, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
    return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
  }

  /** A flat JSON object from name, value pairs; strings are quoted, booleans are not. */
  private static String json(Object... pairs) {
    StringBuilder out = new StringBuilder("{");
    for (int i = 0; i < pairs.length; i += 2) {
      out.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":");
      Object value = pairs[i + 1];
      out.append(value instanceof String ? "\"" + escape((String) value) + "\"" : value);
    }
    return out.append('}').toString();
  }

  private static String escape(String text) {
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        default:
          if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
