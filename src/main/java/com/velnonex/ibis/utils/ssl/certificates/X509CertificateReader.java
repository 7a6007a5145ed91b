package com.velnonex.ibis.utils.ssl.certificates;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Parses a single X.509 certificate from a file with the standard CertificateFactory, which
 * accepts DER or PEM-encoded input. Failures to open, read or parse the file are logged as
 * warnings and yield null instead of an exception.
 */
public class X509CertificateReader implements CertificateReader {

	private static final IBISTracer TRACER = IBISTracer.getTracer(X509CertificateReader.class);

	private static final String CERTIFICATE_TYPE_X_509 = "X.509";

	@Override
	public Certificate readCertificate(final File trustStoreOrCertificateFile) {
		try(FileInputStream fis = new FileInputStream(trustStoreOrCertificateFile)) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE_X_509);
			// generateCertificate returns only the first certificate in the stream.
			return certificateFactory.generateCertificate(fis);
		} catch (CertificateException | IOException ex) {
			TRACER.warn("readCertificate()", ex);
			return null;
		}
	}
	
}
