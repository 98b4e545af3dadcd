package de.DORMETRO.erfasstterminal.util;

/**
 * Base64 for HTTP headers (Basic auth, Content-MD5): standard alphabet, padded, on one line.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
