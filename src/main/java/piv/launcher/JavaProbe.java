/*
 * Finds a Java 17 executable by running each candidate with -version and parsing the reported
 * feature version; the first candidate reporting 17 is returned as ready.
 */
package piv.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Java detection: runs each candidate with "-version" under a timeout and looks for Java 17. */
public final class JavaProbe {
  public record Result(boolean ready, String message, String executable) {}
  /**
   * Order is the launcher's own java.home, the instance's bundled runtime if present, JAVA_HOME,
   * then java from PATH; the LinkedHashSet drops repeats but keeps that order.
   */
  static List<String> candidates(LocalPaths paths, String javaHome, String javaHomeEnv) {
    LinkedHashSet<String> found = new LinkedHashSet<>();
    if (javaHome != null && !javaHome.isBlank()) found.add(Path.of(javaHome, "bin", "java.exe").toString());
    if (Files.isRegularFile(paths.javaExe)) found.add(paths.javaExe.toString());
    if (javaHomeEnv != null && !javaHomeEnv.isBlank()) found.add(Path.of(javaHomeEnv, "bin", "java.exe").toString());
    found.add("java");
    return List.copyOf(found);
  }
  public static Result check(LocalPaths paths) {
    Result last = new Result(false, "Java 17 не найдена. Можно использовать установленную в старом PIV Launcher Java 17.", "");
    // Candidates that time out, fail to start or print no version are skipped; if none reports 17,
    // the message names the last other version found.
    for (String java : candidates(paths, System.getProperty("java.home", ""), System.getenv("JAVA_HOME"))) try {
      Process process = new ProcessBuilder(java, "-version").redirectErrorStream(true).start();
      if (!process.waitFor(8, TimeUnit.SECONDS)) { process.destroyForcibly(); continue; }
      String output = new String(process.getInputStream().readAllBytes());
      // Handles both styles: version "1.8.0_x" gives 8 and version "17.0.2" gives 17; find(0)
      // below re-searches from the start whichever matcher is current.
      Matcher m = Pattern.compile("version \\\"(?:1\\.)?(\\d+)").matcher(output);
      if (!m.find()) m = Pattern.compile("openjdk (\\d+)").matcher(output);
      if (!m.find(0)) continue;
      int feature = Integer.parseInt(m.group(1));
      if (feature == 17) return new Result(true, "Java 17 найдена — готова к Minecraft.", java);
      last = new Result(false, "Найдена Java " + feature + ". Для Minecraft 1.20.1 используем Java 17.", "");
    } catch (Exception ignored) { }
    return last;
  }
}
