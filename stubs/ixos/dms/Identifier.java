// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// an entity's id and version.
package ixos.dms;

public interface Identifier {
    Long VERSION_CURRENT = -1L;
}
