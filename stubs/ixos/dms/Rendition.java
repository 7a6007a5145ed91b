// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// one rendition (format) of an entity's content.
package ixos.dms;

public interface Rendition {
    String getContentType();
    Component getComponent(String name);
    Component createComponent(String name);
}
