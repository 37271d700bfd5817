package com.m.channel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Small replacement for the channel tool's text box: encode masks UTF-8 text with a repeating key
 * and writes it as URL-safe base64; decode reverses it. Text that is not such a box decodes to
 * null.
 */
public class XBoxUtils {

    private static final byte[] KEY = "m.channel".getBytes(StandardCharsets.US_ASCII);

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mask(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode(String box) {
        if (box == null) {
            return null;
        }
        try {
            return new String(mask(Base64.getUrlDecoder().decode(box.trim())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] mask(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }
}
