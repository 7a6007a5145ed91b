package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.utils.ssl.readers.EmptyCertificateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Implementation of the {@link CertificateLoaderStrategy} to load a
 * certificate from file.
 */
public class CertificateFileLoaderStrategy implements CertificateLoaderStrategy {

	@Override
	public X509Certificate loadCertificateFromFile(File certificateFile) throws EmptyCertificateException {
		// Runs before the try, so its specific messages are not rewrapped by the catch below.
		validateCertificateFile(certificateFile);
		try {
			byte[] fileBytes = Files.readAllBytes(certificateFile.toPath());
			// PEM is recognised by its header anywhere in the file; anything else is treated as
			// DER bytes.
			if (isPemFormat(fileBytes)) {
				return loadPemCertificate(fileBytes);
			} else {
				return loadDerCertificate(fileBytes);
			}
		} catch (Exception e) {
			// Any read, decode or parse failure, including a file that is not a certificate,
			// surfaces as EmptyCertificateException with the cause kept.
			throw new EmptyCertificateException("Failed to load certificate from file: " + certificateFile, e);
		}
	}

	/**
	 * Validates the certificate file to ensure it exists, is a file, is not empty,
	 * and can be read.
	 *
	 * @param certificateFile the file to validate
	 * @throws EmptyCertificateException if the file does not meet the required
	 *                                   conditions
	 */
	private void validateCertificateFile(File certificateFile) throws EmptyCertificateException {
		if (certificateFile == null || !certificateFile.exists() || !certificateFile.isFile()) {
			throw new EmptyCertificateException(
					"Certificate file does not exist or is not a valid file: " + certificateFile);
		}
		if (certificateFile.length() == 0) {
			throw new EmptyCertificateException("Certificate file is empty: " + certificateFile);
		}
		if (!certificateFile.canRead()) {
			throw new EmptyCertificateException("Certificate file cannot be read: " + certificateFile);
		}
	}

	/**
	 * Checks if the provided byte array is in PEM format.
	 *
	 * @param fileBytes the byte array to check
	 * @return true if the byte array is in PEM format, false otherwise
	 */
	private static boolean isPemFormat(byte[] fileBytes) {
		// Decodes with the platform default charset; the header being searched for is plain ASCII.
		String content = new String(fileBytes);
		return content.contains("-----BEGIN CERTIFICATE-----");
	}

	/**
	 * Loads a PEM encoded certificate from the provided byte array.
	 *
	 * @param fileBytes the byte array containing the PEM encoded certificate
	 * @return the loaded X509Certificate
	 * @throws Exception if an error occurs during certificate loading
	 */
	private static X509Certificate loadPemCertificate(byte[] fileBytes) throws Exception {
		String pemContent = new String(fileBytes);
		// Drops the marker lines starting with "-----" and joins the remaining lines into one
		// base64 string.
		String base64Content = pemContent.lines().filter(l -> !l.startsWith("-----")).reduce("", String::concat);
		byte[] decodedBytes = Base64.getDecoder().decode(base64Content);
		return loadDerCertificate(decodedBytes);
	}

	/**
	 * Loads a DER encoded certificate from the provided byte array.
	 *
	 * @param fileBytes the byte array containing the DER encoded certificate
	 * @return the loaded X509Certificate
	 * @throws Exception if an error occurs during certificate loading
	 */
	private static X509Certificate loadDerCertificate(byte[] fileBytes) throws Exception {
		try (InputStream in = new ByteArrayInputStream(fileBytes)) {
			// X.509 is the standard certificate type supported by the JDK.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(in);
		}
	}

}
