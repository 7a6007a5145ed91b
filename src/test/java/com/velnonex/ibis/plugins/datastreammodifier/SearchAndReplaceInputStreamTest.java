/*
 * Reads whole streams through SearchAndReplaceInputStream over ISO-8859-1 bytes and compares the
 * results byte for byte. The tests cover every match being replaced without overlap, removal with
 * an empty replacement, a partial match left at the end of the input, and an empty search.
 */
package com.velnonex.ibis.plugins.datastreammodifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SearchAndReplaceInputStreamTest {

    private static byte[] replace(String data, String search, String replace) throws IOException {
        // try-with-resources closes the wrapping stream once readAllBytes has drained it.
        try (InputStream in = new SearchAndReplaceInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)),
                search.getBytes(StandardCharsets.ISO_8859_1), replace.getBytes(StandardCharsets.ISO_8859_1))) {
            return in.readAllBytes();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void replacesEveryOccurrenceWithoutOverlap() throws IOException {
        // Both occurrences of "ab" are replaced, and the y between them is passed through.
        assertArrayEquals(bytes("x-yx-"), replace("abyab", "ab", "x-"));
        // In "aaa" the first two bytes match and are consumed, so the last a cannot start a new
        // match with one of them and stays as it is.
        assertArrayEquals(bytes("Ba"), replace("aaa", "aa", "B"));
        // A multi-byte search shrinks each CRLF to LF while the bytes between are kept.
        assertArrayEquals(bytes("a\nb\nc"), replace("a\r\nb\r\nc", "\r\n", "\n"));
    }

    @Test
    void removesWithEmptyReplacementAndKeepsPartialMatchAtEnd() throws IOException {
        // An empty replacement deletes each three-byte sequence.
        assertArrayEquals(bytes("abcab"), replace("a\u001b(Bbc\u001b(Bab", "\u001b(B", ""));
        // The trailing a is the first byte of "ab"; when the input ends before the match
        // completes, it is still emitted.
        assertArrayEquals(bytes("xyza"), replace("xyza", "ab", "Z"));
    }

    @Test
    void emptySearchLeavesDataUnchanged() throws IOException {
        // An empty search pattern replaces nothing, so the data comes out unchanged.
        assertArrayEquals(bytes("data"), replace("data", "", "Z"));
    }
}
