/*
 * Contract for parsing certificates from raw bytes or from a file into a collection, with failures
 * signalled by VelnonexException.
 */
package com.velnonex.ibis.plugins.certificatereader;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.security.cert.Certificate;
import java.util.Collection;

public interface CertificateReader {

	  Collection<Certificate> readCertificates(byte[] certificate) throws VelnonexException;

	  Collection<Certificate> readCertificates(File certificate) throws VelnonexException;

}
