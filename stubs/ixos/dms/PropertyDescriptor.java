// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the description of a property of an entity type.
package ixos.dms;

public interface PropertyDescriptor {
    PropertyType getPropertyType();
}
