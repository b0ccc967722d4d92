package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** «Установить Minecraft» against the download stand-in in stubs/minecraft (this test class runs in its own JVM). */
class InstallVanillaTest {
  static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
  static Process stub;

  @BeforeAll static void startDownloadStandIn(@TempDir Path work) throws Exception {
    int port; try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    stub = new ProcessBuilder(JAVA, "stubs/minecraft/DownloadStub.java", String.valueOf(port), work.toString()).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) assertNotNull(line, "download stand-in stopped");
    new Thread(() -> out.lines().forEach(line -> {})).start();
    // Set before any TLS use in this JVM: the default SSLContext reads the truststore once.
    System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", String.valueOf(port));
    System.setProperty("javax.net.ssl.trustStore", work.resolve("stub-truststore.p12").toString()); System.setProperty("javax.net.ssl.trustStorePassword", "pivstub");
  }

  @AfterAll static void stopDownloadStandIn() { stub.destroy(); }

  @Test void installsVanillaWhereTheVerifierFindsIt(@TempDir Path root) throws Exception {
    LocalPaths paths = new LocalPaths(root, "main");
    MinecraftInstaller installer = new MinecraftInstaller(paths);
    installer.installVanilla(message -> {});
    assertTrue(installer.status().vanilla());
    assertFalse(installer.status().forge());
    Path libraries = paths.game.resolve("libraries/piv/stub/stub-natives/1.0");
    assertTrue(Files.isRegularFile(libraries.resolve("stub-natives-1.0-natives-windows.jar")));
    assertFalse(Files.exists(libraries.resolve("stub-natives-1.0-natives-macos.jar")));
    // The verifier also wants the Forge profile, which the stand-in Forge installer writes.
    Process forge = new ProcessBuilder(JAVA, "stubs/minecraft/ForgeInstallerStub.java", "--installClient", paths.game.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, forge.waitFor());
    InstallationVerifier.Result result = new InstallationVerifier(paths).verify(message -> {});
    assertEquals(0, result.broken(), result.message());
    assertEquals(8, result.checked());
  }
}
