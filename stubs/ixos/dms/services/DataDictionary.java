// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the entity types of a DMS.
package ixos.dms.services;

import ixos.dms.EntityType;

public interface DataDictionary {
    EntityType getEntityType(String id);
}
