/*
 * loadLicenseKey reads the publisher's RSA public key once, and validateLicense then uses that key
 * to check the single signature of a license document. loadLicenseKey must run first, because
 * until it succeeds the key stays null and every check returns false. Both methods log their
 * failures through the tracer instead of throwing.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Checks the XML signature of license.xml against the public key of the license publisher. The
 * key is read from the resource {@value #PUBLIC_KEY_RESOURCE} (X.509 encoded RSA key); without it
 * every license is refused. The signature must be an enveloped one over the whole document.
 */
public class LicenseSignatureVerifier {

  private static final IBISTracer TRACER = IBISTracer.getTracer(LicenseSignatureVerifier.class);

  static final String PUBLIC_KEY_RESOURCE = "velnonex_license_key.der";

  private PublicKey licenseKey;

  public void loadLicenseKey() {
    try (InputStream in = LicenseSignatureVerifier.class.getClassLoader().getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
      if (in == null) {
        TRACER.error("The public key of the license publisher (" + PUBLIC_KEY_RESOURCE + ") is not available.");
        return;
      }
      // Reads the whole resource and decodes it as an X.509 public key. A damaged file or a key of
      // another algorithm throws, and the key then stays null.
      licenseKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
    } catch (Exception ex) {
      TRACER.error("Cannot load the public key of the license publisher: " + ex.getMessage());
    }
  }

  /**
   * @return true only if the license carries one signature over the whole document that the
   *         publisher's key verifies
   */
  public boolean validateLicense(InputStream license) throws IOException {
    if (licenseKey == null) {
      return false;
    }
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed, because without it the lookup by the signature namespace
      // below finds no element.
      dbf.setNamespaceAware(true);
      // Refusing any DOCTYPE and any external DTD access keeps the parser from expanding entities
      // or reading other resources while it reads the license.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      Document doc = dbf.newDocumentBuilder().parse(license);
      NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      // Zero signatures, or two or more, fail the check, so the signature that is verified is
      // never ambiguous.
      if (signatures.getLength() != 1) {
        return false;
      }
      DOMValidateContext context = new DOMValidateContext(licenseKey, signatures.item(0));
      // Turns on the provider's secure validation mode, which restricts the algorithms and
      // constructs it will accept.
      context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
      XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
      // Each reference must have the empty URI, which means the whole document, so a signature
      // over only a fragment or over an outside resource is refused even if it verifies.
      for (Object reference : signature.getSignedInfo().getReferences()) {
        if (!"".equals(((Reference) reference).getURI())) {
          return false;
        }
      }
      // Core validation checks the signature value against the key and every reference digest
      // against the document.
      return signature.validate(context);
    } catch (Exception ex) {
      // Parse errors, unknown algorithms and I/O failures all end here and count as an invalid
      // license.
      TRACER.error("License signature check failed: " + ex.getMessage());
      return false;
    }
  }
}
