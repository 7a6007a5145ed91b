/*
 * Shared constants for the encoder plugin: the resource bundle, the style names offered for
 * encoding (all thirteen) and for decoding (base64, hex and URL only), the two operation type
 * values, and the property keys under which the wizard stores its settings.
 */
package com.velnonex.ibis.plugins.encoder;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

/**
 * Some static fields
 */
public interface EncoderStatics {

  /**
   * Bundle named "bundle", looked up relative to this interface; both encoder panels read their
   * labels through it.
   */
  public static final ResourceManager RES = ResourceManager.getInstance(EncoderStatics.class, "bundle");

  public static final String BASE64 = "base64";
  public static final String CHARACTER = "charset";
  public static final String CRC32 = "CRC-32";
  public static final String HEX = "hex";
  public static final String MD5 = "MD5";
  public static final String MIME_BASE64 = "MIME-base64";
  public static final String SHA1 = "SHA-1";
  public static final String SHA224 = "SHA-224";
  public static final String SHA256 = "SHA-256";
  public static final String SHA384 = "SHA-384";
  public static final String SHA512 = "SHA-512";
  public static final String SHA3_512 = "SHA3-512";
  public static final String URL = "URL";

  /**
   * Fills the action combo box when the operation is encode, in this display order.
   */
  public final static String[] ENCODERS = {
    BASE64,
    CHARACTER,
    CRC32,
    HEX,
    MD5,
    MIME_BASE64,
    SHA1,
    SHA224,
    SHA256,
    SHA384,
    SHA512,
    SHA3_512,
    URL
  };

  public final static String[] DECODERS = {
    BASE64,
    HEX,
    URL
  };

  /**
   * These values are stored under OPTION_TYPE; on loading, any value other than TYPE_ENCODE
   * selects decode.
   */
  public static final String TYPE_ENCODE = "encode";
  public static final String TYPE_DECODE = "decode";

  public static final String OPTION_TYPE = "Type";
  public static final String OPTION_STYLE = "Style";
  public static final String OPTION_ENCODING = "Encoding";
  public static final String OPTION_OUTPUTENCODING = "OutputEncoding";
  public static final String OPTION_XML = "XmlInput";
  public static final String OPTION_XML_XPATH = "XmlXpath";
  public static final String OPTION_XML_NS = "XmlNamespaces";
  public static final String DATA_PASSTHROUGH = "DataPassThrough";

}
