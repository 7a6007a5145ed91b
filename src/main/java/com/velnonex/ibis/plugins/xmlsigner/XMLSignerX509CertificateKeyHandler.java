package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;
import com.velnonex.ibis.utils.keymanager.KeyManagerUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import javax.swing.JOptionPane;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Reads certificate PEM and builds certificates from it. It checks them against the JVM's default
 * trusted roots and asks the user when that check fails.
 */
public class XMLSignerX509CertificateKeyHandler {

  private final ResourceManager bundle = ResourceManager
      .getInstance(XMLSignerX509CertificateKeyHandler.class, "bundle");

  /**
   * Parse the given X509 public key for verify operation
   *
   * @param keyBytes
   *        - public-cert-key-bytes
   * @return the content of the certificate PEM
   */
  protected byte[] parseX509PEMFile(byte[] keyBytes) throws IOException {
    // Reads the first PEM block only and returns its content without checking its label.
    try (PemReader reader =
        new PemReader(new InputStreamReader(new ByteArrayInputStream(keyBytes)))) {
      // PEMParser cannot be used here as it doesn't support all kind of PEM
      // like: X.509 Public Key which has PEM type "PUBLIC KEY"
      PemObject pemObject = reader.readPemObject();
      if (null != pemObject) {
        return pemObject.getContent();
      }
    }

    return new byte[0];
  }

  /**
   * Generates the list of X509Certificate
   *
   * @param keyBytes
   *        bytes of PublicCertificate
   * @return list of X509Certificate
   * @throws CertificateException
   *        In Case of Invalid Key
   */
  protected List<X509Certificate> getX509CertKey(byte[] keyBytes) throws CertificateException {
    X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
    byte[] encoded = x509EncodedKeySpec.getEncoded();
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    InputStream in = new ByteArrayInputStream(encoded);
    // A DER sequence or PKCS#7 input can yield several certificates, returned in input order.
    return (List<X509Certificate>) cf.generateCertificates(in);
  }

  /**
   * Validates the path and accordingly dialog is shown to continue the
   * operation in case of certPath validation fails.
   *
   * @param x509CertificateList
   *        - List of X509Certificates
   * @return true if the dialog shown after a failed validation returns 1
   */
  protected boolean validateCertPath(List<X509Certificate> x509CertificateList) {
    try {
      // With the insecure trust manager fallback on, no path check runs. The result is then false,
      // just as when the check passes. Only a failed check answered with 1 gives true.
      if(!SSLConfigUtil.isFallbackToInsecureTM()) {
        validatePath(x509CertificateList);
      }
    } catch (GeneralSecurityException e) {
      int result = IBISMessage.getInstance().showQuestion(bundle.getString("XMLSignNotX509CertificateChain"),
          JOptionPane.YES_NO_OPTION);
      if (result == JOptionPane.NO_OPTION) {
        return true;
      }
    }
    return false;
  }

  /**
   * Validates the certificate path against the default root CAs
   *
   * @param certs
   *        - List of X509Certificate
   * @return {@link PKIXCertPathValidatorResult}
   * @throws GeneralSecurityException
   *           If Certificate is invalid or algo is not supported
   */
  protected PKIXCertPathValidatorResult validatePath(List<X509Certificate> certs)
      throws GeneralSecurityException {
    return validatePath(certs, getDefaultRootCAs());
  }

  /**
   * Return {@link PKIXCertPathValidatorResult} based on List of X509Certificate and TrustAnchor
   *
   * @param certs
   *        - List of X509Certificate
   * @param trustAnchors
   *        - Set of TrustAnchor
   * @return {@link PKIXCertPathValidatorResult}
   * @throws GeneralSecurityException
   *          If Certificate is invalid or algo is not supported
   */
  private PKIXCertPathValidatorResult validatePath(List<X509Certificate> certs, Set<TrustAnchor> trustAnchors)
      throws GeneralSecurityException {
    CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
    PKIXParameters params = new PKIXParameters(trustAnchors);
    // Revocation checking is off, so no CRL or OCSP lookups are made.
    params.setRevocationEnabled(false);

    // Get the first certificate which is self signed
    List<X509Certificate> selfSignCertList = new ArrayList<>();
    List<X509Certificate> chainCertList = new ArrayList<>();
    // Scans in list order, keeps only the first self-signed certificate and collects the others in
    // order. Exceptions from isSelfSigned other than signature or key mismatch propagate.
    for (X509Certificate cert : certs) {
      if (!isSelfSigned(cert)) {
        chainCertList.add(cert);
      } else if (selfSignCertList.isEmpty()) {
        selfSignCertList.add(cert);
      }
    }

    // It may be partial chain
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // With no self-signed certificate, the first in the list is used alone. An empty list throws
    // IndexOutOfBoundsException here.
    if (selfSignCertList.isEmpty()) {
      selfSignCertList.add(certs.get(0));
    } else if (!chainCertList.isEmpty()) {
      // The self-signed root is left out so the rest of the chain is validated up to the anchors.
      selfSignCertList = chainCertList;
    }
    // The path is validated against the trust anchors alone.
    CertPath certPath = cf.generateCertPath(selfSignCertList);
    return (PKIXCertPathValidatorResult) cpv.validate(certPath, params);
  }

  /**
   * Returns the Default Root Certificates
   *
   * @return set of TrustAnchor
   * @throws NoSuchAlgorithmException
   *           If Algorithm is not supported
   */
  private Set<TrustAnchor> getDefaultRootCAs() throws NoSuchAlgorithmException, KeyStoreException {
    X509TrustManager xtm = getDefaultX509TrustManager();
    Set<TrustAnchor> rootCAs = new HashSet<>();

    for (X509Certificate c : xtm.getAcceptedIssuers()) {
      // A null second argument means the anchor has no name constraints.
      rootCAs.add(new TrustAnchor(c, null));
    }
    return rootCAs;
  }

  /**
   * Initializes TrustManagerFactory with the default algorithm, and returns the
   * first X509TrustManager found.
   *
   * @return {@link X509TrustManager}
   * @throws NoSuchAlgorithmException
   *           If Algorithm is not supported
   * @throws KeyStoreException
   *           In Case of java.security related issues while loading KeyStore
   */
  private X509TrustManager getDefaultX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init((KeyStore) null); // Always return system's default TrustManager
    for (TrustManager tm : tmf.getTrustManagers()) {
      if (tm instanceof X509TrustManager) {
        return (X509TrustManager) tm;
      }
    }
    // IllegalStateException is unchecked, so it is not caught by the GeneralSecurityException
    // handler in validateCertPath.
    throw new IllegalStateException("X509TrustManager is not found");
  }

  /**
   * Verifies if provided X509Certificate is self signed or not
   *
   * @param cert
   *        X509Certificate
   * @return true if X509Certificate is self signed
   * @throws CertificateException
   *        If invalid Certificate
   * @throws NoSuchAlgorithmException
   *         If Provided Algorithm is not Supported
   * @throws NoSuchProviderException
   *         If Provider is not installed
   */
  private boolean isSelfSigned(X509Certificate cert)
      throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
    try {
      // Try to verify certificate signature with its own public key
      PublicKey key = cert.getPublicKey();
      // Throws SignatureException or InvalidKeyException when the certificate was not signed by
      // its own key; both mean false.
      cert.verify(key);
      return true;
    } catch (SignatureException | InvalidKeyException sigEx) {
      return false;
    }
  }


  /**
   * Sets the certificate validity date for selected X.509 Certificate
   *
   * @param x509Certificate
   *        - {@link X509Certificate}
   * @param xmlX509CertificateValidityLabel
   *        - {@link IBISJLabel}
   */
  protected void setValidityDate(X509Certificate x509Certificate, IBISJLabel xmlX509CertificateValidityLabel) {
    // Does nothing when either argument is null.
    if (x509Certificate != null && xmlX509CertificateValidityLabel != null) {
      String certValidityDate = "               ";
      Exception[] exs = new Exception[1];
      long date = KeyManagerUtil.getValidity(x509Certificate, null);
      // 0 means no date was obtained, and the cause, if any, comes back in exs[0]. A past date
      // marks the label red with an expiry tooltip but is still shown.
      if (date != 0) {
        if (date < System.currentTimeMillis()) {
          xmlX509CertificateValidityLabel.setForeground(Color.red);
          xmlX509CertificateValidityLabel.setToolTipText(bundle.getString("X509CertificateValidityExpired"));
        }
        // The expiry date is shown in ISO 8601 form.
        certValidityDate = new ISO8601DateFormat().format(new Date(date));
      } else if (exs[0] != null) {
        IBISMessage.getInstance().showError(exs[0]);
      }
      if(StringUtil.isSet(certValidityDate)) {
        xmlX509CertificateValidityLabel.setText(" " +
            bundle.getString("XMLX509CertificateValidity") + " " + certValidityDate + " ");
      } else {
        xmlX509CertificateValidityLabel.setText("");
      }
    }
  }

}
