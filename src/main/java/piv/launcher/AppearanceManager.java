/*
 * Keeps the skin, cape and elytra images and a model flag in one folder under the game directory.
 * inspect checks a candidate file in order of cost: existence, byte size, leading header bytes,
 * dimensions read from the image reader, then a full decode. importPng runs those checks on the
 * source, copies it to a temporary file in the target folder, checks the copy again, backs up the
 * current file and moves the copy into place. status and thumbnail report on the stored files, and
 * isSlim and setSlim read and write the model flag in a text file.
 */
package piv.launcher;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class AppearanceManager {
    /**
     * Inclusive limit of 2 * 1024 * 1024 = 2097152 bytes, enforced by inspect.
     */
    public static final long MAX_PNG_BYTES = 2 * 1024 * 1024;

    public enum Kind {
        SKIN("Скин", "skin.png"),
        CAPE("Плащ", "cape.png"),
        ELYTRA("Элитры", "elytra.png");

        public final String title;
        public final String filename;

        Kind(String title, String filename) {
            this.title = title;
            this.filename = filename;
        }
    }

    /**
     * status returns exists false with zeros for a missing file, and exists true with zero width
     * and height for a file that fails inspection.
     */
    public record Info(Path file, boolean exists, int width, int height, long bytes) {}

    /**
     * Its length also sets the minimum size: inspect rejects any file of eight bytes or fewer.
     */
    private static final byte[] PNG_HEADER = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private final Path folder;

    public AppearanceManager(LocalPaths paths) {
        // Nothing is created here; the folder appears on the first importPng or setSlim.
        this.folder = paths.game.resolve("config/pivappearance");
    }

    public Path directory() {
        return folder;
    }

    public Path file(Kind kind) {
        return folder.resolve(kind.filename);
    }

    /**
     * A file that fails inspection is reported, not thrown; only a missing-file check or
     * Files.size failure can still raise an error.
     */
    public Info status(Kind kind) throws IOException {
        Path path = file(kind);
        if (!Files.isRegularFile(path)) {
            return new Info(path, false, 0, 0, 0);
        }
        try {
            return inspect(path, kind);
        } catch (IOException error) {
            return new Info(path, true, 0, 0, Files.size(path));
        }
    }

    /**
     * Only RuntimeExceptions from the image reader are wrapped; IOExceptions thrown inside the try
     * reach the caller unchanged.
     */
    public static Info inspect(Path path, Kind kind) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException("Файл не найден: " + path);
        }
        long bytes = Files.size(path);
        if (bytes <= PNG_HEADER.length || bytes > MAX_PNG_BYTES) {
            throw new IOException("PNG должен быть не больше 2 МБ (ограничение PIV Appearance v0.4.0).");
        }
        try (InputStream input = Files.newInputStream(path)) {
            byte[] header = input.readNBytes(PNG_HEADER.length);
            if (!Arrays.equals(header, PNG_HEADER)) {
                throw new IOException("Выбран не настоящий PNG-файл. Нельзя просто переименовать JPG в PNG.");
            }
        }
        try (ImageInputStream imageInput = ImageIO.createImageInputStream(path.toFile())) {
            if (imageInput == null) {
                throw new IOException("Не удалось прочитать PNG.");
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
            if (!readers.hasNext()) {
                throw new IOException("Не удалось открыть изображение.");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(imageInput, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Size is checked from the reader's header data, so an image with the wrong
                // dimensions is rejected before its pixels are decoded.
                if (!validDimensions(kind, width, height)) {
                    throw new IOException(kind.title + ": неподходящий размер " + width + "×" + height + ". " + (kind == Kind.SKIN ? "Нужен квадрат 64×64, 128×128, 256×256, 512×512 либо 1024×1024." : "Нужно 64×32, 128×64, 256×128, 512×256 либо 1024×512."));
                }
                if (reader.read(0) == null) {
                    throw new IOException("PNG повреждён или не декодируется.");
                }
                return new Info(path, true, width, height, bytes);
            } finally {
                // Releases the reader whether validation succeeds or throws.
                reader.dispose();
            }
        } catch (RuntimeException error) {
            throw new IOException("PNG повреждён или не поддерживается.", error);
        }
    }

    public static boolean validDimensions(Kind kind, int width, int height) {
        // Skins are square; capes and elytra are twice as wide as they are tall.
        for (int scale = 64; scale <= 1024; scale *= 2) {
            // For example, 128×64 passes for a cape (scale 128, height 128 / 2 = 64), while 64×64
            // fails because it needs height 32. Only five sizes pass for each kind.
            if (width == scale && height == (kind == Kind.SKIN ? scale : scale / 2)) return true;
        }
        return false;
    }

    public Info importPng(Kind kind, Path source) throws IOException {
        Info info = inspect(source, kind);
        Files.createDirectories(folder);
        Path target = file(kind);
        // Importing the stored file onto itself stops here, so no backup or temporary copy is
        // made.
        if (source.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) {
            return info;
        }
        // The temporary file sits in the target folder, so the move stays on one file system and
        // can be atomic.
        Path temporary = Files.createTempFile(folder, ".piv-appearance-", ".tmp");
        boolean moved = false;
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            // Checking the copy again catches a source that changed after the first inspect; a
            // failure leaves the target untouched.
            inspect(temporary, kind);
            if (Files.exists(target)) {
                // A single backup per kind; each import overwrites the previous one.
                Files.copy(target, folder.resolve(kind.filename + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            moved = true;
            return new Info(target, true, info.width(), info.height(), info.bytes());
        } finally {
            // After a successful move the temporary path no longer exists, so it is only deleted
            // on failure.
            if (!moved) Files.deleteIfExists(temporary);
        }
    }

    public void delete(Kind kind) throws IOException {
        // Any backup file from an earlier import is kept.
        Files.deleteIfExists(file(kind));
    }

    public boolean isSlim() throws IOException {
        Path file = folder.resolve("model.txt");
        // A missing file, or any content other than "slim" ignoring case and surrounding
        // whitespace, counts as the default model.
        return Files.isRegularFile(file) && Files.readString(file, StandardCharsets.UTF_8).trim().equalsIgnoreCase("slim");
    }

    public void setSlim(boolean slim) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("model.txt"), slim ? "slim\n" : "default\n", StandardCharsets.UTF_8);
    }

    public BufferedImage thumbnail(Kind kind) throws IOException {
        Info info = status(kind);
        // Returns null for a missing file or one that failed inspection, since status reports zero
        // width for both.
        return info.exists() && info.width() != 0 ? ImageIO.read(info.file().toFile()) : null;
    }
}
