package com.velnonex.ibis.plugins.certificatereader;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Base class for certificate readers
 *
 *
 */
public abstract class AbstractCertificateReader implements CertificateReader {

	  private static final IBISTracer TRACER = IBISTracer.getTracer(CertificateReader.class);

	  /* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.certificatereader.CertificateReader#readCertificates(java.io.File)
	 */
	public Collection<Certificate> readCertificates(File certificate) throws VelnonexException {
	    // Loads the whole file into memory and passes it to the byte-array overload;
	    // try-with-resources closes the stream on both paths.
	    try (FileInputStream in = new FileInputStream(certificate)) {
	    	byte[] data = IOUtils.toByteArray(in);
	    	return readCertificates(data);
	    } catch (IOException e) {
	    	TRACER.error("Reading File failed");
	        // Only the message key reaches the caller; the IOException is not attached as a cause.
	        throw new VelnonexException("ReadingFileFailed");
	    }
	  }

	  /**
	   * Decode the certificate stream using base64 decoding (if possible)
	   * @param certificate the raw certificate data
	   * @return the decoded data, or the given data if it is not base64 encoded
	   * @throws VelnonexException
	   */
	  public static byte[] decodeBase64CertificatesInputStream(byte[] certificate) throws VelnonexException {
	    if (TRACER.isDebugEnabled()) {
	      TRACER.debug("Try to decode base64 certificate ...");
	    }
	    // Only input made up wholly of base64 characters and whitespace is decoded; other data,
	    // such as binary DER, is returned as is.
	    if (Base64.isBase64(certificate)) {
	      TRACER.debug("Certificate is base64 encoded ...");
	      return Base64.decodeBase64(certificate);
	    } else {
	      TRACER.debug("Certificate is not base64 encoded ...");
	      return certificate;
	    }
	  }
}
