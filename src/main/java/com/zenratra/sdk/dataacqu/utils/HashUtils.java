/*
 * Hashes text with MD5 into a fixed 32-character hex string.
 */
package com.zenratra.sdk.dataacqu.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /** MD5 of the UTF-8 text as 32 lower-case hex digits, so never a '#'. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff turns a negative byte into 0 to 255, so -1 gives ff and every byte
                // gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so the checked exception is rethrown unchecked and
            // callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
