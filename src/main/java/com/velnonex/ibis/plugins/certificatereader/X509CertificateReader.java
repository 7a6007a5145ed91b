/*
 * Turns a byte array into certificates using the Bouncy Castle X.509 factory registered as "BC".
 * The raw bytes are parsed first, and if that yields nothing, they are Base64-decoded and parsed
 * again. Parse failures on either pass are logged and become an empty collection.
 */
package com.velnonex.ibis.plugins.certificatereader;

import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Collections;

public class X509CertificateReader extends AbstractCertificateReader {

    private static final IBISTracer TRACER = IBISTracer.getTracer(X509CertificateReader.class);
    private static final String CERTIFICATE_TYPE_X_509 = "X.509";

    /**
     * This method reads the byte array and return a Collection
     * of Certificates.
     */
    @Override
    public Collection<Certificate> readCertificates(byte[] data) throws VelnonexException {

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("Read certificate from input stream ...");
        }

        try {

            // If the "BC" provider is not registered, this throws NoSuchProviderException, which
            // ends in an empty set.
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE_X_509, "BC");

            Collection<Certificate> certificates = generateCertificates(data, certificateFactory);
            // The result is empty both when the input held no certificates and when parsing threw,
            // because generateCertificates replaces a failure with an empty set; either case
            // triggers the Base64 retry.
            if (certificates.isEmpty()) {

                certificates = generateBase64EncodedCertificates(data, certificateFactory);
            }



            if (TRACER.isDebugEnabled()) {
                TRACER.debug("Read certificate successful.");
            }

            return certificates;
        } catch (CertificateException | NoSuchProviderException e) {
            TRACER.error("Reading certificate failed.", e);
        }

        // A factory or provider failure gives an empty collection, not null or an exception. Only
        // the Base64 decode step can throw VelnonexException.
        return Collections.emptySet();
    }

    private Collection<Certificate> generateBase64EncodedCertificates(byte[] data, CertificateFactory certificateFactory) throws VelnonexException {
        // Certificate not successful created
        // try base64 decoding
        TRACER.error("No certificate found in InputStream, try with Base64 decoding ...");

        byte[] decodedData = decodeBase64CertificatesInputStream(data);

        // The decoded bytes go through the same parse, so a second failure also yields an empty
        // collection.
        return generateCertificates(decodedData, certificateFactory);
    }

    private Collection<Certificate> generateCertificates(byte[] certificate, CertificateFactory certificateFactory) {
        Collection<Certificate> result;
        try {
            // The factory declares Collection<? extends Certificate>, and the cast lets it be
            // returned as Collection<Certificate>.
            result = (Collection<Certificate>) certificateFactory
                    .generateCertificates(new FastByteArrayInputStream(certificate));
        } catch (CertificateException e) {
            TRACER.error("Reading certificate failed.", e);
            // An empty set signals failure to the caller instead of null.
            result = Collections.emptySet();
        }
        return result;
    }
}
