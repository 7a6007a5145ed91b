// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the type of a property.
package ixos.dms;

public interface PropertyType {
    String getId();
}
