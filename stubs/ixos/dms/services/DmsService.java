// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// a session with a DMS server.
package ixos.dms.services;

import ixos.dms.Entity;
import ixos.dms.EntityType;
import ixos.dms.Identifier;
import ixos.dms.ServerInfo;
import java.util.List;

public interface DmsService {
    ServerInfo getServerInfo();
    QueryService getQueryService();
    DataDictionary getDataDictionary();
    Identifier createIdentifier(String id, Long version);
    Entity getEntity(Identifier identifier);
    Entity createEntity(EntityType type);
    void commit(List<Entity> entities);
    void logoff();
}
