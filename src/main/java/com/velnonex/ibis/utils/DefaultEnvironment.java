/*
 * Registers the Bouncy Castle provider once per JVM, guarded by a class-wide flag; init and deinit
 * are synchronized so concurrent callers see one consistent state.
 */
package com.velnonex.ibis.utils;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Sets up what every program of the product (server, client, CLI, tools) needs before it starts:
 * the Bouncy Castle security provider that the crypto code asks for by the name "BC".
 */
public final class DefaultEnvironment {

  private static boolean initialized;

  private DefaultEnvironment() {
  }

  public static synchronized void init() {
    if (!initialized) {
      // A provider already registered under that name is kept, and no second one is added.
      if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
        Security.addProvider(new BouncyCastleProvider());
      }
      initialized = true;
    }
  }

  public static synchronized void deinit() {
    if (initialized) {
      Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
      initialized = false;
    }
  }
}
