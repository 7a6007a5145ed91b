/*
 * Declares read access to loaded content, which is held either as a namespace-aware XML wrapper or
 * as plain text, together with its location, document name, loaded flag and the mime types that
 * describe it.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.net.URI;

public interface DataContainer {

  /*                                                                       */
  /* Interface                                                             */
  /*                                                                       */

		public NamespaceAware getDataAsDocument();

		public String getDataAsString();

		public URI getLocation();

		public String getDocumentName();

		public boolean isLoaded();

		public MimeTypes getMimeTypes();
}
