/*
 * Turns PEM-encoded private key bytes into a JCA PrivateKey for signing. The sign key type picks
 * the expected format. When it equals the model's X.509 certificate constant, the PEM must hold
 * PKCS#8 data, plain or encrypted; otherwise it must hold an OpenSSL-style key pair, plain or
 * encrypted. isEncryptedKeyPair tells a caller whether a password is needed,
 * parsePrivateKeyPEMFile decrypts if needed and returns the key as PKCS#8 DER bytes, and
 * getPrivateKey feeds those bytes to a KeyFactory. Only the first PEM object in the input is read.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

public class XMLSignerPrivateKeyHandler {
  /**
   * Used only for its X.509 certificate constant, which selects between the PKCS#8 and key-pair
   * branches.
   */
  private XMLSignerPluginModel signerPluginModel = new XMLSignerPluginModel();

  /**
   * Checks whether the private key is encrypted before parsing.
   *
   * @param keyBytes
   * 			- private-key-bytes
   * @param signKeyType
   *        - selected Sign-Key-Type
   * @return true|false
   */
  protected boolean isEncryptedKeyPair(byte[] keyBytes, String signKeyType) throws IOException {
    try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(
        keyBytes)))) {
      // An input with no PEM object yields null, which matches neither type, so the result is
      // false.
      Object pemObject = parser.readObject();
      if (signerPluginModel.
          getXmlX509CertificateConst().equals(signKeyType)) {
        return pemObject instanceof PKCS8EncryptedPrivateKeyInfo;
      }

      return pemObject instanceof PEMEncryptedKeyPair;
    }
  }

  /**
   * Parse the given private key for the sign operation
   *
   * @param keyBytes
   *            - private-key-bytes
   * @param keyPass
   *            - password
   * @return the encoded private key
   */
  protected byte[] parsePrivateKeyPEMFile(byte[] keyBytes, String keyPass, String xmlSignKeyType) throws IOException,
      PKCSException, VelnonexException {
    try (
        PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(keyBytes)))) {
      // Each branch returns PKCS#8-encoded bytes so that getPrivateKey can read every result the
      // same way.
      Object pemObject = parser.readObject();
      /**
       * PKCS#8 Key Store for X509Certificate
       */
      if (signerPluginModel.getXmlX509CertificateConst().equals(xmlSignKeyType)) {
        if (pemObject instanceof PrivateKeyInfo) {
          PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(pemObject);
          return privateKeyInfo.getEncoded();
        } else if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
          PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) pemObject;
          InputDecryptorProvider inputDecryptorProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder()
              .setProvider("BC").build(keyPass.toCharArray());
          // A wrong password surfaces as the PKCSException declared by this method.
          PrivateKeyInfo privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(inputDecryptorProvider);
          return privateKeyInfo.getEncoded();
        }
      } else {
        if (pemObject instanceof PEMKeyPair) {
          PEMKeyPair pemKeyPair = (PEMKeyPair) pemObject;
          return pemKeyPair.getPrivateKeyInfo().getEncoded();
        } else if (pemObject instanceof PEMEncryptedKeyPair) {
          JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
          // Encrypted key - we will use provided password
          PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(keyPass.toCharArray());
          KeyPair keyPair = converter.getKeyPair(((PEMEncryptedKeyPair) pemObject).decryptKeyPair(decProv));
          return keyPair.getPrivate().getEncoded();
        }
      }

    } catch (OperatorCreationException e) {
      // Failure to build a decryptor is reported under the message key for unreadable XML input.
      throw new XMLSignerPluginException("Error.XMLSignFailedToReadXMLInput");
    }

    // A PEM type that does not match the expected format, or no PEM object at all, ends here with
    // an empty array rather than an exception.
    return new byte[0];
  }

  /**
   *
   * @param signatureAlgorithm
   *        Signature Algorithm
   * @param keyBytes
   *        Private Key Bytes
   * @return {@link PrivateKey}
   * @throws InvalidKeySpecException
   *         In Case of Invalid Key
   * @throws NoSuchAlgorithmException
   *          If Algorithm is not supported
   */
  protected PrivateKey getPrivateKey(String signatureAlgorithm, byte[] keyBytes) throws InvalidKeySpecException,
      NoSuchAlgorithmException {
    // keyBytes must be PKCS#8 DER, as parsePrivateKeyPEMFile returns. signatureAlgorithm is used
    // as the key algorithm name, for example RSA or DSA, and an unknown name throws
    // NoSuchAlgorithmException.
    EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(keyBytes);
    // accepts a String representation of the key algorithm
    KeyFactory keyFactory = KeyFactory.getInstance(signatureAlgorithm);
    return keyFactory.generatePrivate(encodedKeySpec);
  }

}
