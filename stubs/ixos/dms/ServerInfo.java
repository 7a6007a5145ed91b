// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// what a DMS server tells of itself.
package ixos.dms;

public interface ServerInfo {
    long getCurrentServerTime();
    String getClientele();
}
