package piv.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftServersDatTest {
  @TempDir Path game;

  interface Body { void write(DataOutputStream out) throws IOException; }
  static byte[] nbt(Body body) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(10); out.writeUTF(""); body.write(out); out.writeByte(0);
    return bytes.toByteArray();
  }
  static void string(DataOutputStream out, String name, String value) throws IOException { out.writeByte(8); out.writeUTF(name); out.writeUTF(value); }

  /** Two servers (the second one ours, with extra fields) and a root field of another mod. */
  static byte[] twoServers(String ourName) throws IOException {
    return nbt(out -> {
      out.writeByte(9); out.writeUTF("servers"); out.writeByte(10); out.writeInt(2);
      string(out, "name", "Other"); string(out, "ip", "other.example"); out.writeByte(0);
      string(out, "name", ourName); string(out, "ip", "PLAY.example:25565"); string(out, "icon", "abc");
      out.writeByte(1); out.writeUTF("acceptTextures"); out.writeByte(1); out.writeByte(0);
      out.writeByte(3); out.writeUTF("extra"); out.writeInt(7);
    });
  }

  @Test void createsFileWithTheServer() throws Exception {
    MinecraftServersDat.ensure(game, "PIV", "play.example:25565");
    assertArrayEquals(nbt(out -> {
      out.writeByte(9); out.writeUTF("servers"); out.writeByte(10); out.writeInt(1);
      string(out, "name", "PIV"); string(out, "ip", "play.example:25565"); out.writeByte(1); out.writeUTF("acceptTextures"); out.writeByte(0); out.writeByte(0);
    }), Files.readAllBytes(game.resolve("servers.dat")));
  }

  @Test void renamesEntryWithSameAddressKeepingEverythingElse() throws Exception {
    Files.write(game.resolve("servers.dat"), twoServers("Old name"));
    MinecraftServersDat.ensure(game, "PIV New", "play.example:25565");
    assertArrayEquals(twoServers("PIV New"), Files.readAllBytes(game.resolve("servers.dat")));
    assertArrayEquals(twoServers("Old name"), Files.readAllBytes(game.resolve("servers.dat.piv-backup")));
  }

  @Test void refusesServersListOfWrongTypeAndLeavesFile() throws Exception {
    byte[] strings = nbt(out -> { out.writeByte(9); out.writeUTF("servers"); out.writeByte(8); out.writeInt(1); out.writeUTF("x"); });
    Files.write(game.resolve("servers.dat"), strings);
    assertThrows(IOException.class, () -> MinecraftServersDat.ensure(game, "PIV", "play.example"));
    assertArrayEquals(strings, Files.readAllBytes(game.resolve("servers.dat")));
  }
}
