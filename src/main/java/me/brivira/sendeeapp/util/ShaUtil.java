/*
 * Hashes text with the platform's SHA-256 digest and renders the result as hexadecimal.
 */
package me.brivira.sendeeapp.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaUtil {

    /**
     * SHA-256 of the UTF-8 bytes as 64 lower-case hex digits.
     */
    public static String to256(String text) {
        try {
            // The text must not be null.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two digits and prints a negative byte as its unsigned
                // value, so 32 bytes give 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
