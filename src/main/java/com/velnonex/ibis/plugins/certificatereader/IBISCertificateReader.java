/*
 * Plugin step that reads raw certificate bytes from the first input stream, parses them as X.509
 * certificates and writes an XML document rooted at certificates to the first output stream.
 * execute drives the flow. getAllX509Certificates parses the bytes and returns null on failure.
 * createXmlDocument wraps each certificate in an X509CertificateInfo and appends its XER XML.
 * Input that cannot be parsed is copied unchanged to the output before an error is raised.
 */
package com.velnonex.ibis.plugins.certificatereader;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginXMLUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBISCertificateReader implements I_IBISPluginInterface {

  private final Logger logger = LoggerFactory.getLogger(IBISCertificateReader.class);
	
  public static class Options {
    /**
     * Property key under which the wizard panel saves the certificate password.
     */
    public final static String CertificatePassword = "Password";
  }

  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
      throws VelnonexException {

    logger.debug("IBISCertificateReader.execute");

    try {
      // With no usable first input, nothing is written and no error is raised. When input is
      // present, propertyMessages and outputMessages must each have a first element.
      if (inputMessages != null && inputMessages.length > 0 && inputMessages[0] != null) {
        IBISPropertyHandler ph = new IBISPropertyHandler(propertyMessages[0]);
        ph.getProperty(IBISCertificateReader.Options.CertificatePassword);
        byte[] certificateStream = IOUtils.toByteArray(inputMessages[0]);
        inputMessages[0].close();// close inputstream, no more needed
        //
        // and add the information in the output message
        //
        Document output = DocumentHelper.createDocument(DocumentHelper.createElement("certificates"));
        // appendContent copies the child nodes of the parsed document's root, so the certificate
        // entries sit directly under this certificates root, not in a nested one.
        Document x509certs = getAllX509Certificates(certificateStream);
        if (x509certs != null) {
          output.getRootElement().appendContent(x509certs.getRootElement());
        } else { // forward the input if content isnt recognized
          outputMessages[0].write(certificateStream);
          outputMessages[0].close();
          // This exception is caught just below and rewrapped as Certificate Reader error. By then
          // the output stream already holds the original bytes and has been closed.
          throw new VelnonexException("Can't read certificate or type is not supported.");
        }
        //
        // And write to outputstream
        //
        XMLWriter writer = new XMLWriter(outputMessages[0], IBISPluginXMLUtils.getOutputFormat());
        writer.write(output);
        writer.flush();
        writer.close();
      }
    } catch (VelnonexException ex) {
      logger.debug("Error while reading Certificate ", ex);
      // Every VelnonexException from the block, including the one thrown above, reaches the caller
      // wrapped with the component name Certificate Reader.
      throw new VelnonexException("Certificate Reader error.", ex, "Certificate Reader");
    } catch (IOException ex) {
      logger.error("IBISCertificateReader I/O error.", ex);
      throw new VelnonexException("Certificate Reader I/O error.", ex, "Certificate Reader");
    }

  }

  /**
   * Returns an XML document describing the certificates encoded in the specified certificate stream.
   *
   * @param certificateStream
   *      The stream containing the raw data to be read in.
   *
   * @return An XML document with the X.509 certificates, or null if none could be read.
   */
  public Document getAllX509Certificates(byte[] certificateStream) {
  
    try {
      CertificateReader x509CertificateReader = new X509CertificateReader();
      Collection<Certificate> certs = x509CertificateReader.readCertificates(certificateStream);
      // An empty parse result is treated like a parse failure and returns null, which sends
      // execute down the forwarding path.
      if (certs.isEmpty()) {
        logger.debug("X509 Certificate Reader error. Maybe not a X509 certificate.");
        return null;
      }
      return createXmlDocument(certs);
    } catch (VelnonexException ex) {
      logger.debug("X509 Certificate Reader error. Maybe not a X509 certificate.", ex);
      return null;
    }
  }

  private Document createXmlDocument(Collection<Certificate> certs) {

    Document output = DocumentHelper.createDocument(DocumentHelper.createElement("certificates"));
    // Certificates for which getMetaInformation returns null are skipped. If none convert, the
    // document still exists with an empty root, and execute writes that instead of forwarding the
    // input.
    for (Certificate cert : certs) {
      AbstractCertificateInfo cmi = getMetaInformation(cert);
      if (cmi != null) {
        output.getRootElement().appendContent(cmi.getAsXerXml());
      }
    }

    return output;
  }

  /**
   * Returns null, after logging, for a non-X.509 certificate or when X509CertificateInfo throws
   * VelnonexException.
   */
  private AbstractCertificateInfo getMetaInformation(Certificate cert) {
    AbstractCertificateInfo cmi = null;
    try {
      if (cert instanceof X509Certificate) {
        cmi = new X509CertificateInfo((X509Certificate) cert);
      } else {
        throw new VelnonexException("Certificate type is not supported (" + cert.getType() + ")");
      }
    } catch (VelnonexException e) {
      logger.error("getMeatInformation()", e);
    }
    return cmi;
  }
}
