package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationVerifierTest {
  @TempDir Path root;

  static String sha1(String text) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))); }
  static void write(Path file, String text) throws Exception { Files.createDirectories(file.getParent()); Files.writeString(file, text); }

  @Test void countsMissingAndChangedFiles() throws Exception {
    LocalPaths paths = new LocalPaths(root);
    Path game = paths.game;
    String index = "{\"objects\":{\"a\":{\"hash\":\"" + sha1("A") + "\"},\"b\":{\"hash\":\"" + sha1("B") + "\"},\"same\":{\"hash\":\"" + sha1("A") + "\"}}}";
    write(game.resolve("versions/1.20.1/1.20.1.jar"), "client");
    write(game.resolve("versions/1.20.1/1.20.1.json"), "{\"id\":\"1.20.1\",\"downloads\":{\"client\":{\"sha1\":\"" + sha1("client") + "\"}},"
        + "\"assetIndex\":{\"id\":\"5\",\"sha1\":\"" + sha1(index) + "\"},\"libraries\":[{\"downloads\":{\"artifact\":{\"path\":\"org/lib.jar\",\"sha1\":\"" + sha1("lib") + "\"}}},"
        + "{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"downloads\":{\"artifact\":{\"path\":\"org/mac.jar\"}}}]}");
    write(game.resolve("libraries/org/lib.jar"), "lib");
    write(game.resolve("assets/indexes/5.json"), index);
    for (String object : List.of("A", "B")) write(game.resolve("assets/objects/" + sha1(object).substring(0, 2) + "/" + sha1(object)), object);
    write(game.resolve("versions/1.20.1-forge-47.4.10/1.20.1-forge-47.4.10.json"), "{\"inheritsFrom\":\"1.20.1\",\"libraries\":[{\"name\":\"x.y:boot:1\"}]}");
    write(game.resolve("libraries/x/y/boot/1/boot-1.jar"), "boot");
    InstallationVerifier verifier = new InstallationVerifier(paths);
    InstallationVerifier.Result clean = verifier.verify(message -> {});
    assertEquals(0, clean.broken(), clean.message());
    assertEquals(6, clean.checked());

    write(game.resolve("versions/1.20.1/1.20.1.jar"), "patched");
    Files.delete(game.resolve("assets/objects/" + sha1("B").substring(0, 2) + "/" + sha1("B")));
    InstallationVerifier.Result damaged = verifier.verify(message -> {});
    assertEquals(2, damaged.broken());
    assertEquals(List.of("• Повреждён: Minecraft 1.20.1.jar", "• Нет файла: Ресурс " + sha1("B")), damaged.examples());
  }

  @Test void missingVanillaProfileIsOneProblemAndStops() throws Exception {
    InstallationVerifier.Result result = new InstallationVerifier(new LocalPaths(root)).verify(message -> {});
    assertEquals(new InstallationVerifier.Result(0, 1, List.of("• Нет метаданных: 1.20.1.json")), result);
  }
}
