/*
 * Derives every launcher and instance path from one root and a build id; the constructor only
 * computes paths, and ensure() creates the folders.
 */
package piv.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Filesystem locations of the launcher and of the game instance for a build. */
public final class LocalPaths {
  public final String buildId; public final Path root, instance, game, managedMods, userMods, runtimeMods, javaExe, shaders, resources, javaSettings, stageState;
  /**
   * Root is LOCALAPPDATA/PIVLauncher, or ~/.local/share/PIVLauncher when that variable is unset.
   */
  public LocalPaths() { this(Path.of(System.getenv("LOCALAPPDATA") != null ? System.getenv("LOCALAPPDATA") : System.getProperty("user.home") + "/.local/share", "PIVLauncher")); }
  public LocalPaths(Path root) { this(root, "main"); }
  public LocalPaths(Path root, String buildId) {
    if (!BuildCatalog.validBuildId(buildId)) throw new IllegalArgumentException("Bad build ID");
    this.buildId = buildId; this.root = root;
    // The id is validated before being joined into a path; main maps to
    // instances/PIV-Modded-Survival and any other id, say beta, to instances/PIV-beta.
    instance = this.root.resolve("instances/" + ("main".equals(buildId) ? "PIV-Modded-Survival" : "PIV-" + buildId));
    game = instance.resolve("game"); managedMods = instance.resolve("managed-mods"); userMods = instance.resolve("user-mods");
    runtimeMods = game.resolve("mods");
    javaExe = instance.resolve("runtime/java-17/bin/java.exe"); shaders = game.resolve("shaderpacks"); resources = game.resolve("resourcepacks");
    javaSettings = this.root.resolve("settings-java.properties"); stageState = instance.resolve("staged-mods-java.properties");
  }
  /**
   * createDirectories accepts existing folders, so repeated calls are harmless; javaExe and the
   * properties files are not created here.
   */
  public void ensure() throws IOException { for(Path p:new Path[]{root,instance,game,managedMods,userMods,runtimeMods,shaders,resources,game.resolve("config"),game.resolve("logs"),game.resolve("screenshots"),instance.resolve("runtime")}) Files.createDirectories(p); }
}
