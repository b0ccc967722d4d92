// Stand-in for Mojang's and Forge's download servers, for trying the launcher's installs on this machine.
// It is not those servers: it is an HTTPS proxy on 127.0.0.1 that accepts CONNECT for the launcher's
// download hosts and answers them itself, with a certificate it makes on first start (JDK keytool) and a
// truststore file for the launcher. What it serves it builds at start from the sources beside it: the
// version manifest, a 1.20.1 version JSON, the client jar (StubGame.java), small library jars, an asset
// index with a few objects, and the Forge installer jar (ForgeInstallerStub.java). Every sha1 and size it
// lists is computed from the bytes it serves.
// Run: java stubs/minecraft/DownloadStub.java [port] [work folder]

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

public final class DownloadStub {
  static final Set<String> HOSTS = Set.of("piston-meta.mojang.com", "launchermeta.mojang.com", "piston-data.mojang.com",
      "launcher.mojang.com", "libraries.minecraft.net", "resources.download.minecraft.net", "maven.minecraftforge.net");
  static final String PASSWORD = "pivstub";
  static final String FORGE_PATH = "/net/minecraftforge/forge/1.20.1-47.4.10/forge-1.20.1-47.4.10-installer.jar";

  /** host + path → bytes served. */
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  final Path sources, work;

  DownloadStub(Path sources, Path work) { this.sources = sources; this.work = work; }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
    Path work = Files.createDirectories(Path.of(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/piv-download-stub").toAbsolutePath());
    Path sources = Path.of(DownloadStub.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    DownloadStub stub = new DownloadStub(sources, work);
    stub.build();
    stub.serve(port);
  }

  // --- content ---

  void build() throws Exception {
    Path classes = compile(sources.resolve("StubGame.java"), "game");
    byte[] client = jar(Map.of("piv/stub/game/StubGame.class", Files.readAllBytes(classes.resolve("piv/stub/game/StubGame.class"))), null);
    byte[] installer = jar(Map.of("ForgeInstallerStub.class", Files.readAllBytes(compile(sources.resolve("ForgeInstallerStub.java"), "installer").resolve("ForgeInstallerStub.class"))), "ForgeInstallerStub");
    put("maven.minecraftforge.net", FORGE_PATH, installer);
    String clientUrl = put("piston-data.mojang.com", "/v1/objects/" + sha1(client) + "/client.jar", client);

    List<String> libraries = new ArrayList<>();
    libraries.add(library("piv.stub:stub-logging:1.0", "stub-logging-1.0.jar", "piv/stub/stub-logging/1.0/", null));
    libraries.add(library("piv.stub:stub-natives:1.0:natives-windows", "stub-natives-1.0-natives-windows.jar", "piv/stub/stub-natives/1.0/", "windows"));
    libraries.add(library("piv.stub:stub-natives:1.0:natives-macos", "stub-natives-1.0-natives-macos.jar", "piv/stub/stub-natives/1.0/", "osx"));

    List<String> objects = new ArrayList<>();
    // Mojang's asset index 5 lists thousands of objects; this one lists only these three.
    for (String[] asset : new String[][] {{"minecraft/lang/stub_ru.json", "{\"stub.hello\":\"Привет из ресурсов-заглушек\"}"},
        {"minecraft/sounds/stub/click.txt", "stand-in sound object"}, {"minecraft/textures/stub/icon.txt", "stand-in texture object"}}) {
      byte[] bytes = asset[1].getBytes(StandardCharsets.UTF_8);
      String hash = sha1(bytes);
      put("resources.download.minecraft.net", "/" + hash.substring(0, 2) + "/" + hash, bytes);
      objects.add(q(asset[0]) + ":{\"hash\":" + q(hash) + ",\"size\":" + bytes.length + "}");
    }
    byte[] index = ("{\"objects\":{" + String.join(",", objects) + "}}").getBytes(StandardCharsets.UTF_8);
    String indexUrl = put("piston-meta.mojang.com", "/v1/packages/" + sha1(index) + "/5.json", index);

    String game = "[\"--username\",\"${auth_player_name}\",\"--version\",\"${version_name}\",\"--gameDir\",\"${game_directory}\","
        + "\"--assetsDir\",\"${assets_root}\",\"--assetIndex\",\"${assets_index_name}\",\"--uuid\",\"${auth_uuid}\","
        + "\"--accessToken\",\"${auth_access_token}\",\"--clientId\",\"${clientid}\",\"--xuid\",\"${auth_xuid}\","
        + "\"--userType\",\"${user_type}\",\"--versionType\",\"${version_type}\","
        + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}],\"value\":\"--demo\"},"
        + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"has_custom_resolution\":true}}],\"value\":[\"--width\",\"${resolution_width}\",\"--height\",\"${resolution_height}\"]}]";
    // Mojang's 1.20.1 JSON puts a heap-dump option under the windows rule and also sets JNA, LWJGL
    // and Netty folders. This list sets a property of its own there instead and has none of those.
    String jvm = "[{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"windows\"}}],\"value\":\"-Dpiv.stub.windows=true\"},"
        + "{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"value\":[\"-XstartOnFirstThread\"]},"
        + "\"-Djava.library.path=${natives_directory}\",\"-Dminecraft.launcher.brand=${launcher_name}\","
        + "\"-Dminecraft.launcher.version=${launcher_version}\",\"-cp\",\"${classpath}\"]";
    // The real 1.20.1 version JSON also carries javaVersion, logging and releaseTime, which are
    // absent here. It names net.minecraft.client.main.Main as mainClass, not this class.
    byte[] version = ("{\"id\":\"1.20.1\",\"type\":\"release\",\"mainClass\":\"piv.stub.game.StubGame\","
        + "\"downloads\":{\"client\":{\"url\":" + q(clientUrl) + ",\"sha1\":" + q(sha1(client)) + ",\"size\":" + client.length + "}},"
        + "\"assetIndex\":{\"id\":\"5\",\"url\":" + q(indexUrl) + ",\"sha1\":" + q(sha1(index)) + ",\"size\":" + index.length + "},"
        + "\"libraries\":[" + String.join(",", libraries) + "],\"arguments\":{\"game\":" + game + ",\"jvm\":" + jvm + "}}").getBytes(StandardCharsets.UTF_8);
    String versionUrl = put("piston-meta.mojang.com", "/v1/packages/" + sha1(version) + "/1.20.1.json", version);
    // The real manifest lists every published release and snapshot, each with its release times
    // and compliance level. This one lists only 1.20.1, with id, type, url and sha1.
    put("piston-meta.mojang.com", "/mc/game/version_manifest_v2.json", ("{\"latest\":{\"release\":\"1.20.1\",\"snapshot\":\"1.20.1\"},"
        + "\"versions\":[{\"id\":\"1.20.1\",\"type\":\"release\",\"url\":" + q(versionUrl) + ",\"sha1\":" + q(sha1(version)) + "}]}").getBytes(StandardCharsets.UTF_8));
  }

  /** A small library jar behind an optional OS rule; its artifact entry points at libraries.minecraft.net. */
  String library(String name, String file, String dir, String os) throws Exception {
    byte[] bytes = jar(Map.of("piv-stub-library.txt", ("Stand-in library " + name + "\n").getBytes(StandardCharsets.UTF_8)), null);
    String url = put("libraries.minecraft.net", "/" + dir + file, bytes);
    return "{\"name\":" + q(name) + ",\"downloads\":{\"artifact\":{\"path\":" + q(dir + file) + ",\"url\":" + q(url)
        + ",\"sha1\":" + q(sha1(bytes)) + ",\"size\":" + bytes.length + "}}"
        + (os == null ? "" : ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":" + q(os) + "}}]") + "}";
  }

  Path compile(Path source, String name) throws IOException {
    Path out = Files.createDirectories(work.resolve("classes-" + name));
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", out.toString(), source.toString()) != 0)
      throw new IOException("Could not compile " + source);
    return out;
  }

  static byte[] jar(Map<String, byte[]> entries, String mainClass) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (mainClass != null) manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
      for (var entry : entries.entrySet()) { out.putNextEntry(new JarEntry(entry.getKey())); out.write(entry.getValue()); }
    }
    return bytes.toByteArray();
  }

  String put(String host, String path, byte[] bytes) { files.put(host + path, bytes); return "https://" + host + path; }

  // --- TLS, HTTPS and the CONNECT proxy ---

  SSLContext tls() throws Exception {
    Path keystore = work.resolve("stub-keystore.p12"), truststore = work.resolve("stub-truststore.p12");
    if (!Files.isRegularFile(keystore) || !Files.isRegularFile(truststore)) {
      Files.deleteIfExists(keystore); Files.deleteIfExists(truststore);
      String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), cert = work.resolve("stub.cer").toString();
      keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=PIV download stand-in", "-ext", "SAN=" + String.join(",", HOSTS.stream().map(h -> "dns:" + h).toList()),
          "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
      keytool(keytool, "-exportcert", "-alias", "stub", "-keystore", keystore.toString(), "-storepass", PASSWORD, "-file", cert);
      keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", truststore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) { store.load(in, PASSWORD.toCharArray()); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  static void keytool(String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
  }

  void serve(int port) throws Exception {
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls()));
    https.createContext("/", exchange -> {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      byte[] body = files.get(host + exchange.getRequestURI().getPath());
      System.out.println((body == null ? "404 " : "200 ") + host + exchange.getRequestURI().getPath());
      if (body == null) exchange.sendResponseHeaders(404, -1);
      else { exchange.sendResponseHeaders(200, body.length); exchange.getResponseBody().write(body); }
      exchange.close();
    });
    https.start();
    int internal = https.getAddress().getPort();
    ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Path truststore = work.resolve("stub-truststore.p12");
    System.out.println("Download stand-in: CONNECT proxy on 127.0.0.1:" + port + " for " + HOSTS.size() + " download hosts. Start the launcher with:");
    System.out.println("  java -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port + " -Djavax.net.ssl.trustStore=" + truststore
        + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -jar target/piv-launcher.jar");
    System.out.println("ready");
    while (true) {
      Socket client = proxy.accept();
      new Thread(() -> tunnel(client, internal)).start();
    }
  }

  /** Reads one CONNECT request and, for a listed host on 443, joins the client to the HTTPS server. */
  static void tunnel(Socket client, int internal) {
    try (client) {
      InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream();
      String request = head(in);
      String[] line = request.split("\r\n", 2)[0].split(" ");
      String target = line.length == 3 && line[0].equals("CONNECT") ? line[1] : "";
      if (!target.endsWith(":443") || !HOSTS.contains(target.substring(0, target.length() - 4))) {
        System.out.println("refused " + request.split("\r\n", 2)[0]);
        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      try (Socket server = new Socket(InetAddress.getLoopbackAddress(), internal)) {
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); out.flush();
        Thread up = new Thread(() -> pipe(in, server));
        up.start();
        pipe(server.getInputStream(), client);
        up.join();
      }
    } catch (Exception e) { System.out.println("tunnel ended: " + e); }
  }

  static String head(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && b.size() < 8192) {
      b.write(c);
      byte[] a = b.toByteArray();
      if (a.length >= 4 && a[a.length - 4] == '\r' && a[a.length - 3] == '\n' && a[a.length - 2] == '\r' && a[a.length - 1] == '\n') break;
    }
    return b.toString(StandardCharsets.ISO_8859_1);
  }

  static void pipe(InputStream from, Socket to) {
    try { from.transferTo(to.getOutputStream()); } catch (IOException ignored) {}
    try { to.shutdownOutput(); } catch (IOException ignored) {}
  }

  static String sha1(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)); }

  static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
