// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// runs queries.
package ixos.dms.services;

import ixos.dms.ConstraintException;
import ixos.dms.QueryResult;
import java.util.Map;

public interface QueryService {
    QueryResult query(String query, Map<?, ?> parameters, int limit) throws ConstraintException;
}
