package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildCatalogTest {
  @TempDir Path root;
  final TestPortal portal = new TestPortal();
  final BuildCatalog catalog = new BuildCatalog();

  BuildCatalogTest() throws IOException {}
  @AfterEach void stop() { portal.close(); }

  static BuildCatalog.PackFile file(String path, String content) throws Exception {
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    return new BuildCatalog.PackFile(path, bytes.length, PivApiClientTest.sha256(bytes));
  }
  static String json(BuildCatalog.PackFile f) { return "{\"path\":\"" + f.path() + "\",\"size\":" + f.size() + ",\"sha256\":\"" + f.sha256() + "\"}"; }
  static String build(String id, String extra, String forge, String files) {
    return "{\"id\":\"" + id + "\"" + extra + ",\"name\":\"Build " + id + "\",\"minecraft\":\"1.20.1\",\"forge\":\"" + forge
        + "\",\"serverName\":\"PIV\",\"serverAddress\":\"play.example:25565\",\"files\":" + files + "}";
  }

  @Test void fetchKeepsOnlyEnabledBuildsForThisForge() throws Exception {
    var mod = file("mods/a.jar", "A");
    portal.on("GET /api/v1/launcher/builds", 200, "{\"schemaVersion\":1,\"builds\":[" + build("main", "", "47.4.10", "[" + json(mod) + "]") + ","
        + build("off", ",\"enabled\":false", "47.4.10", "[]") + "," + build("old", "", "47.3.0", "[]") + "]}");
    List<BuildCatalog.Build> builds = catalog.fetch(portal.settings());
    assertEquals(1, builds.size());
    assertEquals("main", builds.get(0).id());
    assertEquals(List.of(mod), builds.get(0).files());
  }

  @Test void fetchRefusesUnsafePathsAndUnknownSchema() throws Exception {
    portal.on("GET /api/v1/launcher/builds", 200, "{\"schemaVersion\":1,\"builds\":[" + build("main", "", "47.4.10", "[" + json(file("mods/../evil.jar", "E")) + "]") + "]}");
    assertEquals("Небезопасный путь сборки: mods/../evil.jar", assertThrows(IOException.class, () -> catalog.fetch(portal.settings())).getMessage());
    portal.on("GET /api/v1/launcher/builds", 200, "{\"schemaVersion\":2,\"builds\":[]}");
    assertEquals("Неизвестный формат каталога", assertThrows(IOException.class, () -> catalog.fetch(portal.settings())).getMessage());
  }

  @Test void packPathAndServerRules() {
    for (String ok : List.of("mods/a-1.0.jar", "config/x/y/z.toml", "defaultconfigs/a.json5", "resourcepacks/p.zip", "shaderpacks/s.zip"))
      assertTrue(BuildCatalog.validPackPath(ok), ok);
    for (String bad : List.of("mods", "saves/a.jar", "mods/sub/a.jar", "mods/a.zip", "config/a.exe", "config/con.txt", "config/aux.cfg.txt",
        "config/a\\b.toml", "config/c:b.toml", "config/.hidden.toml", "config/a.toml.", "config//a.toml", "config/a;b.toml"))
      assertFalse(BuildCatalog.validPackPath(bad), bad);
    assertEquals("play.example:25565", BuildCatalog.safeServer("play.example:25565"));
    for (String bad : List.of("-x.example", "x_y.example", "x.example:123456", "x.example/path", ""))
      assertThrows(IllegalArgumentException.class, () -> BuildCatalog.safeServer(bad), bad);
  }

  BuildCatalog.Build mainBuild(BuildCatalog.PackFile... files) throws Exception {
    return new BuildCatalog.Build("main", "Main", "", "1.20.1", "47.4.10", "PIV", "play.example", List.of(files));
  }

  @Test void syncDownloadsKeepsUserEditsAndDeletesDroppedFiles() throws Exception {
    LocalPaths paths = new LocalPaths(root, "main");
    portal.on("GET /api/v1/launcher/files/main/mods/a.jar", 200, "A").on("GET /api/v1/launcher/files/main/config/b.toml", 200, "B")
        .on("GET /api/v1/launcher/files/main/config/c.toml", 200, "C");
    var a = file("mods/a.jar", "A"); var c = file("config/c.toml", "C");
    BuildCatalog.SyncResult first = catalog.sync(portal.settings(), mainBuild(a, file("config/b.toml", "B"), c), paths, message -> {});
    assertEquals(3, first.downloaded());
    assertEquals("A", Files.readString(paths.managedMods.resolve("a.jar")));
    assertEquals("B", Files.readString(paths.game.resolve("config/b.toml")));
    assertEquals(3, catalog.sync(portal.settings(), mainBuild(a, file("config/b.toml", "B"), c), paths, message -> {}).upToDate());

    Files.writeString(paths.game.resolve("config/b.toml"), "mine");
    portal.on("GET /api/v1/launcher/files/main/config/b.toml", 200, "B2");
    BuildCatalog.SyncResult third = catalog.sync(portal.settings(), mainBuild(a, file("config/b.toml", "B2")), paths, message -> {});
    assertEquals(1, third.preserved());
    assertEquals(List.of("Сохранён изменённый пользователем файл: config/b.toml"), third.warnings());
    assertEquals("mine", Files.readString(paths.game.resolve("config/b.toml")));
    assertFalse(Files.exists(paths.game.resolve("config/c.toml")));
  }

  @Test void syncRefusesWrongBodiesAndLeavesNoTempFile() throws Exception {
    LocalPaths paths = new LocalPaths(root, "main");
    portal.on("GET /api/v1/launcher/files/main/mods/a.jar", 200, "X");
    assertEquals("SHA256/размер файла не совпал: mods/a.jar", assertThrows(IOException.class,
        () -> catalog.sync(portal.settings(), mainBuild(file("mods/a.jar", "A")), paths, message -> {})).getMessage());
    portal.on("GET /api/v1/launcher/files/main/mods/a.jar", 200, "AAAA");
    assertEquals("Превышен заявленный размер mods/a.jar", assertThrows(IOException.class,
        () -> catalog.sync(portal.settings(), mainBuild(file("mods/a.jar", "A")), paths, message -> {})).getMessage());
    try (Stream<Path> left = Files.list(paths.managedMods)) { assertEquals(List.of(), left.toList()); }
  }
}
