/*
 * Produces hex digests. md5Encode digests a string's UTF-8 bytes with MD5, and shaEncrypt runs any
 * MessageDigest algorithm by name.
 */
package com.velvidex.lib.insight.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Util {
    private Util() {
    }

    public static String md5Encode(String source) {
        return shaEncrypt("MD5", source.getBytes(StandardCharsets.UTF_8));
    }

    /** The digest of the bytes by the named algorithm, in lower-case hex. */
    public static String shaEncrypt(String algorithm, byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
                // Each byte is printed as unsigned two-digit hex, so -1 gives "ff" and 10 gives
                // "0a", and MD5's 16 bytes make 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
