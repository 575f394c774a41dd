/*
 * Turns a passphrase into a hex room name with PBKDF2 and reads whole files into memory; the two
 * helpers share no state.
 */
package w0;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Key derivation for room names and file reading.
 */
public final class IoUtils {
    // Slow on purpose: the server sees only the derived room name, never the passphrase.
    public static String deriveKey(String passphrase) throws GeneralSecurityException {
        // A fixed salt, 20000 rounds and a 256-bit key mean the same passphrase gives the same
        // name on every device.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                passphrase.toCharArray(), "room-passphrase-v1".getBytes(StandardCharsets.UTF_8), 20000, 256)).getEncoded();
        // Each of the 32 key bytes becomes two lowercase hex digits with padding, for example 0x0a
        // gives "0a", so the result is always 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
