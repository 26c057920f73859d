/*
 * Holds a process-wide log switch and a helper that returns an MD5 digest as hex.
 */
package com.lansavel.util;

import java.security.MessageDigest;

public class PublicUtils {
    /** Turns the pay SDK's logs and its set-up hints on. */
    public static boolean LOG_SWITCH = true;

    /** The MD5 of the text's bytes in the given charset, as lower-case hex; null if either is unknown. */
    public static String getMD5(String text, String charset) {
        try {
            // Each byte is masked to the range 0 to 255 and printed as two hex digits, so the
            // 16-byte digest always gives 32 characters; a byte of -1 becomes ff.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
