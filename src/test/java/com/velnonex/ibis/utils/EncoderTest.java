/*
 * Checks that every reversible form of Encoder decodes back to its input: byte arrays, strings,
 * the XSLT variant, streams and each named mode. It also checks that the digest modes produce
 * lowercase hex text. Seeded random bytes give the same sample on every run.
 */
package com.velnonex.ibis.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class EncoderTest {

  private static byte[] sample() {
    byte[] data = new byte[1000];
    // Seed 42 makes the sample repeatable, so a failure can be reproduced exactly.
    new Random(42).nextBytes(data);
    return data;
  }

  @Test
  void decodeUndoesEncodeInEveryReversibleForm() throws Exception {
    byte[] data = sample();
    assertArrayEquals(data, Encoder.decode(Encoder.encode(data)));
    // The encoded bytes are ASCII, so they survive conversion to a String, and the string overload
    // must decode them to the same bytes.
    assertArrayEquals(data, Encoder.decode(new String(Encoder.encode(data), StandardCharsets.US_ASCII)));
    assertArrayEquals(data, Encoder.decodeXslt(new String(Encoder.encodeXslt(data), StandardCharsets.US_ASCII)));
    assertArrayEquals(data, Encoder.decode(Encoder.encode(new ByteArrayInputStream(data))));
    // Each mode is tried on arrays and on streams, and the stream path must give back the input
    // bytes too.
    for (int mode : new int[] { Encoder.BASE64, Encoder.MIME_BASE64, Encoder.QUOTED_PRINTABLE, Encoder.HEX }) {
      assertArrayEquals(data, Encoder.decode(Encoder.encode(data, mode), mode), "mode " + mode);
      ByteArrayOutputStream encoded = new ByteArrayOutputStream();
      Encoder.encode(new ByteArrayInputStream(data), encoded, mode);
      ByteArrayOutputStream decoded = new ByteArrayOutputStream();
      Encoder.decode(new ByteArrayInputStream(encoded.toByteArray()), decoded, mode);
      assertArrayEquals(data, decoded.toByteArray(), "stream mode " + mode);
    }
    // Non-ASCII text goes in as UTF-8 bytes, so decodeToString must read the decoded bytes as
    // UTF-8 to get the umlauts back.
    assertEquals("pässwörd", Encoder.decodeToString(new String(Encoder.encode("pässwörd".getBytes(StandardCharsets.UTF_8)))));
  }

  @Test
  void decodeIgnoresLineBreaksOfStoredValues() throws Exception {
    byte[] data = sample();
    // MIME Base64 wraps its output into lines; the default decode gets those breaks plus a
    // trailing newline and must skip them.
    String wrapped = new String(Encoder.encode(data, Encoder.MIME_BASE64), StandardCharsets.US_ASCII);
    assertArrayEquals(data, Encoder.decode(wrapped + "\n"));
  }

  @Test
  void digestModesGiveHexDigests() throws Exception {
    byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
    // These are the standard MD5, SHA-1 and SHA-256 digests of abc, written in lowercase hex.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", new String(Encoder.encode(abc, Encoder.MD5)));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new String(Encoder.encode(abc, Encoder.SHA1)));
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        new String(Encoder.encode(abc, Encoder.SHA256)));
  }
}
