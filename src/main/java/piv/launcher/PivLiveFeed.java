/*
 * Polls the portal's public endpoints for a short news list and the game server status. Results
 * are kept in volatile fields that the getters return directly. refresh updates the two parts
 * independently: failed news loading keeps the previous list, while failed status loading resets
 * the status to offline.
 */
package piv.launcher;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Публичные данные из API PIV-сайта: новости и статус сервера. */
public final class PivLiveFeed {
    public record News(String title, String summary, String url) {}
    public record Status(boolean online, Integer players, Integer max, String address) {}

    /**
     * Short timeouts, 3 seconds to connect and 5 seconds per request, keep a slow portal from
     * stalling a refresh. Redirects are not followed.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NEVER).build();
    private final Settings settings;
    private volatile List<News> news = List.of();
    /**
     * This offline placeholder is what the getter returns before the first refresh.
     */
    private volatile Status status = new Status(false, null, null, "game.example");

    public PivLiveFeed(Settings settings) { this.settings = settings; }
    public List<News> news() { return news; }
    public Status status() { return status; }

    private Map<String, Object> get(String path) throws Exception {
        URI url = Settings.validatePortal(settings.portal).resolve(path);
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(url)
                .header("Accept", "application/json").timeout(Duration.ofSeconds(5)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // Bodies longer than 32,768 characters are rejected together with non-200 answers, before
        // any parsing.
        if (response.statusCode() != 200 || response.body().length() > 32_768)
            throw new IOException("PIV API ответил " + response.statusCode());
        return Json.obj(Json.parse(response.body()));
    }

    public void refresh() {
        try {
            Map<String, Object> value = get("/api/public/news");
            List<News> next = new ArrayList<>();
            for (Object item : Json.arr(value.get("items"))) {
                // At most 8 items are kept. Items whose title exceeds 100 characters or whose
                // summary exceeds 260 are skipped, not truncated.
                if (next.size() >= 8) break;
                Map<String, Object> source = Json.obj(item);
                String title = Json.str(source.get("title"));
                String summary = Json.str(source.get("summary"));
                String link = Json.str(source.get("url"));
                if (title.length() <= 100 && summary.length() <= 260)
                    next.add(new News(title, summary, link));
            }
            // The new list replaces the old one in a single write, as an unmodifiable copy, so
            // readers see either the old list or the new one.
            news = List.copyOf(next);
        } catch (Exception ignored) { /* при ошибке остаются прежние новости */ }
        try {
            Map<String, Object> value = get("/api/public/server/status");
            boolean online = Boolean.TRUE.equals(value.get("online"));
            // Player counts are reported only while the server is online; otherwise both are null.
            status = new Status(online, online ? number(value.get("playersOnline")) : null,
                    online ? number(value.get("playersMax")) : null, "game.example");
        } catch (Exception ignored) { status = new Status(false, null, null, "game.example"); }
    }

    /**
     * Returns null for non-numbers and for values outside 0–100,000. intValue truncates, so 12.7
     * becomes 12, while 150000 becomes null.
     */
    private static Integer number(Object value) {
        if (!(value instanceof Number n)) return null;
        int result = n.intValue();
        return result < 0 || result > 100_000 ? null : result;
    }
}
