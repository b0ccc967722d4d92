/*
 * Tests Settings persistence and the portal check: a save and load round trip, reading an older
 * settings.json that uses other key names, and validatePortal allowing only https, or http to a
 * loopback host.
 */
package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
  @TempDir Path root;

  @Test void saveThenLoadGivesSameValues() throws Exception {
    LocalPaths paths = new LocalPaths(root);
    Settings settings = new Settings();
    settings.nickname = "Steve_1"; settings.portal = "https://portal.example/"; settings.ram = 12; settings.selectedBuild = "tech";
    settings.save(paths);
    Settings loaded = Settings.load(paths);
    assertEquals(List.of("Steve_1", "https://portal.example/", 12, "tech"), List.of(loaded.nickname, loaded.portal, loaded.ram, loaded.selectedBuild));
  }

  @Test void importsOldSettingsWithPortalMigratedAndRamClamped() throws Exception {
    LocalPaths paths = new LocalPaths(root);
    Files.createDirectories(root);
    // The older file uses MinecraftNick, PortalUrl and RamGb. The expected result keeps the nick,
    // replaces the localhost:5184 portal with DEFAULT_PORTAL, and lowers 64 GB of RAM to 32.
    Files.writeString(root.resolve("settings.json"), "{\"MinecraftNick\":\"Old_Nick\",\"PortalUrl\":\"http://localhost:5184/\",\"RamGb\":64}");
    Settings loaded = Settings.load(paths);
    assertEquals(List.of("Old_Nick", Settings.DEFAULT_PORTAL, 32), List.of(loaded.nickname, loaded.portal, loaded.ram));
  }

  @Test void portalMustBeHttpsOrLocalHttp() {
    // An accepted address must come back from toString exactly as given, trailing slash included.
    for (String ok : List.of("https://portal.example/", "http://127.0.0.1:8765/", "http://localhost:8765/"))
      assertEquals(ok, Settings.validatePortal(ok).toString());
    // The rejected addresses are: http to a host that is not local, a scheme other than http or
    // https, user info, a fragment, text that is not a URL, and https with an empty host.
    for (String bad : List.of("http://portal.example/", "ftp://portal.example/", "https://user@portal.example/", "https://portal.example/#x", "not a url", "https:///path"))
      assertThrows(IllegalArgumentException.class, () -> Settings.validatePortal(bad), bad);
  }
}
