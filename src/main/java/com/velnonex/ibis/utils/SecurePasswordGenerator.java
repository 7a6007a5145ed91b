/*
 * Generates 16-character random passwords from a fixed 66-symbol alphabet, using either an
 * injected SecureRandom or one shared static instance.
 */
package com.velnonex.ibis.utils;

import java.security.SecureRandom;
import java.util.stream.Collectors;

public class SecurePasswordGenerator {

  private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789%#$&";
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  private final SecureRandom secureRandom;

  public static SecurePasswordGenerator createWithDefaultRandom() {
    return new SecurePasswordGenerator(SECURE_RANDOM);
  }

  public SecurePasswordGenerator(SecureRandom secureRandom) {
    this.secureRandom = secureRandom;
  }

  public String generatePassword() {
    // Each of the 16 draws is an index in the range 0 to 65, so every alphabet symbol is equally
    // likely.
    return secureRandom.ints(16, 0, CHARACTERS.length())
     .mapToObj(CHARACTERS::charAt)
     .map(Object::toString)
     .collect(Collectors.joining());
  }
}
