/*
 * Feeds two licence documents to the signature verifier and expects both to be refused: one with
 * no signature element, and one with a complete XML signature whose values are not a signature of
 * that document. Each call loads the verification key before validating.
 */
package com.velnonex.ibis.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LicenseSignatureVerifierTest {

  /**
   * The %s marks where the signature element is placed: inside the root element, after the licence
   * content.
   */
  private static final String LICENSE = "<License><velnonex><LicenseType><Version>1</Version>"
      + "<ExpirationDate>2099-12-31</ExpirationDate></LicenseType>"
      + "<Features><UserManagement>true</UserManagement></Features></velnonex>%s</License>";

  /**
   * Uses a new verifier on every call, so no key or result carries over; the filled-in template is
   * passed in as UTF-8 bytes.
   */
  private static boolean verify(String signature) throws Exception {
    LicenseSignatureVerifier verifier = new LicenseSignatureVerifier();
    verifier.loadLicenseKey();
    return verifier.validateLicense(new ByteArrayInputStream(String.format(LICENSE, signature).getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void unsignedLicenseIsRefused() throws Exception {
    // The empty string leaves the licence with no signature element at all.
    assertFalse(verify(""));
  }

  @Test
  void licenseWithForgedSignatureIsRefused() throws Exception {
    // The signature has the full structure, with an enveloped-signature transform over the whole
    // document and RSA with SHA-256, and the verifier must still refuse it.
    assertFalse(verify("<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo>"
        + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
        + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
        + "<ds:Reference URI=\"\"><ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/>"
        + "</ds:Transforms><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
        + "<ds:DigestValue>AAAA</ds:DigestValue></ds:Reference></ds:SignedInfo>"
        + "<ds:SignatureValue>AAAA</ds:SignatureValue></ds:Signature>"));
  }
}
