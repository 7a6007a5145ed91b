package com.velnonex.ibis.utils.webdav;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Percent-encodes the characters of a URL (path) that are not safe (in UTF-8). Letters and digits
 * are safe; further safe characters are added with {@link #addSafeCharacter(char)}.
 */
public class URLEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final BitSet safeCharacters = new BitSet(128);

    public URLEncoder() {
        for (char c = 'a'; c <= 'z'; c++) {
            addSafeCharacter(c);
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            addSafeCharacter(c);
        }
        for (char c = '0'; c <= '9'; c++) {
            addSafeCharacter(c);
        }
    }

    public void addSafeCharacter(char c) {
        safeCharacters.set(c);
    }

    public String encode(String path) {
        StringBuilder result = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c < 128 && safeCharacters.get(c)) {
                result.append(c);
            } else {
                int end = i + (Character.isHighSurrogate(c) && i + 1 < path.length() ? 2 : 1);
                for (byte b : path.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    result.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
                i = end - 1;
            }
        }
        return result.toString();
    }
}
