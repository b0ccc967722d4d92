package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {
  @Test void parsesNestedValuesEscapesAndNumbers() {
    Map<String, Object> expected = new LinkedHashMap<>();
    expected.put("a", List.of(1.0, -2.5, 300.0, true));
    expected.put("s", "q\"\\/\n\tЖ");
    expected.put("n", null);
    expected.put("o", Map.of("e", List.of()));
    assertEquals(expected, Json.parse(" {\"a\":[1,-2.5,3e2,true],\"s\":\"q\\\"\\\\\\/\\n\\t\\u0416\",\"n\":null,\"o\":{\"e\":[]}} "));
  }

  @Test void refusesTrailingContentAndBadEscapes() {
    for (String bad : List.of("{} x", "\"\\q\"", "[1,]", "{\"a\" 1}", "\"open", "01x"))
      assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
  }
}
