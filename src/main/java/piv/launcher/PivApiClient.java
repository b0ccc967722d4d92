/*
 * Links the launcher to a PIV ID account and manages that account's profile and appearance files
 * over the portal's HTTP API. beginLink starts a device link, and poll is called until the user
 * confirms it in the browser; the confirmed response supplies the access token, the refresh token
 * and, through refreshAccount, the profile. On a later start, restore reads the refresh token from
 * the vault and renews the session. Every authorized request goes through send, which renews an
 * expired access token first. Any failed renewal or profile fetch calls clear, which wipes the
 * tokens, the profile and the vault.
 */
package piv.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Минимальный API-клиент PIV Launch: привязка устройства, профиль и внешность.
 */
public final class PivApiClient {
    /**
     * interval is clamped by beginLink to 3–20 seconds; expiresIn is passed through as the server
     * sent it.
     */
    public record Link(String deviceCode, String userCode, URI verificationUri, int interval, int expiresIn) {}
    public record Account(String pivId, String displayName, String minecraftNick, boolean activePass, String expiry) {}

    /**
     * With redirects disabled, a 3xx answer reaches the callers as an ordinary status code, and
     * their non-200 checks turn it into an error.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(9))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final Settings settings;
    private final PivTokenVault vault;
    private volatile String refreshToken;
    private volatile String accessToken;
    /**
     * EPOCH makes linked() false and makes the first authorized send renew the session.
     */
    private volatile Instant tokenExpiry = Instant.EPOCH;
    private volatile Account account;

    public PivApiClient(Settings settings) { this(settings, new LocalPaths()); }
    public PivApiClient(Settings settings, LocalPaths paths) {
        this.settings = settings; vault = new PivTokenVault(paths);
    }
    public Account account() { return account; }
    /**
     * All three must hold: a profile is loaded, an access token exists, and it has not yet
     * expired.
     */
    public boolean linked() { return account != null && accessToken != null && Instant.now().isBefore(tokenExpiry); }

    /**
     * Returns false when the vault holds no token. Any exception from renewal or the profile fetch
     * also returns false, and clear() then deletes the stored token as well.
     */
    public boolean restore() {
        try {
            refreshToken = vault.load();
            if (refreshToken == null) return false;
            renewSession();
            refreshAccount();
            return true;
        } catch (Exception ex) {
            clear();
            return false;
        }
    }

    /**
     * Each successful renewal replaces the refresh token with the one the server returns. The
     * method is synchronized, so concurrent renewals on one client take turns.
     */
    private synchronized void renewSession() throws IOException, InterruptedException {
        if (refreshToken == null) throw new IOException("Сессия PIV ID истекла — подключи лаунчер заново.");
        HttpResponse<byte[]> response = send("/api/launcher/token/refresh", "POST",
                jsonBody("{\"refreshToken\":\"" + refreshToken + "\"}"), "application/json", false);
        // Any status other than 200, such as a revoked or expired refresh token, ends the whole
        // session, including the stored copy.
        if (response.statusCode() != 200) {
            clear();
            throw new IOException("Сессия PIV ID истекла — войди через сайт снова.");
        }
        Map<String, Object> value = parsed(response);
        String nextAccess = Json.str(value.get("accessToken"));
        String nextRefresh = Json.str(value.get("refreshToken"));
        if (nextAccess.length() < 40 || nextRefresh.length() < 40) {
        throw new IOException("Сервер вернул неверные токены");
        }
        refreshToken = nextRefresh;
        // If the save fails, this run keeps working with the new token in memory, but the vault is
        // left with whatever it held before.
        try { vault.save(nextRefresh); } catch (IOException ignored) { /* токен уже активен в памяти */ }
        accessToken = nextAccess;
        // The lifetime is shortened by 40 seconds but kept at no less than 60 seconds: expiresIn
        // 900 gives 860 seconds, while expiresIn 80 gives 40, which is raised to 60.
        tokenExpiry = Instant.now().plusSeconds(Math.max(60, ((Number) value.get("expiresIn")).longValue() - 40));
    }

    /**
     * API paths start with "/", so resolve replaces the portal's path. A portal with a non-root
     * path is therefore rejected instead of being silently dropped.
     */
    private URI url(String path) {
        URI base = Settings.validatePortal(settings.portal);
        if (!base.getPath().isEmpty() && !base.getPath().equals("/"))
            throw new IllegalArgumentException("Адрес портала должен быть корнем HTTPS-сайта.");
        return base.resolve(path);
    }

    /**
     * Any decoding or shape failure becomes an IOException that carries the HTTP status.
     */
    private static Map<String, Object> parsed(HttpResponse<byte[]> response) throws IOException {
        try { return Json.obj(Json.parse(new String(response.body(), StandardCharsets.UTF_8))); }
        catch (Exception ex) { throw new IOException("Неверный ответ PIV Network (HTTP " + response.statusCode() + ")", ex); }
    }

    private HttpResponse<byte[]> send(String path, String method, byte[] body, String contentType,
                                      boolean authorized) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(url(path)).timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json");
        if (contentType != null) request.header("Content-Type", contentType);
        if (authorized) {
            // The token is renewed when it is missing or when the current time has reached the
            // expiry.
            if (accessToken == null || !Instant.now().isBefore(tokenExpiry)) renewSession();
            request.header("Authorization", "Bearer " + accessToken);
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Uses the server's "error" string when the body has one, and otherwise falls back to the bare
     * status code.
     */
    private static String message(HttpResponse<byte[]> response) {
        try {
            Object value = parsed(response).get("error");
            if (value instanceof String text) return text;
        } catch (Exception ignored) {}
        return "PIV Network вернул HTTP " + response.statusCode();
    }

    private static byte[] jsonBody(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public Link beginLink() throws IOException, InterruptedException {
        HttpResponse<byte[]> response = send("/api/launcher/device/start", "POST", jsonBody("{}"),
                "application/json", false);
        if (response.statusCode() != 200) throw new IOException(message(response));
        Map<String, Object> value = parsed(response);
        String deviceCode = Json.str(value.get("deviceCode"));
        URI verification = URI.create(Json.str(value.get("verificationUri")));
        // The verification page must use HTTPS and the portal's own host, checked
        // case-insensitively, so the user is only sent to the portal.
        if (!verification.getHost().equalsIgnoreCase(url("/").getHost())
                || !verification.getScheme().equalsIgnoreCase("https"))
            throw new IOException("Сервер прислал неверный адрес привязки");
        return new Link(deviceCode, Json.str(value.get("userCode")),
                verification,
                Math.max(3, Math.min(20, ((Number) value.get("interval")).intValue())),
                ((Number) value.get("expiresIn")).intValue());
    }

    /** Возвращает профиль, когда пользователь подтвердил устройство в браузере. */
    public Account poll(Link link) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = send("/api/launcher/device/poll", "POST",
                jsonBody("{\"deviceCode\":\"" + link.deviceCode() + "\"}"), "application/json", false);
        // A 202 answer means the user has not confirmed yet, and null tells the caller to poll
        // again after the interval.
        if (response.statusCode() == 202) return null;
        if (response.statusCode() != 200) throw new IOException(message(response));
        Map<String, Object> value = parsed(response);
        String newAccessToken = Json.str(value.get("accessToken"));
        int expiresIn = ((Number) value.get("expiresIn")).intValue();
        // Tokens lasting under 60 seconds are refused. An accepted one is trusted for 20 seconds
        // less, so expiresIn 600 gives 580 seconds.
        if (newAccessToken.length() < 40 || expiresIn < 60) throw new IOException("Неверный токен PIV ID");
        accessToken = newAccessToken;
        tokenExpiry = Instant.now().plusSeconds(expiresIn - 20);
        // The refresh token is optional here. If it is absent or shorter than 40 characters, the
        // previous value is kept and nothing is saved.
        String receivedRefresh = value.get("refreshToken") instanceof String text ? text : "";
        if (receivedRefresh.length() >= 40) {
            refreshToken = receivedRefresh;
            try { vault.save(receivedRefresh); } catch (IOException ignored) {}
        }
        // If the profile cannot be fetched, the link is undone completely instead of leaving a
        // half-linked state.
        try { return refreshAccount(); }
        catch (IOException | InterruptedException ex) { clear(); throw ex; }
    }

    /**
     * A missing or non-object "pass" is read as an empty map, which gives activePass false and an
     * empty expiry.
     */
    public Account refreshAccount() throws IOException, InterruptedException {
        HttpResponse<byte[]> response = send("/api/launcher/me", "GET", null, null, true);
        if (response.statusCode() != 200) { clear(); throw new IOException(message(response)); }
        Map<String, Object> value = parsed(response);
        Object pass = value.get("pass");
        Map<String, Object> passMap = pass instanceof Map<?, ?> ? Json.obj(pass) : Map.of();
        account = new Account(Json.str(value.get("pivId")), Json.str(value.get("displayName")),
                Json.str(value.get("minecraftNick")), Boolean.TRUE.equals(passMap.get("active")),
                passMap.get("expiresAtUtc") instanceof String s ? s : "");
        return account;
    }

    /**
     * An expired session is renewed first so that logout can carry a valid bearer token. Failures
     * are ignored, and the local state is cleared in every case.
     */
    public void unlink() {
        try {
            if (refreshToken != null && !linked()) renewSession();
            if (linked()) send("/api/launcher/logout", "POST",
                    jsonBody("{\"refreshToken\":\"" + (refreshToken == null ? "" : refreshToken) + "\"}"),
                    "application/json", true);
        } catch (Exception ignored) { /* сервер мог быть временно недоступен; локально отключаем всегда */ }
        clear();
    }

    private void clear() { accessToken = null; refreshToken = null; tokenExpiry = Instant.EPOCH; account = null; vault.delete(); }

    public Map<String, Object> appearanceManifest() throws IOException, InterruptedException {
        HttpResponse<byte[]> response = send("/api/appearance", "GET", null, null, true);
        if (response.statusCode() != 200) throw new IOException(message(response));
        return parsed(response);
    }

    /**
     * The file is validated locally before any bytes are sent. The upload path is the lower-case
     * kind name, as in /api/appearance/skin for a SKIN kind.
     */
    public void upload(AppearanceManager.Kind kind, Path file) throws IOException, InterruptedException {
        AppearanceManager.inspect(file, kind);
        HttpResponse<byte[]> response = send("/api/appearance/" + kind.name().toLowerCase(Locale.ROOT),
                "POST", Files.readAllBytes(file), "image/png", true);
        if (response.statusCode() != 200) throw new IOException(message(response));
    }

    public void remove(AppearanceManager.Kind kind) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = send("/api/appearance/" + kind.name().toLowerCase(Locale.ROOT),
                "DELETE", null, null, true);
        if (response.statusCode() != 200) throw new IOException(message(response));
    }

    public void setModel(boolean slim) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = send("/api/appearance/model", "PUT",
                jsonBody("{\"model\":\"" + (slim ? "slim" : "default") + "\"}"), "application/json", true);
        if (response.statusCode() != 200) throw new IOException(message(response));
    }

    /**
     * Asset entries in the manifest are keyed by lower-case kind name. A kind is skipped when it
     * has no entry or when the local file already matches the listed SHA-256. Returns the number
     * of files replaced.
     */
    public int downloadAppearance(AppearanceManager appearance) throws IOException, InterruptedException {
        Map<String, Object> manifest = appearanceManifest();
        Map<String, Object> assets = Json.obj(manifest.get("assets"));
        int changed = 0;
        for (AppearanceManager.Kind kind : AppearanceManager.Kind.values()) {
            String name = kind.name().toLowerCase(Locale.ROOT);
            if (!(assets.get(name) instanceof Map)) continue;
            String expected = Json.str(Json.obj(assets.get(name)).get("sha256"));
            Path target = appearance.file(kind);
            // The comparison ignores case because HexFormat produces lower-case hex, while the
            // manifest may use either case.
            if (Files.isRegularFile(target) && expected.equalsIgnoreCase(sha256(target))) continue;
            HttpResponse<byte[]> response = send("/api/appearance/" + name + "/file", "GET", null, null, true);
            if (response.statusCode() != 200) throw new IOException("Не удалось загрузить " + kind.title + ": " + message(response));
            // The cap is MAX_PNG_BYTES, 2,097,152 bytes, the same as for a local import.
            if (response.body().length > AppearanceManager.MAX_PNG_BYTES) throw new IOException("Сервер прислал слишком большой PNG");
            // The download goes to a temporary file, so the real asset is replaced only after the
            // hash and image checks pass. The finally block removes the temporary file on every
            // path.
            Path temporary = Files.createTempFile("piv-appearance-", ".png");
            try {
                Files.write(temporary, response.body());
                if (!expected.equalsIgnoreCase(sha256(temporary)))
                    throw new IOException("Ошибка целостности " + kind.title);
                AppearanceManager.inspect(temporary, kind);
                appearance.importPng(kind, temporary);
                changed++;
            } finally { Files.deleteIfExists(temporary); }
        }
        // Only "slim" and "default" change the model; any other value, or none, leaves the current
        // setting.
        if ("slim".equals(manifest.get("model"))) appearance.setSlim(true);
        else if ("default".equals(manifest.get("model"))) appearance.setSlim(false);
        return changed;
    }

    /**
     * Reads the file in 8 KiB chunks and returns the 64-character lower-case hex digest.
     */
    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) { throw new IOException(ex); }
    }
}
