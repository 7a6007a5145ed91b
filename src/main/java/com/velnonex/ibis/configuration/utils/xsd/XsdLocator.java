package com.velnonex.ibis.configuration.utils.xsd;

import com.velnonex.ibis.utils.ssl.SSLSocketFactoryProvider;
import com.velnonex.ibis.utils.xml.ReferenceAssemblingResourceResolver;

import java.io.InputStream;
import java.net.URI;

import org.dom4j.Document;
import org.w3c.dom.ls.LSInput;

/**
 * This interface defines a common interface for URI resolution withing the
 * {@link XsdDocument}. Implementations of this interface can load content from
 * the filesystem or from network locations (basic auth or mutual ssl) to get
 * imported XsdDocuments for a main schema.
 * 
 * 
 */
public interface XsdLocator extends ReferenceAssemblingResourceResolver {

  /**
   * Resolves the resource used in xsd:import within an xsd file to a correct
   * {@link URI} that is locatable context wide. The target namespace is used as
   * a reference for resolving the {@link URI}.
   * 
   * @param baseUri
   *          {@link URI#toString()} base for the resolution of the source
   * @param targetNamespace
   *          {@link URI#toString()} of the namespace to import (see
   *          {@link Namespace#getURI()} to avoid duplicate mappings for an xsd
   *          file.
   * @param schemaLocation
   *          {@link String} of source to resolve in context of the target
   *          namespace
   * @return the {@link URI} to the absolute resolved url
   */
  URI resolveImportURI(URI baseUri, String targetNamespace, String schemaLocation);

  /**
   * Tries to resolve the given {@link URI} to a {@link LSInput}.
   * 
   * @param uri
   *          the {@link URI} to resolve
   * @return {@link LSInput} for the {@link URI} or null on error / null
   *         input is given
   */
  LSInput resolveResource(URI uri);

  /**
   * Raw stream for the import located at uri.
   */
  InputStream getImportInputStream(URI uri);

  /**
   * Same import as getImportInputStream, parsed into a dom4j Document.
   */
  Document getImportDocument(URI uri);

  /**
   * Supplies the SSL sockets used when loading from mutual-ssl network locations.
   */
  void setSslSocketFactoryProvider(SSLSocketFactoryProvider provider);

  /**
   * Credentials for network locations that use basic auth.
   */
  void setBasicAuthCredentials(String username, String password);

}
