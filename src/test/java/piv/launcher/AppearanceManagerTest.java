package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppearanceManagerTest {
  @TempDir Path root;

  static byte[] image(String format, int width, int height, int rgb) throws IOException {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }
  static byte[] png(int width, int height, int rgb) throws IOException { return image("png", width, height, rgb); }

  @Test void importKeepsBackupAndRefusesBadFilesLeavingTargetAsItWas() throws Exception {
    AppearanceManager appearance = new AppearanceManager(new LocalPaths(root));
    byte[] old = png(64, 64, 0x112233), fresh = png(128, 128, 0x445566);
    Path target = appearance.file(AppearanceManager.Kind.SKIN);
    Files.createDirectories(target.getParent());
    Files.write(target, old);
    assertEquals(128, appearance.importPng(AppearanceManager.Kind.SKIN, Files.write(root.resolve("new.png"), fresh)).width());
    assertArrayEquals(fresh, Files.readAllBytes(target));
    assertArrayEquals(old, Files.readAllBytes(target.resolveSibling("skin.png.bak")));

    byte[] big = Arrays.copyOf(png(64, 64, 0), (int) AppearanceManager.MAX_PNG_BYTES + 1);
    for (byte[] bad : new byte[][] {image("jpg", 64, 64, 0x778899), png(64, 48, 0x778899), big}) {
      Path source = Files.write(root.resolve("bad.png"), bad);
      assertThrows(IOException.class, () -> appearance.importPng(AppearanceManager.Kind.SKIN, source));
      assertArrayEquals(fresh, Files.readAllBytes(target));
    }
    assertTrue(appearance.importPng(AppearanceManager.Kind.CAPE, Files.write(root.resolve("cape.png"), png(64, 32, 0))).exists());
  }

  @Test void armModelRoundTrip() throws Exception {
    AppearanceManager appearance = new AppearanceManager(new LocalPaths(root));
    assertFalse(appearance.isSlim());
    appearance.setSlim(true);
    assertTrue(appearance.isSlim());
    appearance.setSlim(false);
    assertFalse(appearance.isSlim());
  }
}
