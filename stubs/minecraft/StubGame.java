// Stand-in for the Minecraft 1.20.1 client, for trying the launcher on this machine. It is not the game:
// DownloadStub compiles it into the client jar it serves. It prints what it was started with and the
// .jar files in <game>/mods, then keeps running for PIV_STUB_GAME_SECONDS (default 60) so that a second
// launch can be tried. With PIV_STUB_GAME_FAIL set (to an exit code, or anything for 1) it prints an
// error line and exits with that code, so that the launcher's error path can be tried.
package piv.stub.game;

import java.io.File;
import java.util.Arrays;

public final class StubGame {
  public static void main(String[] args) throws Exception {
    // Only these options are read. The rest, such as --accessToken, --demo or --width, are just
    // printed, whereas the real client acts on them.
    String user = option(args, "--username"), gameDir = option(args, "--gameDir");
    System.out.println("[stand-in game] Minecraft 1.20.1 stand-in started");
    System.out.println("[stand-in game] arguments: " + String.join(" ", args));
    System.out.println("[stand-in game] user: " + user + ", uuid: " + option(args, "--uuid"));
    System.out.println("[stand-in game] game directory: " + gameDir + ", asset index: " + option(args, "--assetIndex"));
    String[] mods = gameDir == null ? null : new File(gameDir, "mods").list((dir, name) -> name.endsWith(".jar"));
    if (mods != null) Arrays.sort(mods);
    System.out.println("[stand-in game] mods: " + (mods == null ? "(no mods folder)" : String.join(", ", mods)));
    String fail = System.getenv("PIV_STUB_GAME_FAIL");
    if (fail != null) {
      int code = fail.matches("[0-9]{1,3}") && !fail.equals("0") ? Integer.parseInt(fail) : 1;
      System.err.println("[stand-in game] ERROR: failing on purpose (PIV_STUB_GAME_FAIL), exit code " + code);
      System.exit(code);
    }
    String seconds = System.getenv("PIV_STUB_GAME_SECONDS");
    Thread.sleep(1000L * (seconds != null && seconds.matches("[0-9]{1,5}") ? Integer.parseInt(seconds) : 60));
    System.out.println("[stand-in game] closed normally");
  }

  private static String option(String[] args, String name) {
    for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
    return null;
  }
}
