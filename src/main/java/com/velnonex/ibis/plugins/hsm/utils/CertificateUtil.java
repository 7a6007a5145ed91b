package com.velnonex.ibis.plugins.hsm.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds chains from the leaf up to the highest intermediate found in a truststore, and reads
 * certificate attributes.
 */
public class CertificateUtil {

    private final Logger logger = LoggerFactory.getLogger(CertificateUtil.class);

    /**
     * Overwritten on every chain request so the private lookup helper can read it. One instance
     * should therefore not serve concurrent requests with different truststores.
     */
    private KeyStore localTruststore;

    /**
     * Get the certificate chain for the provided certificate from the local truststore
     *
     * @param certHolder      certificate holder
     * @param localTruststore Truststore keystore(Usually it is modified with intermediate and root certificates stored)
     * @return certificate chain
     */
    public X509Certificate[] getCertificateChainFromLocalTruststore(Optional<X509Certificate> certHolder, KeyStore localTruststore) {
        logger.info("getCertificateChainFromLocalTruststore for the cert :  ");

        // An empty holder or missing truststore yields an empty array, not a chain holding only
        // the leaf.
        if (certHolder.isEmpty() || localTruststore == null) {
            logger.info("No certificate found for the given alias");
            return new X509Certificate[0];
        }

        this.localTruststore = localTruststore;

        X509Certificate cert = certHolder.get();

        logger.debug("Cert details : {} ", cert.getSubjectX500Principal().getName());
        List<X509Certificate> certificateChain = new ArrayList<>();

        certificateChain.add(cert);

        List<String> aliases;
        try {
            aliases = Collections.list(localTruststore.aliases());
        } catch (Exception ex) {
            logger.error("Error while fetching aliases from the localTruststore.", ex);
            // Here too the leaf is not returned on its own.
            return new X509Certificate[0];
        }

        List<X509Certificate> certificates = aliases.stream()
                .map(alias -> getCertificateFromLocalTruststore(alias).orElse(null))
                .filter(Objects::nonNull)
                .toList();

        // Each pass appends the issuer of the last element. Self-signed certificates are never
        // matched, so the root is left out and the chain ends at the last intermediate. Example:
        // leaf, intermediate, root in the store gives [leaf, intermediate].
        while (true) {
            Optional<X509Certificate> issuerCert = findIssuer(certificateChain.get(certificateChain.size() - 1), certificates);
            if (issuerCert.isEmpty() || certificateChain.contains(issuerCert.get())) {
                break;
            }
            certificateChain.add(issuerCert.get());
        }

        return certificateChain.toArray(new X509Certificate[certificateChain.size()]);
    }

    /**
     * Fetch the certificate for the provided alias from the localTruststore and return the optional object.
     *
     * @param alias certificate alias
     * @return certificate for the provided alias
     */
    private Optional<X509Certificate> getCertificateFromLocalTruststore(String alias) {
        try {
            Certificate entry = localTruststore.getCertificate(alias);
            if (entry instanceof X509Certificate x509Certificate) {
                return Optional.of(x509Certificate);
            }
        } catch (KeyStoreException e) {
            logger.error("Error while reading certificate from the localTruststore for the alias :{} ", alias);
        }
        return Optional.empty();
    }

    /**
     * Find the issuer certificate for the given certificate from the localTruststore store.
     *
     * @param cert         for which the certificate to be fetched
     * @param certificates certificates from localTruststore
     * @return issuer certificate for the given certificate or empty
     */
    private Optional<X509Certificate> findIssuer(X509Certificate cert, List<X509Certificate> certificates) {
        logger.debug("Finding the issuer for the cert : {}", cert.getSubjectX500Principal().getName());

        if (org.apache.commons.collections4.CollectionUtils.isEmpty(certificates)) {
            return Optional.empty();
        }
        try {
            X500Principal issuerOfGivenCertificate = cert.getIssuerX500Principal();
            logger.debug("issuerOfGivenCertificate = {}", issuerOfGivenCertificate.getName());

            for (X509Certificate certificate : certificates) {
                // Compares names as strings in the default RFC 2253 form, not as canonical
                // principals.
                if (isSelfSignedCertificate(certificate)) {
                    continue; // Skip self-signed certificates
                }
                // Check if this is the issuer certificate
                if (isThisAnIssuerCertificate(certificate, issuerOfGivenCertificate)) {
                    return Optional.of(certificate);
                }
            }
        } catch (Exception ex) {
            logger.error("Error finding the issuer of the certificate." + cert.getSubjectX500Principal().getName(), ex);
        }
        return Optional.empty();
    }

    private boolean isThisAnIssuerCertificate(X509Certificate certificate, X500Principal issuerOfGivenCertificate) {
        logger.debug("isThisAnIssuerCertificate : {}", certificate.getSubjectX500Principal().getName());
        X500Principal certificateName = certificate.getSubjectX500Principal();
        // X500Principal equality compares canonical forms, so differences in spacing or case in
        // the name do not prevent a match.
        if (certificateName.equals(issuerOfGivenCertificate)) {
            logger.debug("Issuer certificate fetched and it is not root cert.");
            logger.debug("x509Entry.getSubjectX500Principal().getName() : {}", certificate.getSubjectX500Principal().getName());
            logger.debug("x509Entry.getIssuerX500Principal().getName() : {}", certificate.getIssuerX500Principal().getName());
            return true;
        }
        return false;
    }

    /**
     * Method to check if a certificate is a self-signed certificate.
     *
     * @param certificate The certificate to check.
     * @return True if the certificate is self-signed, false otherwise.
     */
    private boolean isSelfSignedCertificate(X509Certificate certificate) {
        logger.info("isSelfSignedCertificate");
        return certificate.getSubjectX500Principal().getName().equals(certificate.getIssuerX500Principal().getName());
    }

    public String getOrganizationUnit(X509Certificate certificate) {
        // Returns the first OU of the subject name, or "" when there is none. Other OU values are
        // ignored.
        return Optional.ofNullable(certificate.getSubjectX500Principal()).map(principle -> new X500Name(principle.getName("RFC1779"))).map(name -> name.getRDNs(BCStyle.OU)).filter(rdns -> rdns.length > 0 && rdns[0] != null).map(rdns -> rdns[0].getFirst()).map(AttributeTypeAndValue::getValue).map(IETFUtils::valueToString).orElse("");
    }

    /**
     * Checks if the certificate has the digital signature key usage and
     * no extended key usage
     * @param certificate The certificate to be validated
     * @return true if it is a signature certificate otherwise false
     */
    public boolean isSignatureCertificate(X509Certificate certificate) {
        logger.info("isSignatureCertificate {}", certificate.getSubjectX500Principal().getName());
        logger.info(" index {0} --> Digital Signature index /nindex {4} --> Key Agreement");
        // Without a key usage extension the certificate is never treated as a signature
        // certificate.
        byte[] extensionValue = certificate.getExtensionValue(Extension.keyUsage.getId());
        if (extensionValue == null) {
            logger.debug("No extension values.");
            return false;
        }
        boolean[] keyUsageList = certificate.getKeyUsage();
        // Index 0 of the key usage array is digitalSignature.
        if (keyUsageList == null || !keyUsageList[0]) {
            logger.debug("No key usage or digital signature.");
            return false;
        }

        // Check if the certificate has extended key usage
        try {
            List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
            // Any extended key usage, for example serverAuth, disqualifies the certificate even
            // when digitalSignature is set.
            if (extendedKeyUsage != null && !extendedKeyUsage.isEmpty()) {
                logger.debug("Has extended key usage.");
                return false;
            }
        } catch (CertificateParsingException e) {
            logger.error("Exception occurred while getting the extended key usage");
            return false;
        }
        logger.info("This is an signature certificate");
        return true;
    }

}
