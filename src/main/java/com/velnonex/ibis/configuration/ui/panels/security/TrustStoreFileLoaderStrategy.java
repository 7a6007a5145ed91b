/*
 * Loads a trust store file by passing the password from the constructor, which may be null, to a
 * new TrustStoreImporter.
 */
package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.utils.ssl.TrustStoreImporter;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.security.KeyStore;

public class TrustStoreFileLoaderStrategy implements KeyStoreLoaderStrategy {
  
  private char[] password;
  
  public TrustStoreFileLoaderStrategy() {
    this(null);
  }
  
  public TrustStoreFileLoaderStrategy(final char[] password) {
    this.password = password;
  }

  @Override
  public KeyStore loadKeyStoreFromFile(File trustStoreFile) throws EmptyKeyStoreException {
    // A fresh importer is used on each call, and its EmptyKeyStoreException reaches the caller.
    TrustStoreImporter importer = new TrustStoreImporter();
    return importer.importTrustStoreFromFile(trustStoreFile, password);
  }

}
