package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.utils.ssl.readers.EmptyCertificateException;

import java.io.File;
import java.security.cert.X509Certificate;

/**
 * Interface for loading a certificate from a file. This interface can be used to
 * create different implementations for loading certificates from various
 * sources, such as files, keystores, or network connections.
 */
public interface CertificateLoaderStrategy {

	/**
	 * Loads a certificate from the specified file.
	 *
	 * @param certificateFile The file containing the certificate to be imported. Usually "pem" or "cer" files.
	 * @return The loaded X509Certificate.
	 * @throws EmptyCertificateException If the certificate file is empty or cannot be read.
	 */
	X509Certificate loadCertificateFromFile(File certificateFile) throws EmptyCertificateException;

}
