package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftInstallerTest {
  static final String SHA1 = "0123456789abcdef0123456789abcdef01234567";

  @Test void downloadsMustBeHttpsOnListedHostsWithSha1() {
    MinecraftInstaller.checkDownload("https://libraries.minecraft.net/a/b.jar", SHA1);
    for (String url : List.of("http://libraries.minecraft.net/a.jar", "https://evil.example/a.jar", "https://libraries.minecraft.net.evil.example/a.jar", "https://user@libraries.minecraft.net/a.jar"))
      assertThrows(IllegalArgumentException.class, () -> MinecraftInstaller.checkDownload(url, SHA1), url);
    assertThrows(IllegalArgumentException.class, () -> MinecraftInstaller.checkDownload("https://libraries.minecraft.net/a.jar", "xyz"));
  }

  @Test void safePathRules() {
    assertTrue(MinecraftInstaller.safePath("org/x/y.jar"));
    for (String bad : List.of("", "/org/y.jar", "org\\y.jar", "c:/y.jar", "org/../y.jar", "org/./y.jar", "org//y.jar", "org/", "org/y?.jar"))
      assertFalse(MinecraftInstaller.safePath(bad), bad);
  }

  static Map<String, Object> library(String rules) { return Json.obj(Json.parse("{\"rules\":" + rules + "}")); }

  @Test void windowsRules() {
    assertTrue(MinecraftInstaller.appliesWindows(Map.of()));
    assertTrue(MinecraftInstaller.appliesWindows(library("[{\"action\":\"allow\",\"os\":{\"name\":\"windows\"}}]")));
    assertFalse(MinecraftInstaller.appliesWindows(library("[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]")));
    assertTrue(MinecraftInstaller.appliesWindows(library("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}]")));
    assertFalse(MinecraftInstaller.appliesWindows(library("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"windows\"}}]")));
    assertTrue(MinecraftInstaller.appliesWindows(library("[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}]")));
    assertFalse(MinecraftInstaller.appliesWindows(library("[{\"action\":\"allow\",\"os\":{\"arch\":\"arm64\"}}]")));
    assertFalse(MinecraftInstaller.appliesWindows(library("[{\"action\":\"allow\",\"os\":{\"name\":\"windows\",\"version\":\"^10\\\\.\"}}]")));
  }

  @Test void forgeNeedsVanillaFirst(@TempDir Path root) {
    assertEquals("Сначала установи Minecraft 1.20.1.", assertThrows(IllegalStateException.class, () -> new MinecraftInstaller(new LocalPaths(root)).installForge(message -> {})).getMessage());
  }
}
