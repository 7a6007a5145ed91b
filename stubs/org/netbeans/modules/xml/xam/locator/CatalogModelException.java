// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// a document could not be resolved.
package org.netbeans.modules.xml.xam.locator;

public class CatalogModelException extends Exception {
    public CatalogModelException(String message) {
        super(message);
    }
}
