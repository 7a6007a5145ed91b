/*
 * The schema parser calls resolveResource for each include or import. The method strips the path
 * from the system identifier, opens that file name from the class path and wraps the stream in an
 * LSInput.
 */
package com.velnonex.ibis.licensing;

import java.io.InputStream;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves the schemas that the license schema includes or imports from the class path (by their
 * file name), so validating a license never loads anything from outside.
 */
public class LicenseSchemaResolver implements LSResourceResolver {

  @Override
  public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
    if (systemId == null) {
      return null;
    }
    // Keeps the text after the last slash, so "a/b/types.xsd" gives "types.xsd". A name without a
    // slash gives -1 + 1 = 0 and is kept whole.
    String name = systemId.substring(systemId.lastIndexOf('/') + 1);
    InputStream in = LicenseSchemaResolver.class.getClassLoader().getResourceAsStream(name);
    if (in == null) {
      // Failing here instead of returning null keeps the parser from fetching the system
      // identifier on its own.
      throw new IllegalArgumentException("Schema " + systemId + " is not available for the license check");
    }
    LSInput input;
    try {
      input = ((DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS")).createLSInput();
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
    // Carrying over the original identifiers lets relative includes inside the loaded schema
    // resolve through this method again.
    input.setPublicId(publicId);
    input.setSystemId(systemId);
    input.setBaseURI(baseURI);
    input.setByteStream(in);
    return input;
  }
}
