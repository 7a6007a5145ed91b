// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// a document or folder in the DMS.
package ixos.dms;

public interface Entity {
    String getId();
    void setId(String id);
    Long getVersionNumber();
    EntityType getEntityType();
    Object getProperty(String id);
    void setProperty(String id, Object value);
    java.util.List<Rendition> getRenditions();
    Rendition getOriginalRendition();
    Rendition createRendition();
}
