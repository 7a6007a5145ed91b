// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the description of a primitive property.
package ixos.dms;

public interface PrimitiveDescriptor extends PropertyDescriptor {

}
