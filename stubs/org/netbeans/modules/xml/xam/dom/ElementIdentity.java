// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// tells which attributes identify an element, to match elements of two documents.
package org.netbeans.modules.xml.xam.dom;

import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ElementIdentity {
    void addIdentifier(String identifier);
    boolean compareElement(Element e1, Element e2, Document d1, Document d2);
    List<?> getIdentifiers();
}
