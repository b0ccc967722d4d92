/*
 * Downloads and installs one fixed Minecraft client version and one fixed Forge version into the
 * directories held by LocalPaths. installVanilla reads the version manifest, then fetches the
 * version JSON, client jar, Windows libraries and asset objects. Each file goes through download,
 * which checks the URL against an HTTPS host allowlist and verifies an expected SHA-1 before
 * moving the file into place. installVanilla writes a marker file as its last step, and status()
 * reads that marker. installForge refuses to run until status() reports vanilla, needs a ready
 * Java from JavaProbe, then fetches the hash-pinned Forge installer and runs it as a child
 * process.
 */
package piv.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class MinecraftInstaller {
    static final String MC = "1.20.1";
    static final String FORGE = "47.4.10";
    /**
     * Resolves to "1.20.1-forge-47.4.10", the version directory the Forge installer is expected to
     * create; both status() and installForge look for its JSON. FORGE_URL repeats these numbers
     * literally, so changing MC or FORGE also means changing FORGE_URL and FORGE_SHA1.
     */
    static final String PROFILE = MC + "-forge-" + FORGE;
    private static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String FORGE_URL = "https://maven.minecraftforge.net/net/minecraftforge/forge/1.20.1-47.4.10/forge-1.20.1-47.4.10-installer.jar";
    private static final String FORGE_SHA1 = "66bfea9963bfa60d88bab6b2750e74a958392715";

    /**
     * Hosts are compared for exact equality with URI.getHost(), so a subdomain or any other host
     * is refused; checkDownload and getText both consult this set.
     */
    private static final Set<String> HOSTS = Set.of(
            "piston-meta.mojang.com",
            "launchermeta.mojang.com",
            "piston-data.mojang.com",
            "launcher.mojang.com",
            "libraries.minecraft.net",
            "resources.download.minecraft.net",
            "maven.minecraftforge.net"
    );

    private final LocalPaths paths;
    private final HttpClient http;

    public MinecraftInstaller(LocalPaths paths) {
        this.paths = paths;
        // Redirects are never followed, so a 3xx reply surfaces as a non-200 error instead of
        // leading to a host outside HOSTS.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(25))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public record Status(boolean vanilla, boolean forge) {}

    /**
     * vanilla also needs the marker that installVanilla writes only after every file is in place,
     * so an interrupted install still reports false; forge can be true only when vanilla is.
     */
    public Status status() {
        boolean vanilla = Files.isRegularFile(paths.game.resolve("versions/" + MC + "/" + MC + ".json"))
                && Files.isRegularFile(paths.game.resolve("versions/" + MC + "/" + MC + ".jar"))
                && Files.exists(paths.instance.resolve("minecraft-1.20.1-installed.json"));
        boolean forge = vanilla && Files.isRegularFile(paths.game.resolve("versions/" + PROFILE + "/" + PROFILE + ".json"));
        return new Status(vanilla, forge);
    }

    public static boolean validSha1(String value) {
        // Accepts exactly 40 hex digits in either case; null gives false.
        return value != null && value.matches("[a-fA-F0-9]{40}");
    }

    /**
     * Accepts only a relative, forward-slash path: rejects blank, backslashes, colons, a leading
     * slash, empty segments, "." or ".." segments and the characters <>|?*. For example
     * "com/x/y.jar" passes while "../y.jar" and "a//b" fail.
     */
    public static boolean safePath(String value) {
        if (value == null || value.isBlank()
                || value.contains("\\")
                || value.contains(":")
                || value.startsWith("/")) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so "a/" splits into "a" and "" and is
        // rejected.
        for (String part : value.split("/", -1)) {
            if (part.isEmpty()
                    || part.equals(".")
                    || part.equals("..")
                    || part.matches(".*[<>|?*\\\\].*")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws the unchecked IllegalArgumentException when the scheme is not https, the host is not
     * listed, the hash is malformed or the URL carries user info.
     */
    static void checkDownload(String url, String sha1) {
        URI uri = URI.create(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !HOSTS.contains(uri.getHost())
                || !validSha1(sha1)
                || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("Недопустимый URL или SHA1 загрузки: " + url);
        }
    }

    /**
     * Used only for the version manifest, which has no known hash; only host and scheme are
     * checked, and the body must come back with status 200 and at most 5,000,000 characters.
     */
    private String getText(String url) throws Exception {
        URI uri = URI.create(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !HOSTS.contains(uri.getHost())) {
            throw new SecurityException("Неизвестный сервер загрузки");
        }
        HttpResponse<String> response = http.send(
                HttpRequest.newBuilder(uri)
                        .header("User-Agent", "PIVLauncher-Java/0.3")
                        .timeout(Duration.ofMinutes(2))
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofString()
        );
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " при получении метаданных");
        }
        if (response.body().length() > 5_000_000) {
            throw new IOException("Слишком большие метаданные");
        }
        return response.body();
    }

    /**
     * Reuses an existing destination whose hash already matches, which makes reruns resume
     * cheaply. Otherwise it streams into a sibling ".download.tmp" file, verifies it, and moves it
     * over the destination. As a result the destination is replaced only by content that passed
     * the hash check.
     */
    private void download(String url, String sha1, Path destination) throws Exception {
        checkDownload(url, sha1);
        Files.createDirectories(destination.getParent());
        if (Files.isRegularFile(destination) && sha1.equalsIgnoreCase(sha1(destination))) {
            return;
        }

        Path temp = destination.resolveSibling(destination.getFileName() + ".download.tmp");
        try {
            HttpResponse<InputStream> response = http.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", "PIVLauncher-Java/0.3")
                            .timeout(Duration.ofMinutes(15))
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofInputStream()
            );
            if (response.statusCode() != 200) {
                // The unread body stream is closed so the connection is released before the error
                // is thrown.
                response.body().close();
                throw new IOException("HTTP " + response.statusCode() + " загрузки " + destination.getFileName());
            }

            long downloaded = 0L;
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(temp)) {
                byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    downloaded += read;
                    // The limit is 1,073,741,824 bytes, checked before the chunk that would cross
                    // it is written.
                    if (downloaded > 1024L * 1024L * 1024L) {
                        throw new IOException("Файл больше 1 ГБ");
                    }
                    out.write(buffer, 0, read);
                }
            }
            if (!sha1.equalsIgnoreCase(sha1(temp))) {
                throw new IOException("Контрольная сумма SHA-1 не совпала: " + destination.getFileName());
            }
            // After a successful move the temp path no longer exists, so the finally block's
            // delete is a no-op; after any failure it removes the partial file.
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * HexFormat.of() yields lowercase hex, and callers compare with equalsIgnoreCase so uppercase
     * expected hashes still match.
     */
    private static String sha1(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * A library with no rules applies. Otherwise it starts disallowed, and each matching rule sets
     * the result from its action, so the last matching rule wins. Example: an allow rule without
     * os, then a disallow for os name "osx", gives true, because the second rule does not match.
     * The arch value is a regex searched in "x86_64".
     */
    static boolean appliesWindows(Map<String, Object> library) {
        if (!library.containsKey("rules")) {
            return true;
        }
        boolean allowed = false;
        for (Object raw : Json.arr(library.get("rules"))) {
            Map<String, Object> rule = Json.obj(raw);
            boolean matches = true;
            if (rule.containsKey("os")) {
                Map<String, Object> os = Json.obj(rule.get("os"));
                if (os.containsKey("name") && !"windows".equals(os.get("name"))) {
                    matches = false;
                }
                if (os.containsKey("arch") && !Pattern.compile((String) os.get("arch")).matcher("x86_64").find()) {
                    matches = false;
                }
                if (os.containsKey("version")) {
                    // Rules restricted to an OS version are treated as not matching.
                    matches = false;
                }
            }
            if (matches) {
                allowed = "allow".equals(rule.get("action"));
            }
        }
        return allowed;
    }

    /**
     * The order matters: the version JSON must be on disk before it is parsed for the client,
     * libraries and asset index, and the marker is written only after all of them.
     */
    public void installVanilla(Consumer<String> status) throws Exception {
        paths.ensure();
        status.accept("Получаем список версий Minecraft от Mojang…");
        Map<String, Object> manifest = Json.obj(Json.parse(getText(MANIFEST)));
        Map<String, Object> versionInfo = null;
        for (Object raw : Json.arr(manifest.get("versions"))) {
            Map<String, Object> item = Json.obj(raw);
            if (MC.equals(item.get("id"))) {
                versionInfo = item;
                break;
            }
        }
        if (versionInfo == null) {
            throw new IOException("Minecraft " + MC + " не найден в списке Mojang");
        }

        Path jsonPath = paths.game.resolve("versions/" + MC + "/" + MC + ".json");
        download(Json.str(versionInfo.get("url")), Json.str(versionInfo.get("sha1")), jsonPath);
        Map<String, Object> json = Json.obj(Json.parse(Files.readString(jsonPath)));
        // The id is checked even though the file's SHA-1 came from the manifest, so a manifest
        // entry pointing at another version is caught.
        if (!MC.equals(json.get("id"))) {
            throw new IOException("Неверная версия Mojang");
        }

        Map<String, Object> client = Json.obj(Json.obj(json.get("downloads")).get("client"));
        status.accept("Скачиваем игровой клиент " + MC + "…");
        download(Json.str(client.get("url")), Json.str(client.get("sha1")), paths.game.resolve("versions/" + MC + "/" + MC + ".jar"));

        // Keyed by relative path, so duplicate artifacts collapse to one download; a later put
        // keeps the first insertion position but replaces the artifact.
        Map<String, Map<String, Object>> libraries = new LinkedHashMap<>();
        for (Object raw : Json.arr(json.get("libraries"))) {
            Map<String, Object> library = Json.obj(raw);
            // Libraries that have no downloads section are skipped even when their rules allow
            // Windows.
            if (!appliesWindows(library) || !library.containsKey("downloads")) {
                continue;
            }
            Map<String, Object> downloads = Json.obj(library.get("downloads"));
            if (downloads.containsKey("artifact")) {
                addLib(libraries, Json.obj(downloads.get("artifact")));
            }
            if (downloads.containsKey("classifiers")) {
                Map<String, Object> natives = Json.obj(downloads.get("classifiers"));
                if (natives.containsKey("natives-windows")) {
                    addLib(libraries, Json.obj(natives.get("natives-windows")));
                }
            }
        }

        int total = libraries.size();
        int completed = 0;
        for (Map.Entry<String, Map<String, Object>> entry : libraries.entrySet()) {
            Map<String, Object> artifact = entry.getValue();
            download(
                    Json.str(artifact.get("url")),
                    Json.str(artifact.get("sha1")),
                    paths.game.resolve("libraries").resolve(entry.getKey())
            );
            completed++;
            // Reports every fifth library and the last one; with 23 libraries the updates are 5,
            // 10, 15, 20 and 23.
            if (completed % 5 == 0 || completed == total) {
                status.accept("Библиотеки: " + completed + " / " + total);
            }
        }

        Map<String, Object> assetIndex = Json.obj(json.get("assetIndex"));
        String assetId = Json.str(assetIndex.get("id"));
        // The id becomes a file name, so it is limited to letters, digits, "_", "." and "-" to
        // keep separators out of the path.
        if (!assetId.matches("[A-Za-z0-9_.-]{1,64}")) {
            throw new IOException("Некорректный идентификатор ресурсов");
        }
        Path assetIndexPath = paths.game.resolve("assets/indexes/" + assetId + ".json");
        status.accept("Получаем индекс ресурсов…");
        download(Json.str(assetIndex.get("url")), Json.str(assetIndex.get("sha1")), assetIndexPath);
        Map<String, Object> objectsJson = Json.obj(Json.obj(Json.parse(Files.readString(assetIndexPath))).get("objects"));
        // Many asset names can share one content hash, so the set downloads each object once.
        Set<String> hashes = new LinkedHashSet<>();
        for (Object raw : objectsJson.values()) {
            String hash = Json.str(Json.obj(raw).get("hash"));
            // Validating here also guarantees that substring(0, 2) works and that the URL and path
            // built from the hash contain only hex. Example: hash "ab12…" goes to
            // "assets/objects/ab/ab12…".
            if (!validSha1(hash)) {
                throw new IOException("Повреждённый индекс ресурсов");
            }
            hashes.add(hash);
        }

        int assetsDone = 0;
        for (String hash : hashes) {
            String prefix = hash.substring(0, 2);
            download(
                    "https://resources.download.minecraft.net/" + prefix + "/" + hash,
                    hash,
                    paths.game.resolve("assets/objects/" + prefix + "/" + hash)
            );
            assetsDone++;
            if (assetsDone % 100 == 0 || assetsDone == hashes.size()) {
                status.accept("Ресурсы: " + assetsDone + " / " + hashes.size());
            }
        }

        // Writing this marker is what turns status().vanilla() true.
        Files.writeString(
                paths.instance.resolve("minecraft-1.20.1-installed.json"),
                "{\"installed\":true,\"version\":\"" + MC + "\"}\n"
        );
        status.accept("Minecraft " + MC + " установлен!");
    }

    /**
     * Rejects any path that fails safePath before it is used to resolve a file under the libraries
     * directory.
     */
    private static void addLib(Map<String, Map<String, Object>> target, Map<String, Object> artifact) {
        String path = Json.str(artifact.get("path"));
        if (!safePath(path)) {
            throw new IllegalArgumentException("Небезопасный путь библиотеки");
        }
        target.put(path, artifact);
    }

    public void installForge(Consumer<String> status) throws Exception {
        if (!status().vanilla()) {
            throw new IllegalStateException("Сначала установи Minecraft " + MC + ".");
        }
        // The installer jar is started with the executable found by JavaProbe, so the check must
        // pass before anything runs.
        JavaProbe.Result java = JavaProbe.check(paths);
        if (!java.ready()) {
            throw new IllegalStateException("Для Forge нужна Java 17 (установленная в старом PIV Launcher тоже подойдёт).");
        }

        Path installer = paths.instance.resolve("installers/forge-" + MC + "-" + FORGE + "-installer.jar");
        status.accept("Загружаем Forge " + FORGE + "…");
        download(FORGE_URL, FORGE_SHA1, installer);

        Path profiles = paths.game.resolve("launcher_profiles.json");
        // A minimal profiles file is created only when absent, so an existing one is kept as it
        // is.
        if (!Files.exists(profiles)) {
            Files.writeString(profiles, "{\"profiles\":{},\"settings\":{},\"version\":3}");
        }

        status.accept("Запускаем официальный Forge installer…");
        ProcessBuilder builder = new ProcessBuilder(
                java.executable(), "-jar", installer.toString(), "--installClient", paths.game.toString()
        );
        builder.directory(paths.game.toFile()).redirectErrorStream(true);
        Process process = builder.start();
        String output;
        // Stdout is read on its own thread while waiting, so the child cannot stall on a full output
        // pipe and the timed wait still runs. Stderr is merged into the same stream. toString uses
        // the platform default charset; after a timeout the log holds what was read so far.
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(read);
            } catch (IOException ignored) {
                // What was read so far still goes to the log.
            }
        });
        reader.start();
        // The reader thread is joined only when the child finished; after a timeout the log holds
        // whatever the thread had buffered by then.
        boolean finished = process.waitFor(15, TimeUnit.MINUTES);
        if (finished) reader.join();
        output = read.toString();
        Path logs = paths.game.resolve("logs");
        Files.createDirectories(logs);
        // The log is written before the result is checked, so both timeouts and failures leave
        // output to inspect.
        Files.writeString(logs.resolve("piv-forge-install.log"), output);

        if (!finished) {
            process.destroyForcibly();
            throw new IOException("Forge installer превысил время ожидания.");
        }
        // Success needs both exit code 0 and the Forge profile JSON, which is the same file
        // status() checks for forge.
        if (process.exitValue() != 0 || !Files.isRegularFile(
                paths.game.resolve("versions/" + PROFILE + "/" + PROFILE + ".json")
        )) {
            throw new IOException("Forge installer завершился с ошибкой. Проверь game/logs/piv-forge-install.log");
        }
        status.accept("Forge установлен!");
    }
}
