/*
 * Adds a server entry to, or renames one in, the servers.dat of a game directory by treating the
 * file as uncompressed NBT, so every other tag survives the round trip. ensure parses the whole
 * file into Tag trees through read, changes only the servers list, and serializes the tree back
 * through write. read yields exact Java value types (Byte, Short, String, NbtList, LinkedHashMap,
 * arrays) that write casts back, so any Tag built by hand must use the same types. Output goes to
 * a temporary file, the old file is copied to a backup, and only then is the temp moved over
 * servers.dat.
 */
package piv.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal uncompressed Minecraft NBT reader/writer for servers.dat.
 * It intentionally preserves third-party fields; malformed or compressed files are rejected.
 */
public final class MinecraftServersDat {
    /**
     * Size caps applied before allocating: MAX_BYTES bounds the file and any byte array, MAX_LIST
     * bounds list and array lengths and compound entry counts, and MAX_DEPTH bounds recursion.
     */
    private static final int MAX_BYTES = 5_000_000;
    private static final int MAX_LIST = 100_000;
    private static final int MAX_DEPTH = 32;

    private MinecraftServersDat() {}

    /**
     * One NBT value: type is the numeric tag id from 1 to 12, and value is the payload object read
     * creates for that id.
     */
    private record Tag(int type, Object value) {}

    /**
     * Reads only the payload of a tag whose id the caller has already consumed; compound names are
     * read in the compound case. depth is 0 for the root and grows by one per nested list or
     * compound, so a tree 33 levels deep is refused rather than overflowing the stack.
     */
    private static Tag read(DataInputStream input, int type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nesting too deep");
        Object value;
        switch (type) {
            case 1 -> value = input.readByte();
            case 2 -> value = input.readShort();
            case 3 -> value = input.readInt();
            case 4 -> value = input.readLong();
            case 5 -> value = input.readFloat();
            case 6 -> value = input.readDouble();
            case 7 -> {
                int length = input.readInt();
                if (length < 0 || length > MAX_BYTES) throw new IOException("NBT byte array too large");
                value = input.readNBytes(length);
            }
            case 8 -> value = input.readUTF();
            case 9 -> {
                int itemType = input.readUnsignedByte();
                int length = input.readInt();
                // Element id 0, the end marker, is accepted only with length 0; such an empty list
                // keeps id 0 and is written back that way.
                if (length < 0 || length > MAX_LIST || itemType > 12 || (itemType == 0 && length > 0)) {
                    throw new IOException("Invalid NBT list");
                }
                var values = new ArrayList<Tag>();
                for (int i = 0; i < length; i++) values.add(read(input, itemType, depth + 1));
                value = new NbtList(itemType, values);
            }
            case 10 -> {
                var map = new LinkedHashMap<String, Tag>();
                while (true) {
                    // Each child is an id byte, a name and a payload, until a 0 id ends the
                    // compound. A repeated name replaces the earlier value, so the map keeps the
                    // first position and the last value.
                    int child = input.readUnsignedByte();
                    if (child == 0) break;
                    if (child > 12) throw new IOException("Unknown NBT tag");
                    String name = input.readUTF();
                    if (map.size() > MAX_LIST) throw new IOException("Too many NBT tags");
                    map.put(name, read(input, child, depth + 1));
                }
                value = map;
            }
            case 11 -> {
                int length = input.readInt();
                if (length < 0 || length > MAX_LIST) throw new IOException("NBT int array too large");
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = input.readInt();
                value = data;
            }
            case 12 -> {
                int length = input.readInt();
                if (length < 0 || length > MAX_LIST) throw new IOException("NBT long array too large");
                long[] data = new long[length];
                for (int i = 0; i < length; i++) data[i] = input.readLong();
                value = data;
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        }
        return new Tag(type, value);
    }

    /**
     * Writes only the payload; for compound children the caller writes the id byte and name first.
     */
    private static void write(DataOutputStream output, Tag tag) throws IOException {
        switch (tag.type) {
            case 1 -> output.writeByte((Byte) tag.value);
            case 2 -> output.writeShort((Short) tag.value);
            case 3 -> output.writeInt((Integer) tag.value);
            case 4 -> output.writeLong((Long) tag.value);
            case 5 -> output.writeFloat((Float) tag.value);
            case 6 -> output.writeDouble((Double) tag.value);
            case 7 -> { byte[] data = (byte[]) tag.value; output.writeInt(data.length); output.write(data); }
            case 8 -> output.writeUTF((String) tag.value);
            case 9 -> {
                NbtList list = (NbtList) tag.value;
                // List elements carry no id bytes of their own, so each must share the list's item
                // type or the output could not be read back.
                output.writeByte(list.itemType);
                output.writeInt(list.elements.size());
                for (Tag child : list.elements) {
                    if (child.type != list.itemType) throw new IOException("NBT type mismatch");
                    write(output, child);
                }
            }
            case 10 -> {
                for (var entry : ((Map<String, Tag>) tag.value).entrySet()) {
                    output.writeByte(entry.getValue().type);
                    output.writeUTF(entry.getKey());
                    write(output, entry.getValue());
                }
                output.writeByte(0);
            }
            case 11 -> {
                int[] data = (int[]) tag.value;
                output.writeInt(data.length);
                for (int item : data) output.writeInt(item);
            }
            case 12 -> {
                long[] data = (long[]) tag.value;
                output.writeInt(data.length);
                for (long item : data) output.writeLong(item);
            }
            default -> throw new IOException("Unsupported tag");
        }
    }

    private record NbtList(int itemType, List<Tag> elements) {}
    /**
     * Narrows a Tag to its compound map, throwing for null or any other type so callers can index
     * fields directly.
     */
    @SuppressWarnings("unchecked") private static Map<String, Tag> compound(Tag tag) throws IOException {
        if (tag == null || tag.type != 10) throw new IOException("Expected NBT compound");
        return (Map<String, Tag>) tag.value;
    }

    /**
     * Renames the first entry whose ip equals serverAddress ignoring case, or appends a new entry.
     * Every validation failure throws before the temp file is written, so a rejected servers.dat
     * stays as it was.
     */
    public static void ensure(Path gameDir, String serverName, String serverAddress) throws IOException {
        BuildCatalog.safeServer(serverAddress);
        if (serverName == null || serverName.isBlank() || serverName.length() > 60) throw new IOException("Invalid server name");
        Files.createDirectories(gameDir);
        Path path = gameDir.resolve("servers.dat");
        Map<String, Tag> root;
        if (Files.exists(path)) {
            if (!Files.isRegularFile(path) || Files.size(path) > MAX_BYTES) throw new IOException("Unsupported servers.dat; unchanged");
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
                int rootType = input.readUnsignedByte();
                if (rootType != 10) throw new IOException("Invalid servers.dat root");
                // The root name is read and dropped; the rewrite always uses an empty root name.
                input.readUTF(); root = compound(read(input, 10, 0));
            }
        } else {
            root = new LinkedHashMap<>();
        }
        Tag serversTag = root.get("servers");
        NbtList servers;
        if (serversTag == null) {
            servers = new NbtList(10, new ArrayList<>());
            root.put("servers", new Tag(9, servers));
        } else {
            // Only a list of compounds is edited; an empty list stored with element id 0 also
            // fails this check.
            if (serversTag.type != 9 || ((NbtList) serversTag.value).itemType != 10) throw new IOException("Unsupported server list; unchanged");
            servers = (NbtList) serversTag.value;
        }
        boolean found = false;
        for (Tag item : servers.elements) {
            Map<String, Tag> server = compound(item);
            Tag ipTag = server.get("ip");
            // Only a string ip can match; the loop stops at the first match and keeps that entry's
            // other fields.
            if (ipTag != null && ipTag.type == 8 && serverAddress.equalsIgnoreCase((String) ipTag.value)) {
                server.put("name", new Tag(8, serverName)); found = true; break;
            }
        }
        if (!found) {
            var server = new LinkedHashMap<String, Tag>();
            server.put("name", new Tag(8, serverName));
            server.put("ip", new Tag(8, serverAddress));
            server.put("acceptTextures", new Tag(1, (byte) 0));
            servers.elements.add(new Tag(10, server));
        }
        Path temp = gameDir.resolve("servers.dat.piv-tmp");
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
            // If writing or closing fails, the partial temp file is deleted and the error rethrown
            // before servers.dat is touched.
            output.writeByte(10); output.writeUTF(""); write(output, new Tag(10, root));
        } catch (IOException error) { Files.deleteIfExists(temp); throw error; }
        // The old file goes to servers.dat.piv-backup, replacing any earlier backup.
        if (Files.exists(path)) Files.copy(path, gameDir.resolve("servers.dat.piv-backup"), StandardCopyOption.REPLACE_EXISTING);
        // A file system that cannot replace atomically falls back to a plain replacing move.
        try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); }
    }
}
