/*
 * Keeps a runtime mods folder in step with two source folders: a managed one filled from ZIP
 * archives and a user one whose jars are switched off by renaming. list and toggle work on the
 * user folder, importZip fills the managed folder, and stage copies enabled jars from both into
 * the runtime folder. stage records the SHA-256 of each file it places in the stageState
 * properties file. On the next run it overwrites or deletes a runtime file only while its hash
 * still matches that record, so files changed or added by others are kept with a warning.
 */
package piv.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ModManager {
    private final LocalPaths paths;

    public ModManager(LocalPaths paths) { this.paths = paths; }

    public record UserMod(String filename, boolean enabled) {}
    /**
     * Jars staged from each source folder, stale runtime jars deleted, and user-facing warnings.
     */
    public record StageResult(int managed, int user, int removed, List<String> warnings) {}

    /**
     * A file counts as enabled when its name ends in .jar and disabled when it ends in
     * .jar.disabled, compared ignoring case.
     */
    public List<UserMod> list() throws IOException {
        paths.ensure();
        try (Stream<Path> stream = Files.list(paths.userMods)) {
            return stream.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".jar") || name.toLowerCase(Locale.ROOT).endsWith(".jar.disabled"))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .map(name -> new UserMod(name, name.toLowerCase(Locale.ROOT).endsWith(".jar")))
                    .toList();
        }
    }

    public void toggle(String filename) throws IOException {
        // The name must be bare: for "mods/a.jar" getFileName gives "a.jar", which differs, so any
        // path with a directory part is refused.
        if (!Path.of(filename).getFileName().toString().equals(filename)
                || !(filename.toLowerCase(Locale.ROOT).endsWith(".jar") || filename.toLowerCase(Locale.ROOT).endsWith(".jar.disabled"))) {
            throw new IllegalArgumentException("Недопустимое имя мода");
        }
        // "Foo.jar" becomes "Foo.jar.disabled" and "Foo.JAR.DISABLED" becomes "Foo.JAR". The move
        // has no replace option, so it fails when the new name already exists.
        String next = filename.toLowerCase(Locale.ROOT).endsWith(".disabled")
                ? filename.substring(0, filename.length() - ".disabled".length())
                : filename + ".disabled";
        Files.move(paths.userMods.resolve(filename), paths.userMods.resolve(next));
    }

    /**
     * Imports JAR files into the managed folder. User mods are never replaced.
     */

    public record ImportResult(int imported, int skipped, int excluded) {}

    /**
     * An unsafe name or a bad size aborts the whole import by exception; jars moved earlier in the
     * same call stay in the managed folder.
     */
    public ImportResult importZip(Path archive) throws IOException {
        paths.ensure();
        if (!Files.isRegularFile(archive)) throw new IOException("Архив не найден: " + archive);
        int imported = 0, skipped = 0, excluded = 0;
        long declaredTotal = 0;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            var entries = zip.entries();
            int count = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directories and non-jar entries also count toward the 1000 limit.
                if (++count > 1000) throw new IOException("В архиве слишком много файлов");
                if (entry.isDirectory()) continue;
                String normalized = entry.getName().replace('\\', '/');
                if (!normalized.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                // Allowed shapes are "x.jar" and "mods/x.jar", with mods matched ignoring case;
                // "/x.jar" splits into an empty first part and is refused, as are deeper paths and
                // names outside the pattern.
                String[] parts = normalized.split("/");
                String fileName = parts[parts.length - 1];
                if (parts.length > 2 || parts.length == 2 && !parts[0].equalsIgnoreCase("mods")
                        || !fileName.matches("[A-Za-z0-9._%+() -]+\\.jar")) {
                    throw new IOException("Небезопасное имя файла в ZIP: " + normalized);
                }
                if (fileName.toLowerCase(Locale.ROOT).startsWith("tl_skin_cape")) {
                    excluded++;
                    continue;
                }
                // getSize gives -1 when the size is unknown, which is refused. The running total
                // also counts jars later skipped as already present.
                if (entry.getSize() < 0 || entry.getSize() > 200L * 1024 * 1024) throw new IOException("Некорректный размер JAR: " + fileName);
                declaredTotal += entry.getSize();
                if (declaredTotal > 1024L * 1024 * 1024) throw new IOException("Моды в ZIP больше 1 ГБ");
                Path destination = paths.managedMods.resolve(fileName);
                Path temp = paths.managedMods.resolve(fileName + ".piv-import.tmp");
                if (Files.exists(destination)) { skipped++; continue; }
                // CREATE_NEW fails if a temp file of that name is left over. Bytes are counted as
                // they stream, so the 200 MiB cap holds whatever the header claims, and any length
                // differing from the declared size is rejected.
                try (InputStream input = zip.getInputStream(entry); OutputStream output = Files.newOutputStream(temp, StandardOpenOption.CREATE_NEW)) {
                    byte[] buffer = new byte[64 * 1024];
                    long written = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        written += read;
                        if (written > 200L * 1024 * 1024) throw new IOException("JAR слишком большой");
                        output.write(buffer, 0, read);
                    }
                    if (written != entry.getSize()) throw new IOException("Размер JAR не совпадает: " + fileName);
                } catch (IOException | RuntimeException error) {
                    Files.deleteIfExists(temp);
                    throw error;
                }
                // The move never replaces; the finally clears the temp if the move throws and
                // finds nothing after a successful move.
                try { Files.move(temp, destination);
                } finally { Files.deleteIfExists(temp); }
                imported++;
            }
        }
        return new ImportResult(imported, skipped, excluded);
    }

    /**
     * Returns lowercase hex; every Java platform must provide SHA-256, so the checked exception is
     * rethrown unchecked.
     */
    static String sha256(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A missing or unreadable state file gives an empty or partly loaded map rather than an error;
     * keys compare ignoring case.
     */
    static Map<String, String> readPrevious(Path state) {
        Properties properties = new Properties();
        if (Files.isRegularFile(state)) {
            try (InputStream input = Files.newInputStream(state)) { properties.load(input); }
            catch (Exception ignored) {}
        }
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String key : properties.stringPropertyNames()) result.put(key, properties.getProperty(key));
        return result;
    }

    public StageResult stage() throws IOException {
        paths.ensure();
        Map<String, String> previous = readPrevious(paths.stageState);
        Map<String, Path> sources = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> origins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<String> warnings = new ArrayList<>();

        // Managed jars are collected before user jars, each folder in sorted order, and the first
        // name wins ignoring case, so a user jar named like a managed one is dropped with a
        // warning.
        for (int phase = 0; phase < 2; phase++) {
            Path root = phase == 0 ? paths.managedMods : paths.userMods;
            String origin = phase == 0 ? "managed" : "user";
            try (Stream<Path> stream = Files.list(root)) {
                for (Path source : stream.filter(Files::isRegularFile).sorted().toList()) {
                    String name = source.getFileName().toString();
                    if (!name.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                    if (sources.containsKey(name)) {
                        warnings.add("Конфликт имён: " + name + " — оставлен обязательный мод.");
                        continue;
                    }
                    sources.put(name, source);
                    origins.put(name, origin);
                }
            }
        }

        Map<String, String> next = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        int managed = 0, user = 0, removed = 0;
        for (var entry : sources.entrySet()) {
            String name = entry.getKey();
            Path source = entry.getValue();
            Path target = paths.runtimeMods.resolve(name);
            String expected = previous.get(name);
            String sourceHash = sha256(source);
            // An existing runtime file is overwritten only if its hash equals last run's record;
            // otherwise it is kept, left out of next and not counted.
            if (Files.exists(target)) {
                if (expected == null || !expected.equalsIgnoreCase(sha256(target))) {
                    warnings.add("Сохранён чужой/изменённый файл: " + name);
                    continue;
                }
            }
            // Copying to a temp in the runtime folder and then replacing means target only ever
            // receives a complete copy; a jar whose hash already matches is not copied again.
            if (!Files.exists(target) || !sourceHash.equalsIgnoreCase(sha256(target))) {
                Path temp = paths.runtimeMods.resolve(name + ".piv-java.tmp");
                try {
                    Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                } finally { Files.deleteIfExists(temp); }
            }
            next.put(name, sourceHash);
            if (origins.get(name).equals("managed")) managed++; else user++;
        }

        // Jars recorded last run but not staged now are deleted only while their hash still
        // matches. A jar kept back above with a recorded hash also arrives here and gets a second
        // warning.
        for (var old : previous.entrySet()) {
            if (next.containsKey(old.getKey())) continue;
            Path target = paths.runtimeMods.resolve(old.getKey());
            if (!Files.isRegularFile(target)) continue;
            if (old.getValue().equalsIgnoreCase(sha256(target))) { Files.delete(target); removed++; }
            else warnings.add("Изменённый файл оставлен: " + old.getKey());
        }

        // If store fails, the exception stops the move and the previous record stays in place.
        Properties properties = new Properties();
        next.forEach(properties::setProperty);
        Path temp = paths.stageState.resolveSibling("staged-mods-java.properties.tmp");
        try (OutputStream output = Files.newOutputStream(temp)) { properties.store(output, "PIV Java staged files SHA256"); }
        Files.move(temp, paths.stageState, StandardCopyOption.REPLACE_EXISTING);
        return new StageResult(managed, user, removed, warnings);
    }
}
