/*
 * Holds fixed string keys for SFTP connection settings: per-direction cipher, MAC, compression and
 * language entries, group-exchange bounds, a compression level, and authentication,
 * algorithm-check, fingerprint and retry options. It holds only static constants, so it has no
 * state and no required call order.
 */
package com.velnonex.ibis.utils;

public class SFTPCipherConstants {

  /**
   * Paired keys differ only in their s2c or c2s suffix, so each of these settings is set
   * separately for each direction.
   */
  public static final String CIPHER_S2C = "cipher.s2c";
  public static final String CIPHER_C2S = "cipher.c2s";
  public static final String MAC_S2C = "mac.s2c";
  public static final String MAC_C2S = "mac.c2s";
  public static final String COMPRESSION_S2C = "compression.s2c";
  public static final String COMPRESSION_C2S = "compression.c2s";
  public static final String LANG_S2C = "lang.s2c";
  public static final String LANG_C2S = "lang.c2s";

  public static final String DHGEX_MIN = "dhgex_min";
  public static final String DHGEX_MAX = "dhgex_max";
  public static final String DHGEX_PREFERRED = "dhgex_preferred";
  
  public static final String COMPRESSION_LEVEL = "compression_level";
  
  public static final String PREFERRED_AUTHENTICATION = "PreferredAuthentications";
  public static final String PUBLICKEY_ACCEPTED = "PubkeyAcceptedAlgorithms";
  
  public static final String CHECK_CIPHERS = "CheckCiphers";
  public static final String CHECK_MACS = "CheckMacs";
  public static final String CHECK_KEXES = "CheckKexes";
  public static final String CHECK_SIGNATURES = "CheckSignatures";
  
  public static final String FINGER_PRINT_HASH = "FingerprintHash";
  
  public static final String MAX_AUTHTRIES = "MaxAuthTries";
  
  /**
   * The private constructor means the class cannot be instantiated from outside.
   */
  private SFTPCipherConstants() {
      // not instantiable
  }
}
