package com.velnonex.ibis.utils.ssl.certificates;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.security.cert.Certificate;

/**
 * Contract for loading a single certificate from a file holding either a certificate or a trust
 * store.
 */
public interface CertificateReader {
	
	public Certificate readCertificate(final File trustStoreOrCertificateFile) throws VelnonexException;

}
