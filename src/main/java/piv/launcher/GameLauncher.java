package piv.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the installed Forge profile as a separate Java process; the game's output goes to game/logs. */
public final class GameLauncher {
  public record LaunchResult(Process process) {}
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-z_]+)}");
  private final LocalPaths paths;
  public GameLauncher(LocalPaths paths) { this.paths = paths; }

  /**
   * group:artifact:version[:classifier][@ext] to its path under libraries, e.g.
   * "a.b:c:1:x@zip" gives "a/b/c/1/c-1-x.zip". The extension is jar unless @ext sets it.
   */
  static String mavenPath(String name) {
    String ext = "jar"; int at = name.indexOf('@');
    if (at >= 0) { ext = name.substring(at + 1); name = name.substring(0, at); }
    String[] p = name.split(":");
    if (p.length < 3 || p.length > 4) throw new IllegalArgumentException("Неверное имя библиотеки: " + name);
    return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + (p.length == 4 ? "-" + p[3] : "") + "." + ext;
  }

  private Map<String, Object> profile(String id) throws IOException {
    Path file = paths.game.resolve("versions/" + id + "/" + id + ".json");
    if (!Files.isRegularFile(file)) throw new IOException("Нет профиля " + id + ". Установи Minecraft и Forge в Настройках.");
    return Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
  }

  /** Plain strings are kept; objects only when withRules is set and their rules apply on Windows. */
  private static void arguments(Map<String, Object> profile, String kind, boolean withRules, List<String> out) {
    if (!(profile.get("arguments") instanceof Map<?, ?> args) || !(args.get(kind) instanceof List<?> list)) return;
    for (Object item : list) {
      if (item instanceof String text) out.add(text);
      else if (withRules && item instanceof Map<?, ?> && MinecraftInstaller.appliesWindows(Json.obj(item))) {
        Object value = Json.obj(item).get("value");
        if (value instanceof String text) out.add(text); else for (Object part : Json.arr(value)) out.add(Json.str(part));
      }
    }
  }

  private static void libraries(Map<String, Object> profile, Set<String> out) throws IOException {
    for (Object raw : Json.arr(profile.getOrDefault("libraries", List.of()))) {
      Map<String, Object> lib = Json.obj(raw);
      if (!MinecraftInstaller.appliesWindows(lib)) continue;
      String rel = null;
      if (!lib.containsKey("downloads")) rel = mavenPath(Json.str(lib.get("name")));
      else if (Json.obj(lib.get("downloads")).get("artifact") instanceof Map<?, ?> artifact) rel = Json.str(artifact.get("path"));
      if (rel == null) continue;
      if (!MinecraftInstaller.safePath(rel)) throw new IOException("Небезопасный путь библиотеки");
      out.add(rel);
    }
  }

  public LaunchResult start(Settings settings, Consumer<String> messages) throws Exception {
    JavaProbe.Result java = JavaProbe.check(paths);
    if (!java.ready()) throw new IllegalStateException(java.message());
    Map<String, Object> vanilla = profile(MinecraftInstaller.MC), forge = profile(MinecraftInstaller.PROFILE);
    Path libs = paths.game.resolve("libraries"), natives = paths.instance.resolve("natives"), log = paths.game.resolve("logs/piv-game-latest.log");
    Set<String> rels = new LinkedHashSet<>(); libraries(vanilla, rels); libraries(forge, rels);
    List<String> classpath = new ArrayList<>();
    for (String rel : rels) classpath.add(libs.resolve(rel).toString());
    // Forge's ignoreList skips the client jar by the profile's name (${version_name}.jar), so it goes on the classpath under that name.
    Path client = paths.game.resolve("versions/" + MinecraftInstaller.MC + "/" + MinecraftInstaller.MC + ".jar");
    Path named = paths.game.resolve("versions/" + MinecraftInstaller.PROFILE + "/" + MinecraftInstaller.PROFILE + ".jar");
    if (!Files.isRegularFile(named) || Files.size(named) != Files.size(client)) Files.copy(client, named, StandardCopyOption.REPLACE_EXISTING);
    classpath.add(named.toString());
    String nick = settings.nickname;
    Map<String, String> values = Map.ofEntries(
        Map.entry("auth_player_name", nick),
        Map.entry("auth_uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")),
        Map.entry("auth_access_token", "0"), Map.entry("user_type", "legacy"),
        Map.entry("version_name", MinecraftInstaller.PROFILE), Map.entry("version_type", "release"),
        Map.entry("game_directory", paths.game.toString()), Map.entry("assets_root", paths.game.resolve("assets").toString()),
        Map.entry("assets_index_name", Json.str(Json.obj(vanilla.get("assetIndex")).get("id"))),
        Map.entry("library_directory", libs.toString()), Map.entry("classpath", String.join(File.pathSeparator, classpath)),
        Map.entry("classpath_separator", File.pathSeparator), Map.entry("natives_directory", natives.toString()),
        Map.entry("launcher_name", "PIVLauncher"), Map.entry("launcher_version", "1.3"),
        Map.entry("clientid", "0"), Map.entry("auth_xuid", "0"));
    List<String> raw = new ArrayList<>();
    raw.add("-Xmx" + settings.ram + "G");
    arguments(vanilla, "jvm", true, raw); arguments(forge, "jvm", true, raw);
    raw.add(Json.str(forge.get("mainClass")));
    arguments(vanilla, "game", false, raw); arguments(forge, "game", false, raw);
    List<String> command = new ArrayList<>(List.of(java.executable()));
    for (String arg : raw) command.add(PLACEHOLDER.matcher(arg).replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group()))));
    Files.createDirectories(natives); Files.createDirectories(log.getParent());
    Process process = new ProcessBuilder(command).directory(paths.game.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    messages.accept("Minecraft запущен (PID " + process.pid() + "). Журнал: " + log);
    process.onExit().thenAccept(done -> {
      int code = done.exitValue();
      if (code == 0) { messages.accept("Minecraft закрыт."); return; }
      String tail;
      try { List<String> lines = new String(Files.readAllBytes(log)).lines().toList(); tail = String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size())); }
      catch (IOException e) { tail = "Журнал недоступен: " + e.getMessage(); }
      messages.accept("ERROR: Minecraft завершился с кодом " + code + ".\n" + log + "\n\n" + tail);
    });
    return new LaunchResult(process);
  }
}
