// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// opens sessions with DMS servers. No DMS server can be reached from this stand-in, so each request fails with
// DmsRuntimeException.
package ixos.dms.services;

import ixos.dms.DmsRuntimeException;
import ixos.dms.ServerInfo;
import java.util.List;
import java.util.Properties;

public final class DmsServiceFactory {
    private static final DmsServiceFactory INSTANCE = new DmsServiceFactory();

    private DmsServiceFactory() {
    }

    public static DmsServiceFactory getInstance() { return INSTANCE; }

    public ServerInfo getServerInfo(String protocol, List<String> serverUrls) {
        throw unreachable(String.valueOf(serverUrls));
    }

    public DmsService connect(String clientele, String domain, String user, String password, String protocol, String server, int port,
            Properties options) {
        throw unreachable(protocol + "://" + server + ":" + port);
    }

    private static DmsRuntimeException unreachable(String where) {
        return new DmsRuntimeException("Cannot reach the DMS server " + where
                + ": IXOS DMS is a stand-in here (ixos.dms) without a DMS server", "no IXOS DMS client library");
    }
}
