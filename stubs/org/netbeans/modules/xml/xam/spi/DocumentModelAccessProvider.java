// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// found in a model source's lookup, it gives a document model its access to the DOM document.
package org.netbeans.modules.xml.xam.spi;

import org.netbeans.modules.xml.xam.dom.AbstractDocumentModel;
import org.netbeans.modules.xml.xam.dom.DocumentModelAccess;

public interface DocumentModelAccessProvider {
    DocumentModelAccess createModelAccess(AbstractDocumentModel<?> model);
}
