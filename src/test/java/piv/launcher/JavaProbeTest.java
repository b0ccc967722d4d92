package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaProbeTest {
  @Test void findsJava17OnPath(@TempDir Path root) {
    JavaProbe.Result result = JavaProbe.check(new LocalPaths(root));
    assertTrue(result.ready(), result.message());
    assertEquals("java", result.executable());
  }
}
