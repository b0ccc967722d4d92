package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameLauncherTest {
  @TempDir Path root;

  @Test void startsForgeMainClassAndReportsFailedExit() throws Exception {
    LocalPaths paths = new LocalPaths(root, "main");
    Path versions = paths.game.resolve("versions");
    Files.createDirectories(versions.resolve("1.20.1"));
    Files.writeString(versions.resolve("1.20.1/1.20.1.json"), """
        {"id":"1.20.1","mainClass":"net.minecraft.client.main.Main","assetIndex":{"id":"5"},"libraries":[],
         "arguments":{"jvm":["-cp","${classpath}"],
          "game":["--username","${auth_player_name}","--gameDir","${game_directory}","--assetIndex","${assets_index_name}",
                  {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"}]}}""");
    Files.createDirectories(versions.resolve(MinecraftInstaller.PROFILE));
    Files.writeString(versions.resolve(MinecraftInstaller.PROFILE + "/" + MinecraftInstaller.PROFILE + ".json"), """
        {"id":"1.20.1-forge-47.4.10","inheritsFrom":"1.20.1","mainClass":"fake.Boot",
         "libraries":[{"name":"fake.group:boot:1.0"}],"arguments":{"game":["--launchTarget","forgeclient"]}}""");
    // A tiny main class, compiled here, stands in for Forge's bootstrap inside the name-only library.
    Path src = Files.createDirectories(root.resolve("src/fake")).resolve("Boot.java");
    Files.writeString(src, "package fake; public class Boot { public static void main(String[] a) { System.out.println(\"BOOT \" + String.join(\" \", a)); System.out.println(\"CP \" + System.getProperty(\"java.class.path\")); System.exit(3); } }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", root.resolve("classes").toString(), src.toString()));
    Path jar = paths.game.resolve("libraries/" + GameLauncher.mavenPath("fake.group:boot:1.0"));
    Files.createDirectories(jar.getParent());
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry("fake/Boot.class")); out.write(Files.readAllBytes(root.resolve("classes/fake/Boot.class")));
    }
    Files.write(versions.resolve("1.20.1/1.20.1.jar"), new byte[] {1, 2, 3});
    Settings settings = new Settings(); settings.nickname = "Steve_1"; settings.ram = 2;
    LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    Process process = new GameLauncher(paths).start(settings, messages::add).process();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertFalse(messages.poll(10, TimeUnit.SECONDS).startsWith("ERROR:"));
    String error = messages.poll(10, TimeUnit.SECONDS);
    assertTrue(error.startsWith("ERROR:") && error.contains("3"), error);
    String log = Files.readString(paths.game.resolve("logs/piv-game-latest.log"));
    assertTrue(log.contains("BOOT --username Steve_1 --gameDir " + paths.game + " --assetIndex 5 --launchTarget forgeclient"), log);
    assertFalse(log.contains("--demo"));
    Path named = versions.resolve(MinecraftInstaller.PROFILE + "/" + MinecraftInstaller.PROFILE + ".jar");
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(named));
    assertTrue(log.contains(java.io.File.pathSeparator + named + "\n"), log);
    assertFalse(log.contains(versions.resolve("1.20.1/1.20.1.jar").toString()), log);
    assertTrue(error.contains("BOOT --username Steve_1"));
  }

  @Test void mavenPathHandlesClassifierAndExtension() {
    assertEquals("net/minecraftforge/forge/1.20.1-47.4.10/forge-1.20.1-47.4.10-universal.jar", GameLauncher.mavenPath("net.minecraftforge:forge:1.20.1-47.4.10:universal"));
    assertEquals("org/ow2/asm/asm/9.5/asm-9.5.jar", GameLauncher.mavenPath("org.ow2.asm:asm:9.5"));
    assertEquals("de/oceanlabs/mcp/mcp_config/1.20.1/mcp_config-1.20.1-mappings.zip", GameLauncher.mavenPath("de.oceanlabs.mcp:mcp_config:1.20.1:mappings@zip"));
  }
}
