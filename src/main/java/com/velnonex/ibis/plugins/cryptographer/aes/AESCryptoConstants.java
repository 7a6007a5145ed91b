/*
 * Holds the fixed strings that the AES handler and its wizard panel share: the key-length names,
 * the three input/output encodings and the encrypt/decrypt subtypes. Both sides compare them by
 * exact string equality.
 */
package com.velnonex.ibis.plugins.cryptographer.aes;

/**
 * Presents constants for Cryptographer AES
 */
class AESCryptoConstants {

  static final String AES_128 = "AES-128";

  static final String AES_256 = "AES-256";

  static final String AES_IOTYPE_UTF8 = "UTF8";

  static final String AES_IOTYPE_BASE64 = "BASE64";

  static final String AES_IOTYPE_HEX = "HEX";

  static final String SUBTYPE_ENCRYPT = "ENCRYPT";

  static final String SUBTYPE_DECRYPT = "DECRYPT";

  static final String[] AES_KEY_LENGTH = {AES_128, AES_256};

  private AESCryptoConstants() {
    // utility class
  }
}
