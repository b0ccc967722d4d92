/*
 * Keeps a token in a file under the launcher root, encrypted with Windows DPAPI for the current
 * user, by piping text through a PowerShell child process. save checks the token length, encrypts
 * it to Base64 text through transform, and writes it to a temp file that is then moved over the
 * target. load reads that file, checks its size, decrypts it through transform and checks the
 * length again. On other systems save does nothing and load returns null.
 */
package piv.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/** Хранилище токена, защищённого Windows DPAPI текущего пользователя. */
public final class PivTokenVault {
    private final Path target;

    public PivTokenVault(LocalPaths paths) { target = paths.root.resolve("piv-account.dpapi"); }
    public boolean available() { return System.getProperty("os.name", "").toLowerCase().contains("windows"); }

    /**
     * Writes input to the stdin of the PowerShell script, waits up to 8 seconds, and returns its
     * stdout trimmed. Any wait, exit or empty-output failure becomes an IOException, and the
     * process is killed in every case.
     */
    private String transform(String input, boolean encrypt) throws IOException {
        if (!available()) throw new IOException("DPAPI available only on Windows");
        String script = encrypt
                ? "$s=[Console]::In.ReadToEnd();$b=[Text.Encoding]::UTF8.GetBytes($s);$e=[Security.Cryptography.ProtectedData]::Protect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser);[Console]::Out.Write([Convert]::ToBase64String($e))"
                : "$s=[Console]::In.ReadToEnd();$b=[Convert]::FromBase64String($s);$e=[Security.Cryptography.ProtectedData]::Unprotect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser);[Console]::Out.Write([Text.Encoding]::UTF8.GetString($e))";
        Process process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive", "-Command", script).start();
        try {
            // Closing stdin here is what lets ReadToEnd in the script return; without it the
            // process waits for more input until the timeout.
            try (var out = process.getOutputStream()) { out.write(input.getBytes(StandardCharsets.UTF_8)); }
            if (!process.waitFor(8, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("PowerShell DPAPI timeout"); }
            // Stdout is read only after exit and is capped at 2048 bytes.
            byte[] output = process.getInputStream().readNBytes(2048);
            if (process.exitValue() != 0 || output.length == 0) throw new IOException("Не удалось зашифровать токен через Windows DPAPI");
            return new String(output, StandardCharsets.UTF_8).trim();
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); }
        finally { process.destroyForcibly(); }
    }

    public void save(String token) throws IOException {
        if (!available()) return;
        // Only tokens of 40 to 256 characters are accepted; a null, 39-character or 257-character
        // token is rejected before any file is touched.
        if (token == null || token.length() < 40 || token.length() > 256) throw new IOException("Неверный токен");
        Files.createDirectories(target.getParent());
        String protectedText = transform(token, true);
        // The temp file sits beside the target, as piv-account.dpapi.tmp, so the move stays on one
        // file system.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.writeString(temp, protectedText, StandardCharsets.US_ASCII);
            // If an atomic replace is not supported, a plain replace is used instead.
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    public String load() throws IOException {
        if (!available() || !Files.isRegularFile(target)) return null;
        if (Files.size(target) > 2048L) throw new IOException("Повреждён файл PIV ID");
        String token = transform(Files.readString(target, StandardCharsets.US_ASCII).trim(), false);
        // A decrypted value outside 40 to 256 characters is reported as null, the same as a
        // missing file.
        return token.length() >= 40 && token.length() <= 256 ? token : null;
    }

    public void delete() { try { Files.deleteIfExists(target); } catch (IOException ignored) {} }
}
