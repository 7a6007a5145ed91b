/*
 * A resource resolver that also keeps a set of referenced resource URIs, which callers can read,
 * add to and clear.
 */
package com.velnonex.ibis.utils.xml;

import java.net.URI;
import java.util.Set;

import org.w3c.dom.ls.LSResourceResolver;

public interface ReferenceAssemblingResourceResolver
      extends LSResourceResolver {
   void resetAssembledReferenceSet();
   Set<URI> getReferencedResourceURIs();
   void addReferencedResourceURI(URI resourceUri);
}
