// Stand-in for the Forge 47.4.10 installer, for trying the launcher on this machine. It is not Forge: it
// does only the installer's part that the launcher relies on. Into a game folder that holds vanilla 1.20.1
// it writes versions/1.20.1-forge-47.4.10/1.20.1-forge-47.4.10.json (inheriting from 1.20.1) and puts the
// profile's one library, a bootstrap that hands on to the client jar's main class, under libraries/.
// Run: java stubs/minecraft/ForgeInstallerStub.java --installClient <game folder>
// (DownloadStub also packs it as the installer jar it serves; run that with java -jar on a JDK.)

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public final class ForgeInstallerStub {
  static final String PROFILE = "1.20.1-forge-47.4.10";
  static final String LIBRARY = "piv/stub/forge-bootstrap/47.4.10/forge-bootstrap-47.4.10.jar";
  static final String BOOTSTRAP = """
      package piv.stub.forge;
      public final class Bootstrap {
        public static void main(String[] args) throws Throwable {
          System.out.println("[stand-in forge] bootstrap 47.4.10, library directory " + System.getProperty("libraryDirectory"));
          Class.forName("piv.stub.game.StubGame").getMethod("main", String[].class).invoke(null, (Object) args);
        }
      }
      """;
  /**
   * The real Forge 1.20.1 profile starts cpw.mods.bootstraplauncher.BootstrapLauncher and lists
   * many libraries, each with its path, url and sha1. This profile has one library, given by name
   * only.
   */
  static final String JSON = """
      {"id":"1.20.1-forge-47.4.10","inheritsFrom":"1.20.1","type":"release","mainClass":"piv.stub.forge.Bootstrap",
       "arguments":{"game":["--launchTarget","forgeclient","--fml.forgeVersion","47.4.10","--fml.mcVersion","1.20.1"],
        "jvm":["-DlibraryDirectory=${library_directory}","-DignoreList=client-extra,${version_name}.jar"]},
       "libraries":[{"name":"piv.stub:forge-bootstrap:47.4.10"}]}
      """;

  public static void main(String[] args) throws Exception {
    if (args.length != 2 || !args[0].equals("--installClient")) { System.err.println("Usage: --installClient <game folder>"); System.exit(2); }
    Path game = Path.of(args[1]);
    if (!Files.isRegularFile(game.resolve("versions/1.20.1/1.20.1.json")) || !Files.isRegularFile(game.resolve("versions/1.20.1/1.20.1.jar"))) {
      System.err.println("No Minecraft 1.20.1 in " + game + ": install vanilla 1.20.1 there first.");
      System.exit(1);
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac == null) { System.err.println("This installer stand-in needs a JDK (javax.tools) to build its library."); System.exit(1); }
    Path work = Files.createTempDirectory("piv-forge-stub-");
    Path source = Files.createDirectories(work.resolve("src/piv/stub/forge")).resolve("Bootstrap.java");
    Files.writeString(source, BOOTSTRAP);
    if (javac.run(null, null, null, "--release", "17", "-d", work.resolve("classes").toString(), source.toString()) != 0) System.exit(1);
    Path jar = game.resolve("libraries/" + LIBRARY);
    Files.createDirectories(jar.getParent());
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry("piv/stub/forge/Bootstrap.class"));
      out.write(Files.readAllBytes(work.resolve("classes/piv/stub/forge/Bootstrap.class")));
    }
    System.out.println("Installed library " + jar);
    Path profile = game.resolve("versions/" + PROFILE + "/" + PROFILE + ".json");
    Files.createDirectories(profile.getParent());
    Files.writeString(profile, JSON, StandardCharsets.UTF_8);
    System.out.println("Installed profile " + profile);
    System.out.println("Forge 47.4.10 stand-in installed into " + game);
  }
}
