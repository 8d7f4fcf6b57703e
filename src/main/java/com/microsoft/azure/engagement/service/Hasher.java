/*
 * Hashes a string with SHA-1 and renders the 20-byte digest as hex.
 */
package com.microsoft.azure.engagement.service;

import java.security.MessageDigest;

/**
 * SHA-1 of a string's UTF-8 bytes, as 40 lower-case hex characters.
 */
final class Hasher {

    static String hash(final String value) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder(40);
            for (final byte b : digest) {
                // Each byte gives two digits, high nibble first; & 0xf drops the sign bits that >>
                // copies, so byte -1 gives "ff".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (final Exception e) {
            // A missing SHA-1 or UTF-8 becomes an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
