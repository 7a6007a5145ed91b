// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the hits of a query.
package ixos.dms;

public interface QueryResult {
    java.util.List<Record> getRecords();
}
