package com.velnonex.ibis.configuration.utils.fileviewer;

import java.io.Serializable;

/**
 * Holds the contents, offset and lengths of a single line.
 */
public class FileViewerLine implements Serializable {

  /**
   * Start of the line in the file. data holds grossLength bytes, delimiter included, and netLength
   * is never more than grossLength.
   */
  private long offset;
  private int netLength;
  private int grossLength;
  private byte[] data;

  /**
   * Creates a line from the given data
   * @param offset the absolute position of bytes in the file
   * @param lengthNet length without line delimiter
   * @param lengthGross length including line delimiter
   * @param data the bytes of the line
   */
  public FileViewerLine(long offset, int lengthNet, int lengthGross, byte[] data) {
    this.offset = offset;
    this.netLength = lengthNet;
    this.grossLength = lengthGross;
    this.data = data;
  }

  /**
   * Returns offset in the underlying file.
   * @return 
   */
  public final long getOffset() {
    return offset;
  }

  /**
   * Returns the length of the line in bytes (without line delimiter).
   * @return 
   */
  public final int getNetLength() {
    return netLength;
  }

  /**
   * Returns the length of the line + line delimiter in bytes.
   * @return 
   */
  public final int getGrossLength() {
    return grossLength;
  }

  /**
   * Returns the bytes of the line.
   * @return 
   */
  public final byte[] getData() {
    return data;
  }

  @Override
  public final String toString() {
    // Decodes only the net bytes, without the delimiter, using the platform default charset.
    return new String(data, 0, netLength);
  }
}
