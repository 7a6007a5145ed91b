/*
 * Wraps a certificate that must be an X509Certificate and reports its fields as strings, dates, a
 * public key and a dom4j document. Plain getters read straight from the certificate. Each
 * extension getter fetches the raw extension through getExtValue, strips its outer OCTET STRING
 * and hands the inner bytes to the X509CertExtensionsInfo built in the constructor, which renders
 * them as text. Encoding, parsing and verification failures are logged and come back as null or
 * false rather than thrown. getAsXerXml calls nearly all of these getters to build one XML tree.
 */
package com.velnonex.ibis.plugins.certificatereader;

import com.velnonex.ibis.plugins.certificatereader.keyinfo.PublicKeyInfo;
import com.velnonex.ibis.plugins.certificatereader.keyinfo.PublicKeyInfoFactory;
import com.velnonex.ibis.utils.Encoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509CertificateInfo extends AbstractCertificateInfo {

    private final Logger logger = LoggerFactory.getLogger(X509CertificateInfo.class);

    private final X509Certificate cert;
    /**
     * Created once per instance from the same certificate and shared by every extension getter.
     */
    private final X509CertExtensionsInfo extInfo;

    /**
     * Used only to render the signature bytes as hex text.
     */
    private final X509CertExtensionsFormatter formatter = new X509CertExtensionsFormatter();

    public X509CertificateInfo(Certificate aCertificate) {
        super(aCertificate);
        // The cast throws ClassCastException for a non-X.509 certificate, after the superclass has
        // already received it.
        cert = (X509Certificate) aCertificate;
        extInfo = new X509CertExtensionsInfo(cert);
    }


    @Override
    public String getPrincipalInfoString() {
        return cert.getSubjectX500Principal().toString();
    }

    @Override
    public String getIssuerInfoString() {
        return cert.getIssuerX500Principal().toString();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }


    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }


    @Override
    public Integer getVersion() {
        // X509Certificate numbers versions from 1, so a v3 certificate yields 3.
        return cert.getVersion();
    }


    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }


    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }


    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public String getPublicKeyAlgorithm() {
        // Returns null instead of throwing when the certificate gives no public key.
        if (cert.getPublicKey() != null) {
            return cert.getPublicKey().getAlgorithm();
        }
        return null;
    }

    public String getSignature() {
        if (cert.getSignature() != null) {
            return formatter.getByteHexString(cert.getSignature());
        }
        return null;
    }

    @Override
    public byte[] getEncoded() {
        try {
            // Gives the DER encoding; an encoding failure is logged and turns into null, so
            // callers must check for null.
            return cert.getEncoded();
        }
        catch (CertificateEncodingException ceEx) {
            logger.warn("getEncoded()", ceEx);
        }
        return null;
    }

    @Override
    public String getAsBase64() {
        try {
            // The encoded bytes become a String using the platform default charset.
            return new String(Encoder.encode(cert.getEncoded(), 1));
        }
        catch (IOException | CertificateEncodingException ioEx) {
            logger.warn("getAsBase64()", ioEx);
        }
        return null;
    }


    @Override
    public boolean isSelfSigned() {
        // Self-signed here means only that the signature verifies with the certificate's own
        // public key; subject and issuer names are not compared.
        try {
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        }
        catch (SignatureException sigEx) {
            // A signature or key mismatch is the normal "not self-signed" answer, so it is logged
            // only at debug level.
            logger.debug("Invalid signature --> not self-signed", sigEx);
            return false;
        } catch (InvalidKeyException keyEx) {
            logger.debug("Invalid key --> not self-signed", keyEx);
            return false;
        }
        catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            // Other failures, such as an unknown algorithm or provider, are logged as warnings and
            // also end in false.
            logger.warn("isSelfSigned()", ex);
        }
        return false;
    }

    @Override
    public String getExtendedKeyUsage() {
        try {
            // Unlike the getters below, this one does not go through getExtValue and can throw
            // CertificateParsingException instead of IOException.
            return extInfo.getExtendedKeyUsageStringValue();
        }
        catch (CertificateParsingException cpEx) {
            logger.warn("getExtendedKeyUsage()", cpEx);
        }
        return null;
    }

    @Override
    public String getKeyUsage() {
        try {
            // Every getter from here on follows one pattern: null when the extension is absent,
            // and null plus a warning when its bytes cannot be parsed.
            byte[] extValue = getExtValue(Extension.keyUsage.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getKeyUsageStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getKeyUsage()", ioEx);
        }
        return null;
    }

    @Override
    public String getSubjectAlternativeName() {
        try {
            byte[] extValue = getExtValue(Extension.subjectAlternativeName.getId());
            if (extValue == null) {
                return null;
            }
            // Subject and issuer alternative names use the same renderer because both hold X.509
            // GeneralNames.
            return extInfo.getAltNameStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getSubjectAlternativeName()", ioEx);
        }
        return null;
    }

    @Override
    public String getIssuerAlternativeName() {
        try {
            byte[] extValue = getExtValue(Extension.issuerAlternativeName.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getAltNameStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getIssuerAlternativeName()", ioEx);
        }
        return null;
    }

    @Override
    public String getAuthorityInformationAccess() {
        try {
            byte[] extValue = getExtValue(Extension.authorityInfoAccess.getId());
            if (extValue == null) {
                return null;
            }
            // Authority and subject information access share one renderer.
            return extInfo.getInfoAccessStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getAuthorityInformationAccess()", ioEx);
        }
        return null;
    }


    @Override
    public String getSubjectInformationAccess() {
        try {
            byte[] extValue = getExtValue(Extension.subjectInfoAccess.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getInfoAccessStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getSubjectInformationAccess()", ioEx);
        }
        return null;
    }


    @Override
    public String getSubjectKeyIdentifier() {
        try {
            byte[] extValue = getExtValue(Extension.subjectKeyIdentifier.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getSubKeyIdStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getSubjectKeyIdentifier()", ioEx);
        }
        return null;
    }

    @Override
    public String getBasicConstraints() {
        try {
            byte[] extValue = getExtValue(Extension.basicConstraints.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getBasicConstraintsStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getBasicConstraints()", ioEx);
        }
        return null;
    }

    @Override
    public String getAuthorityKeyIdentifier() {
        try {
            byte[] extValue = getExtValue(Extension.authorityKeyIdentifier.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getAuthKeyIdStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getAuthorityKeyIdentifier()", ioEx);
        }
        return null;
    }

    @Override
    public String getCertificatePolicies() {
        try {
            byte[] extValue = getExtValue(Extension.certificatePolicies.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getCertPoliciesStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getCertificatePolicies()", ioEx);
        }
        return null;
    }

    @Override
    public String getCrlDistributionPoints() {
        try {
            byte[] extValue = getExtValue(Extension.cRLDistributionPoints.getId());
            if (extValue == null) {
                return null;
            }
            return extInfo.getCrlDistPointsStringValue(extValue);
        }
        catch (IOException ioEx) {
            logger.warn("getCrlDistributionPoints()", ioEx);
        }
        return null;
    }

    private byte[] getExtValue(String oid) throws IOException {

            // getExtensionValue returns null when the extension is absent, otherwise the extension
            // value still wrapped in a DER OCTET STRING.
            byte[] extValue = cert.getExtensionValue(oid);
            if (extValue != null) {
                // Taking getOctets removes that wrapper so the renderers receive the extension's
                // own structure; a value that is not an OCTET STRING raises ClassCastException,
                // which the callers do not catch.
                extValue = ((ASN1OctetString)ASN1Primitive.fromByteArray(extValue)).getOctets();
            }
            return extValue;
    }


    @Override
    public Document getAsXerXml() {
        // The result has a "certificate" root holding a "data" element, followed by signature
        // fields placed beside data rather than inside it.
        Document certNode = DocumentHelper.createDocument(DocumentHelper.createElement("certificate"));

        Element data = certNode.getRootElement().addElement("data");
        data.addElement("version").setText(String.valueOf(getVersion()));
        // BigInteger.toString gives the serial number in decimal.
        data.addElement("serialNumber").setText(getSerialNumber().toString());
        data.addElement("signatureAlgorithm").setText(getSigAlgName());
        data.addElement("issuer").setText(getIssuerInfoString());
        Element validity = data.addElement("validity");
        // Each date becomes 14 digits followed by the literal text Z; the quoted Z is not a
        // pattern letter, so the time zone comes only from DATE_FORMAT_TIMEZONE_XER.
        validity.addElement("notBefore").setText(DateFormatUtils.format(getNotBefore(),"yyyyMMddHHmmss'Z'", DATE_FORMAT_TIMEZONE_XER));
        validity.addElement("notAfter").setText(DateFormatUtils.format(getNotAfter(),"yyyyMMddHHmmss'Z'", DATE_FORMAT_TIMEZONE_XER));
        data.addElement("subject").setText(getPrincipalInfoString());

        Element subInfo = data.addElement("subjectPublicKeyInfo");
        subInfo.addElement("publicKeyAlgorithm").setText(getPublicKeyAlgorithm());

        // The factory picks a key-specific info object; its node is attached only when it is not
        // null.
        PublicKeyInfo keyInfo = PublicKeyInfoFactory.getPublicKeyInfo(cert.getPublicKey());
        Element keyNode = keyInfo.getKeyInfoAsNode();
        if (keyNode != null) {
            subInfo.add(keyNode);
        }

        // Extension elements appear in the fixed order below, and each is left out when its getter
        // gives null or an empty string.
        Element ext = data.addElement("x509v3Extensions");

        String extendedKeyUsage = getExtendedKeyUsage();
        validateAndAddKeyInElement("extendedKeyUsage", extendedKeyUsage, ext);

        String keyUsage = getKeyUsage();
        validateAndAddKeyInElement("keyUsage", keyUsage, ext);

        String subjectAlternativeName = getSubjectAlternativeName();
        validateAndAddKeyInElement("subjectAlternativeName", subjectAlternativeName, ext);

        String issuerAlternativeName = getIssuerAlternativeName();
        validateAndAddKeyInElement("issuerAlternativeName", issuerAlternativeName, ext);

        String authInfoAccess = getAuthorityInformationAccess();
        validateAndAddKeyInElement("authorityInformationAccess", authInfoAccess, ext);

        String subInfoAccess = getSubjectInformationAccess();
        validateAndAddKeyInElement("subjectInformationAccess", subInfoAccess, ext);

        String subKeyIdent = getSubjectKeyIdentifier();
        validateAndAddKeyInElement("subjectKeyIdentifier", subKeyIdent, ext);

        String basicConstraints = getBasicConstraints();
        validateAndAddKeyInElement("basicConstraints", basicConstraints, ext);

        String authKeyIdent = getAuthorityKeyIdentifier();
        validateAndAddKeyInElement("authorityKeyIdentifier", authKeyIdent, ext);

        String certPolicy = getCertificatePolicies();
        validateAndAddKeyInElement("certificatePolicies", certPolicy, ext);

        String crlDistPoints = getCrlDistributionPoints();
        validateAndAddKeyInElement("crlDistributionPoints",crlDistPoints, ext);

        // The signature algorithm is written a second time here, outside data.
        certNode.getRootElement().addElement("signatureAlgorithm").setText(getSigAlgName());
        certNode.getRootElement().addElement("signature").setText(getSignature());
        // Every XML build runs a full signature verification through isSelfSigned.
        certNode.getRootElement().addElement("selfSigned").setText(String.valueOf(isSelfSigned()));
        return certNode;
    }

    /**
     * Keeps absent or empty extensions out of the tree so that no empty elements are written.
     */
    private void validateAndAddKeyInElement(String keyName, String keyValue, Element ext) {
        if (keyValue != null && !keyValue.isEmpty()) {
            ext.addElement(keyName).setText(keyValue);
        }
    }
}
