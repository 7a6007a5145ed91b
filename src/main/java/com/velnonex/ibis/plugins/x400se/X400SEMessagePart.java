package com.velnonex.ibis.plugins.x400se;

/**
 * representation of an X400 SE message body part. Each message is divided into
 * body parts. A body part of a certain type contains message data of that type.
 */
abstract class X400SEMessagePart extends X400SEXMLSerializer implements X400SEMSMessageSerializer {

  /**
   * Values of the Part type attribute. Matching is exact and case-sensitive, and parts of any
   * other type are skipped when reading.
   */
  public static final String TYPE_PART_IA5 = "IA5";
  public static final String TYPE_PART_ISO8859_1 = "ISO8859_1";
  public static final String TYPE_PART_ISO8859_1_RAW = "ISO8859_1_RAW";
  public static final String TYPE_PART_ISO8859_2 = "ISO8859_2";
  public static final String TYPE_PART_BINARY = "BINARY";
  public static final String TYPE_PART_FILE = "FILE";

}
