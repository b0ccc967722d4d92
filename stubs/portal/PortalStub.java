// Stand-in for the PIV Network portal, for trying the launcher on this machine. It is not the portal:
// it serves only what the launcher calls (build catalog and files, device sign-in, account, appearance
// cloud, news, server status, health), from a data folder and from memory, on 127.0.0.1.
// Run: java stubs/portal/PortalStub.java [port] [data folder] [upload folder]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class PortalStub {
  static final Set<String> TOP = Set.of("mods", "config", "defaultconfigs", "resourcepacks", "shaderpacks");
  static final Set<String> KINDS = Set.of("skin", "cape", "elytra");
  static final long TOKEN_SECONDS = 3600, CODE_SECONDS = 600, MAX_PNG = 2 * 1024 * 1024;
  static final SecureRandom RANDOM = new SecureRandom();

  record Device(String userCode, Instant expires, boolean confirmed) {}
  record Session(String access, String refresh, Instant accessExpires) {}

  final Path data, uploads;
  final int port;
  final Map<String, Device> devices = new ConcurrentHashMap<>();
  final Map<String, Session> byAccess = new ConcurrentHashMap<>(), byRefresh = new ConcurrentHashMap<>();

  PortalStub(int port, Path data, Path uploads) { this.port = port; this.data = data; this.uploads = uploads; }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    Path data = Path.of(args.length > 1 ? args[1] : "stubs/portal/data").toAbsolutePath();
    Path uploads = args.length > 2 ? Files.createDirectories(Path.of(args[2])) : Files.createTempDirectory("piv-portal-uploads-");
    if (!Files.isDirectory(data.resolve("builds"))) throw new IllegalArgumentException("No builds/ in data folder " + data);
    new PortalStub(port, data, uploads).start();
  }

  void start() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try { route(exchange); }
      catch (Exception e) { e.printStackTrace(); send(exchange, 500, error("Ошибка тестового портала: " + e)); }
      finally { exchange.close(); }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("PIV portal stand-in on http://127.0.0.1:" + port + "/  data: " + data + "  uploads: " + uploads);
  }

  void route(HttpExchange ex) throws Exception {
    String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
    if (method.equals("GET") && path.equals("/api/health")) send(ex, 200, "{\"status\":\"ok\"}");
    else if (method.equals("GET") && path.equals("/api/v1/launcher/builds")) send(ex, 200, catalog());
    else if (method.equals("GET") && path.startsWith("/api/v1/launcher/files/")) buildFile(ex, path.substring("/api/v1/launcher/files/".length()));
    else if (method.equals("GET") && path.equals("/api/public/news")) send(ex, 200, Files.readString(data.resolve("news.json")));
    else if (method.equals("GET") && path.equals("/api/public/server/status")) send(ex, 200, Files.readString(data.resolve("status.json")));
    else if (method.equals("POST") && path.equals("/api/launcher/device/start")) deviceStart(ex);
    else if (method.equals("GET") && path.equals("/link")) confirm(ex);
    else if (method.equals("POST") && path.equals("/api/launcher/device/poll")) poll(ex);
    else if (method.equals("POST") && path.equals("/api/launcher/token/refresh")) refresh(ex);
    else if (path.equals("/api/launcher/logout") || path.equals("/api/launcher/me") || path.startsWith("/api/appearance")) authorized(ex, method, path);
    else send(ex, 404, error("Не найдено: " + path));
  }

  // --- build catalog and files ---

  String catalog() throws Exception {
    List<String> builds = new ArrayList<>();
    try (Stream<Path> dirs = Files.list(data.resolve("builds"))) {
      for (Path dir : dirs.filter(Files::isDirectory).sorted().toList()) {
        Properties p = new Properties();
        try (var reader = Files.newBufferedReader(dir.resolve("build.properties"), StandardCharsets.UTF_8)) { p.load(reader); }
        List<String> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
          for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
            String rel = dir.relativize(file).toString().replace('\\', '/');
            if (!rel.contains("/") || !TOP.contains(rel.substring(0, rel.indexOf('/')))) continue;
            byte[] bytes = Files.readAllBytes(file);
            files.add("{\"path\":" + q(rel) + ",\"size\":" + bytes.length + ",\"sha256\":" + q(hex("SHA-256", bytes)) + "}");
          }
        }
        builds.add("{\"id\":" + q(dir.getFileName().toString()) + ",\"enabled\":" + !"false".equals(p.getProperty("enabled"))
            + ",\"name\":" + q(p.getProperty("name")) + ",\"description\":" + q(p.getProperty("description", ""))
            + ",\"minecraft\":\"1.20.1\",\"forge\":\"47.4.10\",\"serverName\":" + q(p.getProperty("serverName"))
            + ",\"serverAddress\":" + q(p.getProperty("serverAddress")) + ",\"files\":[" + String.join(",", files) + "]}");
      }
    }
    return "{\"schemaVersion\":1,\"builds\":[" + String.join(",", builds) + "]}";
  }

  void buildFile(HttpExchange ex, String rest) throws IOException {
    int slash = rest.indexOf('/');
    Path root = data.resolve("builds").normalize();
    Path dir = slash > 0 ? root.resolve(rest.substring(0, slash)).normalize() : null;
    Path file = dir == null ? null : dir.resolve(rest.substring(slash + 1)).normalize();
    if (dir == null || !dir.getParent().equals(root) || !file.startsWith(dir) || !Files.isRegularFile(file)) { send(ex, 404, error("Файл сборки не найден")); return; }
    byte[] bytes = Files.readAllBytes(file);
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  // --- device sign-in and tokens ---

  void deviceStart(HttpExchange ex) throws IOException {
    String deviceCode = token(), userCode = userCode();
    devices.put(deviceCode, new Device(userCode, Instant.now().plusSeconds(CODE_SECONDS), false));
    String host = ex.getRequestHeaders().getFirst("Host");
    host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
    System.out.println("Sign-in code " + userCode + ": confirm it with  curl 'http://127.0.0.1:" + port + "/link?code=" + userCode + "'");
    send(ex, 200, "{\"deviceCode\":" + q(deviceCode) + ",\"userCode\":" + q(userCode) + ",\"verificationUri\":"
        + q("https://" + host + "/link?code=" + userCode) + ",\"interval\":3,\"expiresIn\":" + CODE_SECONDS + "}");
  }

  void confirm(HttpExchange ex) throws IOException {
    String query = ex.getRequestURI().getQuery();
    String code = query != null && query.startsWith("code=") ? query.substring(5).trim().toUpperCase() : "";
    for (var entry : devices.entrySet()) {
      Device d = entry.getValue();
      if (d.userCode().equals(code) && Instant.now().isBefore(d.expires())) {
        devices.put(entry.getKey(), new Device(d.userCode(), d.expires(), true));
        System.out.println("Sign-in code " + code + " confirmed");
        sendText(ex, 200, "Код " + code + " подтверждён. Вернись в лаунчер.\n");
        return;
      }
    }
    sendText(ex, 404, "Код не найден или истёк.\n");
  }

  void poll(HttpExchange ex) throws IOException {
    String deviceCode = field(body(ex), "deviceCode");
    Device d = deviceCode == null ? null : devices.get(deviceCode);
    if (d == null) { send(ex, 400, error("Неизвестный код устройства")); return; }
    if (!Instant.now().isBefore(d.expires())) { devices.remove(deviceCode); send(ex, 410, error("Срок действия кода истёк")); return; }
    if (!d.confirmed()) { send(ex, 202, "{\"status\":\"pending\"}"); return; }
    devices.remove(deviceCode);
    send(ex, 200, tokens(newSession()));
  }

  void refresh(HttpExchange ex) throws IOException {
    String refresh = field(body(ex), "refreshToken");
    Session old = refresh == null ? null : byRefresh.remove(refresh);
    if (old == null) { send(ex, 401, error("Сессия не найдена")); return; }
    byAccess.remove(old.access());
    send(ex, 200, tokens(newSession()));
  }

  Session newSession() {
    Session s = new Session(token(), token(), Instant.now().plusSeconds(TOKEN_SECONDS));
    byAccess.put(s.access(), s); byRefresh.put(s.refresh(), s);
    return s;
  }

  static String tokens(Session s) {
    return "{\"accessToken\":" + q(s.access()) + ",\"refreshToken\":" + q(s.refresh()) + ",\"expiresIn\":" + TOKEN_SECONDS + "}";
  }

  // --- bearer calls: logout, account, appearance ---

  void authorized(HttpExchange ex, String method, String path) throws IOException {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    Session s = header != null && header.startsWith("Bearer ") ? byAccess.get(header.substring(7)) : null;
    if (s == null || !Instant.now().isBefore(s.accessExpires())) { send(ex, 401, error("Требуется вход в PIV ID")); return; }
    if (method.equals("POST") && path.equals("/api/launcher/logout")) {
      byAccess.remove(s.access()); byRefresh.remove(s.refresh());
      send(ex, 200, "{}");
    } else if (method.equals("GET") && path.equals("/api/launcher/me")) {
      Properties a = new Properties();
      try (var reader = Files.newBufferedReader(data.resolve("account.properties"), StandardCharsets.UTF_8)) { a.load(reader); }
      send(ex, 200, "{\"pivId\":" + q(a.getProperty("pivId")) + ",\"displayName\":" + q(a.getProperty("displayName"))
          + ",\"minecraftNick\":" + q(a.getProperty("minecraftNick")) + ",\"pass\":{\"active\":" + "true".equals(a.getProperty("pass.active"))
          + ",\"expiresAtUtc\":" + q(a.getProperty("pass.expiresAtUtc", "")) + "}}");
    } else if (method.equals("GET") && path.equals("/api/appearance")) {
      List<String> assets = new ArrayList<>();
      for (String kind : List.of("skin", "cape", "elytra")) {
        Path file = uploads.resolve(kind + ".png");
        if (Files.isRegularFile(file)) assets.add(q(kind) + ":{\"sha256\":" + q(hex("SHA-256", Files.readAllBytes(file))) + "}");
      }
      Path model = uploads.resolve("model.txt");
      send(ex, 200, "{\"assets\":{" + String.join(",", assets) + "},\"model\":" + q(Files.isRegularFile(model) ? Files.readString(model) : "default") + "}");
    } else if (method.equals("PUT") && path.equals("/api/appearance/model")) {
      String model = field(body(ex), "model");
      if (!"slim".equals(model) && !"default".equals(model)) { send(ex, 400, error("Неизвестная модель")); return; }
      Files.writeString(uploads.resolve("model.txt"), model);
      send(ex, 200, "{}");
    } else {
      String[] parts = path.substring("/api/appearance/".length()).split("/");
      String kind = parts[0];
      if (!KINDS.contains(kind) || parts.length > 2 || parts.length == 2 && !parts[1].equals("file")) { send(ex, 404, error("Не найдено: " + path)); return; }
      Path file = uploads.resolve(kind + ".png");
      if (parts.length == 2 && method.equals("GET")) {
        if (!Files.isRegularFile(file)) { send(ex, 404, error("Файл не загружен")); return; }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
      } else if (parts.length == 1 && method.equals("POST")) {
        byte[] png;
        try (InputStream in = ex.getRequestBody()) { png = in.readNBytes((int) MAX_PNG + 1); }
        if (png.length > MAX_PNG || png.length < 8 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') { send(ex, 400, error("Нужен PNG до 2 МБ")); return; }
        Files.write(file, png);
        send(ex, 200, "{}");
      } else if (parts.length == 1 && method.equals("DELETE")) {
        Files.deleteIfExists(file);
        send(ex, 200, "{}");
      } else send(ex, 405, error("Метод не поддерживается"));
    }
  }

  // --- helpers ---

  static String body(HttpExchange ex) throws IOException {
    try (InputStream in = ex.getRequestBody()) { return new String(in.readNBytes(65536), StandardCharsets.UTF_8); }
  }

  /** Reads a string field of a flat JSON object, which is all the launcher sends here. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  static String token() {
    byte[] bytes = new byte[36]; RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static String userCode() {
    String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 8; i++) { if (i == 4) b.append('-'); b.append(letters.charAt(RANDOM.nextInt(letters.length()))); }
    return b.toString();
  }

  static String hex(String algorithm, byte[] bytes) {
    try { return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes)); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  static String q(String value) {
    if (value == null) return "null";
    StringBuilder b = new StringBuilder("\"");
    for (char c : value.toCharArray()) {
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    return b.append('"').toString();
  }

  static String error(String message) { return "{\"error\":" + q(message) + "}"; }

  static void send(HttpExchange ex, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  static void sendText(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
