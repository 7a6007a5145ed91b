// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// resolves the documents a model refers to.
package org.netbeans.modules.xml.xam.locator;

import java.net.URI;
import org.netbeans.modules.xml.xam.ModelSource;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;

public interface CatalogModel extends EntityResolver, LSResourceResolver {
    ModelSource getModelSource(URI uri) throws CatalogModelException;
    ModelSource getModelSource(URI uri, ModelSource referencing) throws CatalogModelException;
}
