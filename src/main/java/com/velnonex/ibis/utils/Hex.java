/*
 * Holds a long and shows it as hexadecimal text. The factory methods either parse hexadecimal
 * digits or mask a value to its low byte, and the Number views widen or narrow the long.
 */
package com.velnonex.ibis.utils;

/**
 * A number written in hexadecimal digits, e.g. the components of a color "FF8000".
 */
public final class Hex extends Number {

  private static final long serialVersionUID = 1L;

  private final long value;

  public Hex(long value) {
    this.value = value;
  }

  /** @param hex hexadecimal digits, e.g. "ff" */
  public static Hex valueOf(String hex) {
    // Surrounding whitespace is trimmed first; "FF8000" gives 16744448, which toString shows again
    // as "ff8000".
    return new Hex(Long.parseLong(hex.trim(), 16));
  }

  /**
   * @param value a byte value (e.g. a color component); a byte widened with its sign (-1) counts
   *          as its unsigned value (255)
   */
  public static Hex valueOf(short value) {
    // Only the low eight bits survive the mask: -1 becomes 255, and 300 (0x12C) becomes 44 (0x2C).
    return new Hex(value & 0xFF);
  }

  public static int parseInt(String hex) {
    return Integer.parseInt(hex.trim(), 16);
  }

  @Override
  public int intValue() {
    // Keeps only the low 32 bits of the long.
    return (int) value;
  }

  @Override
  public long longValue() {
    return value;
  }

  @Override
  public float floatValue() {
    return value;
  }

  @Override
  public double doubleValue() {
    return value;
  }

  /** @return the value in lower case hexadecimal digits without leading zeros */
  @Override
  public String toString() {
    // A negative value comes out as sixteen digits in two's complement, e.g. -1 as
    // ffffffffffffffff.
    return Long.toHexString(value);
  }
}
