// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// a content file of a rendition.
package ixos.dms;

public interface Component {
    void setOutputSource(java.io.InputStream data, Long length);
    void setContentType(String contentType);
}
