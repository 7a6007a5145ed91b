/*
 * Picks an encoding or digest by an int mode and applies it to whole byte arrays; stream variants
 * read the entire input into memory first and then call the array methods. Base64 without a mode
 * is the path the other methods fall back to, and the Xslt variants reuse it. The checksum
 * overload stands apart: it also records the result in a property handler and writes it to a
 * second stream.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.io.CRC32OutputStream;
import com.velnonex.ibis.utils.io.SHA3512OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Encodes and decodes stored values. Without a mode, values are Base64 (one line); decoding
 * ignores line breaks and other characters outside the Base64 alphabet. The digest modes (MD5,
 * SHA-1, SHA-256) give the lowercase hex digest and cannot be decoded.
 */
public final class Encoder {

  /**
   * Callers pass these numbers; any value not handled by a switch below, such as 2 or 5, ends in
   * IOException.
   */
  public static final int BASE64 = 1;
  public static final int QUOTED_PRINTABLE = 4;
  public static final int HEX = 6;
  public static final int MD5 = 7;
  public static final int SHA1 = 8;
  public static final int SHA256 = 9;
  /** Base64 in lines of 76 characters */
  public static final int MIME_BASE64 = 10;
  public static final int CRC32 = 11;
  public static final int SHA3_512 = 12;

  private Encoder() {
  }

  public static byte[] encode(byte[] data) {
    return Base64.getEncoder().encode(data);
  }

  /**
   * @throws UncheckedIOException if the stream cannot be read
   */
  public static byte[] encode(InputStream in) {
    try {
      // IOUtils reads to the end of the stream, so the whole input is held in memory; the stream
      // itself is not closed here.
      return encode(IOUtils.toByteArray(in));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static byte[] encode(byte[] data, int mode) throws IOException {
    switch (mode) {
      case BASE64:
        return encode(data);
      case MIME_BASE64:
        // The MIME encoder breaks lines after 76 characters; decode accepts wrapped and unwrapped
        // input alike.
        return Base64.getMimeEncoder().encode(data);
      case QUOTED_PRINTABLE:
        // A null BitSet makes the codec use its default set of printable characters.
        return QuotedPrintableCodec.encodeQuotedPrintable(null, data);
      case HEX:
        return Hex.encode(data);
      case MD5:
        // Digest modes return ASCII hex bytes: MD5 always gives 32 bytes, SHA-1 40 and SHA-256 64.
        return digest("MD5", data);
      case SHA1:
        return digest("SHA-1", data);
      case SHA256:
        return digest("SHA-256", data);
      default:
        throw new IOException("Unsupported encoding mode " + mode);
    }
  }

  public static byte[] encode(InputStream in, int mode) throws IOException {
    return encode(IOUtils.toByteArray(in), mode);
  }

  public static void encode(InputStream in, OutputStream out, int mode) throws IOException {
    // out is flushed but left open for the caller.
    out.write(encode(in, mode));
    out.flush();
  }

  /**
   * Computes the CRC-32 or SHA3-512 checksum of the input, stores it in the property handler as
   * workflow variable and saves the handler to propertyOut. The output gets the input itself if
   * passDataThrough is set, else the hex checksum.
   */
  public static void encode(InputStream in, OutputStream out, int mode, IBISPropertyHandler properties,
      OutputStream propertyOut, boolean passDataThrough) throws IOException {
    // The input is read once into memory because it is needed twice, for the checksum and again
    // when passed through.
    byte[] data = IOUtils.toByteArray(in);
    String digest;
    String variable;
    if (mode == CRC32) {
      CRC32OutputStream crc = new CRC32OutputStream();
      crc.write(data);
      digest = crc.getDigest();
      variable = "Encoder.CRC32";
    } else if (mode == SHA3_512) {
      SHA3512OutputStream sha = new SHA3512OutputStream();
      sha.write(data);
      digest = sha.getDigest();
      variable = "Encoder.SHA3_512";
    } else {
      throw new IOException("Unsupported checksum mode " + mode);
    }
    // The variable name follows the mode, e.g. Encoder.CRC32, so later steps can read the
    // checksum; the properties are saved before out is written.
    properties.setProperty(variable, digest);
    properties.save(propertyOut);
    out.write(passDataThrough ? data : digest.getBytes(StandardCharsets.US_ASCII));
    out.flush();
    // Unlike the other stream methods, this one closes out, while propertyOut stays open.
    out.close();
  }

  private static byte[] digest(String algorithm, byte[] data) throws IOException {
    try {
      // NoSuchAlgorithmException is turned into IOException so callers handle a single checked
      // type.
      return Hex.encode(MessageDigest.getInstance(algorithm).digest(data));
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  /**
   * @return the decoded bytes, or null if data is no Base64
   */
  public static byte[] decode(byte[] data) {
    try {
      // The MIME decoder skips characters outside the Base64 alphabet, line breaks included, so
      // only bad padding or an impossible length gives null. Example: "SGk=" followed by CRLF
      // decodes to "Hi".
      return Base64.getMimeDecoder().decode(data);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * @return the decoded bytes, or null if data is null or no Base64
   */
  public static byte[] decode(String data) {
    // Non-ASCII characters become '?' under US-ASCII, which the decoder then skips.
    return data == null ? null : decode(data.getBytes(StandardCharsets.US_ASCII));
  }

  public static byte[] decode(InputStream in) throws IOException {
    return decode(IOUtils.toByteArray(in));
  }

  public static byte[] decode(byte[] data, int mode) throws IOException {
    switch (mode) {
      case BASE64:
      case MIME_BASE64:
        // Both Base64 modes decode the same way, since the MIME decoder reads one-line and wrapped
        // input alike.
        return decode(data);
      case QUOTED_PRINTABLE:
        try {
          return QuotedPrintableCodec.decodeQuotedPrintable(data);
        } catch (DecoderException e) {
          throw new IOException(e);
        }
      case HEX:
        // Invalid hex surfaces as an unchecked exception from Bouncy Castle, not as IOException.
        return Hex.decode(data);
      default:
        throw new IOException("Unsupported decoding mode " + mode);
    }
  }

  public static byte[] decode(InputStream in, int mode) throws IOException {
    return decode(IOUtils.toByteArray(in), mode);
  }

  public static void decode(InputStream in, OutputStream out, int mode) throws IOException {
    out.write(decode(in, mode));
    out.flush();
  }

  public static byte[] decodeHex(InputStream in) throws IOException {
    return decode(IOUtils.toByteArray(in), HEX);
  }

  public static String decodeToString(String data) {
    // Input that is not Base64 makes decode return null, and new String then throws
    // NullPointerException.
    return new String(decode(data), StandardCharsets.UTF_8);
  }

  public static String decodeToString(String data, String charset) throws UnsupportedEncodingException {
    return new String(decode(data), charset);
  }

  /**
   * Base64 for values that XSLT and XPath functions hand on: one line without breaks.
   */
  public static byte[] encodeXslt(byte[] data) {
    // Same as encode(byte[]): the basic Base64 encoder never inserts line breaks.
    return encode(data);
  }

  public static byte[] encodeXslt(InputStream in) {
    return encode(in);
  }

  public static byte[] decodeXslt(String data) {
    return decode(data);
  }
}
