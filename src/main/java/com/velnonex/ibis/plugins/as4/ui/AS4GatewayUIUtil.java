/*
 * Client-side helpers for the AS4 panels: building an AS4 client for the current user, probing the
 * gateway, reading certificates out of keystore bytes, and reading security settings from a CPA.
 * The certificate lookups go through getKeyStore, which loads the bytes with the platform default
 * keystore type and no password. The PartnerAgreement helpers walk from security to X509 to
 * encryption or signature, returning an empty string as soon as a level is null.
 */
package com.velnonex.ibis.plugins.as4.ui;

import com.velnonex.ibis.client.AS4Client;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.jentrata.ebms.cpa.PartnerAgreement;
import org.jentrata.ebms.cpa.pmode.Encryption;
import org.jentrata.ebms.cpa.pmode.Security;
import org.jentrata.ebms.cpa.pmode.Security509;
import org.jentrata.ebms.cpa.pmode.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS4GatewayUIUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(AS4GatewayUIUtil.class);

  /**
   * A new client is built on every call, bound to the shared IBISClient instance and the current
   * user's name.
   */
  protected AS4Client getAS4Client() {
    return new AS4Client(IBISClient.getInstance(), CurrentUser.getName());
  }

  protected boolean isAS4GatewayAvailable() {
    // Any VelnonexException from the test call counts as "not available"; other exceptions still
    // propagate.
    try {
      this.getAS4Client().invokeTestConnectionToAS4Gatway();
      return true;
    } catch (VelnonexException e) {
      return false;
    }
  }

  /**
   * Returns null when no bytes are given, when the keystore type cannot be created, or when the
   * alias has no chain. Otherwise it returns the first certificate of the chain, the entry's own
   * certificate, cast to X509Certificate.
   */
  public X509Certificate getKeyStoreCertificate(byte[] keyStoreContent, String alias) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
    if (keyStoreContent != null) {
      KeyStore keyStore = getKeyStore(keyStoreContent, null);
      if (keyStore != null) {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // no key entry for this alias
        if (chain == null || chain.length == 0) {
          return null;
        }
        Certificate certificate = chain[0];
        return (X509Certificate) certificate;
      }
    }
    return null;
  }

  /**
   * Unlike the keystore variant, this reads a single certificate entry, so an unknown alias gives
   * null from KeyStore.getCertificate.
   */
  public X509Certificate getTruststoreCertificate(byte[] trustStoreContent, String alias) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
    if (trustStoreContent != null) {
      KeyStore keyStore = getKeyStore(trustStoreContent, null);
      if (keyStore != null) {
        Certificate certificate = keyStore.getCertificate(alias);
        return (X509Certificate) certificate;
      }
    }
    return null;
  }

  /**
   * Uses the JVM default keystore type. A KeyStoreException from getInstance is logged and turned
   * into null, while load failures propagate. Null bytes are not accepted, which is why callers
   * check for null first.
   */
  public KeyStore getKeyStore(byte[] keystoreBytes, char[] password) throws CertificateException, NoSuchAlgorithmException, IOException {
    try (
            InputStream is = new ByteArrayInputStream(keystoreBytes)) {
      KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      // With a null password the keystore loads without its integrity being checked.
      keystore.load(is, password);
      return keystore;
    } catch (final KeyStoreException e) {
      LOGGER.error("Missing keystore provider", e);
      return null;
    }
  }

  public String getEncryptionCertificate(PartnerAgreement partnerAgreement) {
    Security security = partnerAgreement.getSecurity();
    if (security == null) return "";
    Security509 x509 = security.getX509();
    if (x509 == null) return "";

    Encryption encryption = x509.getEncryption();
    if (encryption == null) return "";
    return encryption.getCertificate();
  }

  /**
   * Uses the same null-guarded walk as getEncryptionCertificate, ending at the signature's signing
   * key alias.
   */
  public String getSigningKeyAlias(PartnerAgreement partnerAgreement) {
    Security security = partnerAgreement.getSecurity();
    if (security == null) return "";
    Security509 x509 = security.getX509();
    if (x509 == null) return "";

    Signature signature = x509.getSignature();
    if (signature == null) return "";
    return signature.getSigningKeyAlias();

  }
}
