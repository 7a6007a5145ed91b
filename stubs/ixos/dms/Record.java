// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// one hit of a query.
package ixos.dms;

public interface Record {
    String getId();
    Long getVersionNumber();
    Object getProperty(String key);
    java.util.Set<String> getPropertyKeys();
}
