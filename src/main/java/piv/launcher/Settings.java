/*
 * Holds the launcher settings and keeps them in a properties file. load starts from the field
 * defaults. If the properties file is missing, it imports values from an older settings.json; if
 * the file exists, it reads its values instead. Each value is validated, and a bad one keeps the
 * earlier value. save checks every field first, then writes a temp file and moves it into place.
 */
package piv.launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.regex.Pattern;

public final class Settings {
    public String nickname = "";
    public static final String DEFAULT_PORTAL = "https://launcher-portal.example/";
    public String portal = DEFAULT_PORTAL;
    /** Заменяет старые локальные адреса портала на адрес по умолчанию. */
    public static String migratePortal(String value) {
        String text = value == null ? "" : value.trim();
        // Only these four exact spellings of a local port-5184 address are mapped to the default
        // portal. Any other value comes back trimmed, and null comes back as an empty string.
        if (text.equalsIgnoreCase("http://127.0.0.1:5184") || text.equalsIgnoreCase("http://127.0.0.1:5184/") || text.equalsIgnoreCase("http://localhost:5184") || text.equalsIgnoreCase("http://localhost:5184/")) return DEFAULT_PORTAL;
        return text;
    }
    public int ram = 6;
    public String selectedBuild = "main";

    /**
     * Matches 3 to 16 Latin letters, digits or underscores, so "ab" and "a-b-c" fail and
     * "Steve_01" passes.
     */
    public static boolean validNick(String nick) { return nick != null && nick.matches("[A-Za-z0-9_]{3,16}"); }

    public static URI validatePortal(String text) {
        try {
            URI uri = URI.create(text.trim());
            String scheme = uri.getScheme();
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null
                    || (!"https".equalsIgnoreCase(scheme) && (!"http".equalsIgnoreCase(scheme)
                    || (!"localhost".equalsIgnoreCase(uri.getHost()) && !"127.0.0.1".equals(uri.getHost())))))
                throw new IllegalArgumentException("Нужен HTTPS либо http://127.0.0.1 для локального теста.");
            return uri;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Неверный адрес PIV Network: " + e.getMessage());
        }
    }

    public static Settings load(LocalPaths paths) {
        Settings s = new Settings();
        Path oldLauncher = paths.root.resolve("settings.json");
        // Import from the old JSON runs only when no properties file exists yet, so it can never
        // overwrite saved values.
        if (!Files.exists(paths.javaSettings) && Files.isRegularFile(oldLauncher)) {
            try {
                String json = Files.readString(oldLauncher, StandardCharsets.UTF_8);
                // Each regex takes the first match only, and a quoted value that contains an
                // escaped quote does not match.
                var nick = Pattern.compile("\\\"MinecraftNick\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").matcher(json);
                var portal = Pattern.compile("\\\"PortalUrl\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").matcher(json);
                var ram = Pattern.compile("\\\"RamGb\\\"\\s*:\\s*(\\d+)").matcher(json);
                if (nick.find() && validNick(nick.group(1))) s.nickname = nick.group(1);
                if (portal.find()) try { String migrated = migratePortal(portal.group(1)); validatePortal(migrated); s.portal = migrated; } catch (Exception ignored) {}
                // RAM is clamped to 2 to 32, so 64 becomes 32 and 1 becomes 2. A number too large
                // for int throws and is swallowed by the outer catch.
                if (ram.find()) s.ram = Math.max(2, Math.min(32, Integer.parseInt(ram.group(1))));
            } catch (Exception ignored) {}
        }
        if (Files.isRegularFile(paths.javaSettings)) {
            var p = new Properties();
            try (var reader = Files.newBufferedReader(paths.javaSettings, StandardCharsets.UTF_8)) {
                p.load(reader);
                if (validNick(p.getProperty("nickname"))) s.nickname = p.getProperty("nickname");
                // The current portal is the fallback, so a missing key still goes through
                // migration and validation.
                try { String migrated = migratePortal(p.getProperty("portal", s.portal)); validatePortal(migrated); s.portal = migrated; } catch (Exception ignored) {}
                // A non-numeric ram value throws here, which skips the build line below and leaves
                // selectedBuild at "main".
                s.ram = Math.max(2, Math.min(32, Integer.parseInt(p.getProperty("ram", "6"))));
                if (BuildCatalog.validBuildId(p.getProperty("build", "main"))) s.selectedBuild = p.getProperty("build", "main");
            } catch (Exception ignored) {}
        }
        return s;
    }

    public void save(LocalPaths paths) throws IOException {
        // An empty or blank nickname is allowed; only a non-blank invalid one is rejected.
        if (!nickname.isBlank() && !validNick(nickname)) throw new IllegalArgumentException("Ник: от 3 до 16 латинских букв, цифр или _. ");
        validatePortal(portal);
        if (!BuildCatalog.validBuildId(selectedBuild)) throw new IllegalArgumentException("Invalid build ID");
        if (ram < 2 || ram > 32) throw new IllegalArgumentException("RAM: 2–32 ГБ.");
        paths.ensure();
        var p = new Properties();
        p.setProperty("nickname", nickname);
        p.setProperty("portal", portal);
        p.setProperty("ram", Integer.toString(ram));
        p.setProperty("build", selectedBuild);
        // The temp file is placed next to the target so the atomic move below can replace it in
        // one step.
        Path tmp = paths.javaSettings.resolveSibling("settings-java.properties.tmp");
        try (var writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) { p.store(writer, "PIV Java Launcher"); }
        try { Files.move(tmp, paths.javaSettings, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) { Files.move(tmp, paths.javaSettings, StandardCopyOption.REPLACE_EXISTING); }
    }
}
