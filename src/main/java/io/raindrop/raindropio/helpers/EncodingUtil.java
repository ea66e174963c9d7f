/*
 * Static helper that percent-encodes a string for use as one URL component.
 */
package io.raindrop.raindropio.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodingUtil {
    /**
     * Encodes like JavaScript's encodeURIComponent: a space gives "%20", and ! ' ( ) ~ stay as
     * they are.
     */
    public static String encodeURIComponent(String s) {
        try {
            // E.g. "a b(c)" encodes as "a+b%28c%29" and then becomes "a%20b(c)"; a literal plus is
            // already %2B, so only spaces become %20.
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to the
            // unencoded input is not reached in practice.
            return s;
        }
    }
}
