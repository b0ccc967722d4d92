/*
 * Checks PivLiveFeed.refresh against a TestPortal. Of twelve news items, the one with a
 * 101-character title and the one with a 261-character summary are dropped, and at most eight of
 * the rest are kept in order. When both endpoints then answer 500, the earlier news stays, while
 * the status turns offline with no player count.
 */
package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PivLiveFeedTest {
  @Test void keepsAtMostEightFittingNewsAndTurnsOfflineOnFailedStatus() throws Exception {
    try (TestPortal portal = new TestPortal()) {
      List<String> items = new ArrayList<>();
      // Dropping items 2 and 4 leaves 0, 1, 3, 5 and so on; the first eight of those are 0, 1, 3,
      // 5, 6, 7, 8 and 9, the titles asserted below.
      for (int i = 0; i < 12; i++)
        items.add("{\"title\":\"" + (i == 2 ? "T".repeat(101) : "News " + i) + "\",\"summary\":\"" + (i == 4 ? "S".repeat(261) : "Text") + "\",\"url\":\"/n/" + i + "\"}");
      portal.on("GET /api/public/news", 200, "{\"items\":[" + String.join(",", items) + "]}")
          .on("GET /api/public/server/status", 200, "{\"online\":true,\"playersOnline\":12,\"playersMax\":100}");
      PivLiveFeed feed = new PivLiveFeed(portal.settings());
      feed.refresh();
      assertEquals(List.of("News 0", "News 1", "News 3", "News 5", "News 6", "News 7", "News 8", "News 9"), feed.news().stream().map(PivLiveFeed.News::title).toList());
      assertTrue(feed.status().online());
      assertEquals(12, feed.status().players());

      portal.on("GET /api/public/news", 500, "").on("GET /api/public/server/status", 500, "");
      feed.refresh();
      assertEquals(8, feed.news().size());
      assertFalse(feed.status().online());
      assertNull(feed.status().players());
    }
  }
}
