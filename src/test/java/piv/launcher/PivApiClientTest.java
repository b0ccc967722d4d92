/*
 * Drives PivApiClient against a TestPortal on loopback. The tests cover device-code linking, the
 * check on the verification address, ending the session after a failed account read or a logout,
 * downloading appearance with a SHA-256 check, and refusing a non-PNG upload. Each test sets the
 * portal's replies per "METHOD /path", and the portal is stopped after every test. linkedClient()
 * is the shared setup that leaves a client signed in with a known account.
 */
package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PivApiClientTest {
  static final String TOKEN = "t".repeat(48), REFRESH = "r".repeat(48);
  @TempDir Path root;
  final TestPortal portal = new TestPortal();

  /**
   * The field initializer new TestPortal() can throw the checked IOException, so Java makes the
   * constructor declare it.
   */
  PivApiClientTest() throws IOException {}
  @AfterEach void stop() { portal.close(); }

  PivApiClient linkedClient() throws Exception {
    portal.on("POST /api/launcher/device/start", 200, "{\"deviceCode\":\"dev\",\"userCode\":\"ABCD-EFGH\",\"verificationUri\":\"https://127.0.0.1/link\",\"interval\":3,\"expiresIn\":600}")
        .on("POST /api/launcher/device/poll", 202, "{}").then("POST /api/launcher/device/poll", 200, ("{\"accessToken\":\"" + TOKEN + "\",\"refreshToken\":\"" + REFRESH + "\",\"expiresIn\":3600}").getBytes())
        .on("GET /api/launcher/me", 200, "{\"pivId\":\"PIV-1\",\"displayName\":\"Игрок\",\"minecraftNick\":\"Steve_1\",\"pass\":{\"active\":true,\"expiresAtUtc\":\"2027-01-01\"}}");
    PivApiClient client = new PivApiClient(portal.settings(), new LocalPaths(root));
    PivApiClient.Link link = client.beginLink();
    assertEquals("ABCD-EFGH", link.userCode());
    // The first poll sees 202, which means not yet linked, and returns null; the second poll sees
    // the tokens and returns the account read from /me.
    assertNull(client.poll(link));
    assertEquals(new PivApiClient.Account("PIV-1", "Игрок", "Steve_1", true, "2027-01-01"), client.poll(link));
    assertTrue(client.linked());
    return client;
  }

  @Test void signsInWithDeviceCodeAndReadsAccount() throws Exception { linkedClient(); }

  @Test void refusesVerificationAddressOnAnotherHostOrOverHttp() throws Exception {
    PivApiClient client = new PivApiClient(portal.settings(), new LocalPaths(root));
    // The first address is on a different host and the second is plain http on the right host;
    // both must fail with the same message. Each pass replaces the start reply through on().
    for (String uri : List.of("https://evil.example/link", "http://127.0.0.1/link")) {
      portal.on("POST /api/launcher/device/start", 200, "{\"deviceCode\":\"dev\",\"userCode\":\"C\",\"verificationUri\":\"" + uri + "\",\"interval\":3,\"expiresIn\":600}");
      assertEquals("Сервер прислал неверный адрес привязки", assertThrows(IOException.class, client::beginLink).getMessage());
    }
  }

  @Test void failedAccountReadEndsTheSessionAndUnlinkAlwaysUnlinks() throws Exception {
    PivApiClient client = linkedClient();
    // A 401 on /me must make refreshAccount throw with the server's error text as its message, and
    // must also drop both the link and the cached account.
    portal.on("GET /api/launcher/me", 401, "{\"error\":\"Доступ отозван\"}");
    assertEquals("Доступ отозван", assertThrows(IOException.class, client::refreshAccount).getMessage());
    assertFalse(client.linked());
    assertNull(client.account());

    // Calling linkedClient again resets the start, poll and /me routes, so the poll again answers
    // 202 before 200. The logout answers 500, yet unlink must still leave the client unlinked, and
    // the request log proves the logout was sent anyway.
    PivApiClient other = linkedClient();
    portal.on("POST /api/launcher/logout", 500, "");
    other.unlink();
    assertFalse(other.linked());
    assertTrue(portal.requests.contains("POST /api/launcher/logout"));
  }

  @Test void downloadAppearanceImportsMatchingSkinAndModel() throws Exception {
    PivApiClient client = linkedClient();
    AppearanceManager appearance = new AppearanceManager(new LocalPaths(root));
    byte[] skin = AppearanceManagerTest.png(64, 64, 0xff3366);
    // The listed sha256 is computed from the exact bytes served, so the check passes, one file is
    // counted, and the model "slim" makes isSlim true.
    portal.on("GET /api/appearance", 200, "{\"assets\":{\"skin\":{\"sha256\":\"" + sha256(skin) + "\"}},\"model\":\"slim\"}").on("GET /api/appearance/skin/file", 200, skin);
    assertEquals(1, client.downloadAppearance(appearance));
    assertArrayEquals(skin, Files.readAllBytes(appearance.file(AppearanceManager.Kind.SKIN)));
    assertTrue(appearance.isSlim());

    portal.on("GET /api/appearance/skin/file", 200, AppearanceManagerTest.png(64, 64, 0x000000));
    portal.on("GET /api/appearance", 200, "{\"assets\":{\"skin\":{\"sha256\":\"" + "0".repeat(64) + "\"}},\"model\":\"default\"}");
    // After the integrity check fails, the skin file still holds the first download, so a failed
    // download never replaces a good file.
    assertEquals("Ошибка целостности Скин", assertThrows(IOException.class, () -> client.downloadAppearance(appearance)).getMessage());
    assertArrayEquals(skin, Files.readAllBytes(appearance.file(AppearanceManager.Kind.SKIN)));
  }

  @Test void uploadRefusesNonPngBeforeSending() throws Exception {
    PivApiClient client = linkedClient();
    // The file has a .png name but no PNG content; upload must throw before anything is sent,
    // which the request log confirms.
    Path fake = Files.writeString(root.resolve("skin.png"), "not a png at all");
    assertThrows(IOException.class, () -> client.upload(AppearanceManager.Kind.SKIN, fake));
    assertFalse(portal.requests.contains("POST /api/appearance/skin"));
  }

  /**
   * HexFormat.of() gives lower-case hex, the same form the tests put into the appearance JSON.
   */
  static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
}
