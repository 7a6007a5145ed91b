/*
 * Names the properties that the wizard panel writes and the handler reads. Both sides must use
 * these exact keys for a saved setting to reach the cipher.
 */
package com.velnonex.ibis.plugins.cryptographer.aes;

/**
 * Presents property keys for Cryptographer AES
 */
class AESPropertyKeys {

  static final String PASSWORD = "Password";

  static final String TYPE = "Type";

  static final String SUBTYPE = "Subtype";

  static final String AES_KEY_LENGTH = "AESKeyLength";

  static final String AES_IO_TYPE = "AESIOType";

  static final String IS_AES_MESSAGE_DIGEST = "isAESMessageDigest";

  private AESPropertyKeys() {
    // utility class
  }
}
