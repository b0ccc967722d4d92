/*
 * Exercises ModManager against a temporary launcher folder: importing mod jars from a zip into the
 * managed folder, switching a user mod on and off by its .disabled suffix, and staging managed and
 * enabled user mods into the runtime folder. Each test builds LocalPaths over the @TempDir and
 * calls ensure() before it writes any file into the mod folders. It then checks both the files
 * left on disk and the counts the calls return.
 */
package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModManagerTest {
  @TempDir Path root;

  Path zip(String... names) throws IOException {
    Path file = Files.createTempFile(root, "mods-", ".zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
      for (String name : names) { out.putNextEntry(new ZipEntry(name)); out.write(("jar " + name).getBytes()); }
    }
    return file;
  }

  @Test void importZipTakesRootAndModsJarsOnly() throws Exception {
    LocalPaths paths = new LocalPaths(root.resolve("launcher"));
    ModManager mods = new ModManager(paths);
    paths.ensure();
    Files.writeString(paths.managedMods.resolve("c.jar"), "kept");
    // Only a.jar and mods/b.jar should be written: c.jar already exists and must keep its content,
    // the tl_skin_cape jar is not written, and readme.txt is not a jar. The result record is
    // compared as a whole, so a change in any of its three counts fails here.
    ModManager.ImportResult result = mods.importZip(zip("a.jar", "mods/b.jar", "c.jar", "tl_skin_cape_1.2.jar", "readme.txt"));
    assertEquals(new ModManager.ImportResult(2, 1, 1), result);
    // An entry under mods/ is stored flat at the top of the managed folder, and its content shows
    // it came from that entry.
    assertEquals("jar mods/b.jar", Files.readString(paths.managedMods.resolve("b.jar")));
    assertEquals("kept", Files.readString(paths.managedMods.resolve("c.jar")));
    assertFalse(Files.exists(paths.managedMods.resolve("tl_skin_cape_1.2.jar")));
    // Each unsafe name goes in a zip of its own: a folder nested below mods/, a folder other than
    // mods/, and a name with ';'. Each must make the whole import throw IOException, and the name
    // serves as the failure message.
    for (String unsafe : List.of("mods/deeper/x.jar", "other/x.jar", "bad;name.jar"))
      assertThrows(IOException.class, () -> mods.importZip(zip(unsafe)), unsafe);
  }

  /**
   * LocalPaths sits on root itself here. Toggling adds the .disabled suffix and toggling again
   * removes it, and list() reports the current file name with its enabled flag. A name that climbs
   * out of the folder with ../ is refused with IllegalArgumentException, not with an IOException.
   */
  @Test void toggleSwitchesDisabledSuffix() throws Exception {
    LocalPaths paths = new LocalPaths(root);
    ModManager mods = new ModManager(paths);
    paths.ensure();
    Files.writeString(paths.userMods.resolve("x.jar"), "x");
    mods.toggle("x.jar");
    assertEquals(List.of(new ModManager.UserMod("x.jar.disabled", false)), mods.list());
    mods.toggle("x.jar.disabled");
    assertEquals(List.of(new ModManager.UserMod("x.jar", true)), mods.list());
    assertThrows(IllegalArgumentException.class, () -> mods.toggle("../x.jar"));
  }

  /**
   * On the first stage, m.jar counts as the one managed mod and u.jar and u2.jar as the two user
   * mods, while off.jar.disabled is not copied. x.jar is both a managed mod and an unrelated file
   * already in the runtime folder, so the runtime copy keeps its "foreign" content and one warning
   * names it.
   */
  @Test void stageCopiesSourcedModsAndKeepsForeignOrEditedFiles() throws Exception {
    LocalPaths paths = new LocalPaths(root);
    ModManager mods = new ModManager(paths);
    paths.ensure();
    Files.writeString(paths.managedMods.resolve("m.jar"), "m");
    Files.writeString(paths.managedMods.resolve("x.jar"), "x");
    Files.writeString(paths.userMods.resolve("u.jar"), "u");
    Files.writeString(paths.userMods.resolve("u2.jar"), "u2");
    Files.writeString(paths.userMods.resolve("off.jar.disabled"), "off");
    Files.writeString(paths.runtimeMods.resolve("x.jar"), "foreign");
    ModManager.StageResult first = mods.stage();
    assertEquals(1, first.managed());
    assertEquals(2, first.user());
    assertEquals(List.of("Сохранён чужой/изменённый файл: x.jar"), first.warnings());
    assertEquals("foreign", Files.readString(paths.runtimeMods.resolve("x.jar")));
    assertEquals("u", Files.readString(paths.runtimeMods.resolve("u.jar")));
    assertFalse(Files.exists(paths.runtimeMods.resolve("off.jar.disabled")));

    // On the second round, u.jar is gone from the user folder, so its runtime copy is removed.
    // u2.jar is also gone, but its runtime copy was edited, so it stays, which is why removed is 1
    // and not 2. The changed managed m.jar is copied again as "m2".
    Files.delete(paths.userMods.resolve("u.jar"));
    Files.delete(paths.userMods.resolve("u2.jar"));
    Files.writeString(paths.runtimeMods.resolve("u2.jar"), "edited");
    Files.writeString(paths.managedMods.resolve("m.jar"), "m2");
    ModManager.StageResult second = mods.stage();
    assertEquals(1, second.removed());
    assertFalse(Files.exists(paths.runtimeMods.resolve("u.jar")));
    assertEquals("edited", Files.readString(paths.runtimeMods.resolve("u2.jar")));
    assertEquals("m2", Files.readString(paths.runtimeMods.resolve("m.jar")));
  }
}
