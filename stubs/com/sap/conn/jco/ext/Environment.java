// Stand-in for SAP JCo (com.sap.conn.jco.ext), which no package registry serves; the SAP system is a host that is not rebuilt:
// holds the one registered destination provider and server provider.
package com.sap.conn.jco.ext;

public final class Environment {
    private static DestinationDataProvider destinationDataProvider;
    private static ServerDataProvider serverDataProvider;

    private Environment() {
    }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) throw new IllegalStateException("A DestinationDataProvider is already registered");
        destinationDataProvider = provider;
    }

    public static synchronized boolean isDestinationDataProviderRegistered() { return destinationDataProvider != null; }

    public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
        if (serverDataProvider != null) throw new IllegalStateException("A ServerDataProvider is already registered");
        serverDataProvider = provider;
    }

    public static synchronized boolean isServerDataProviderRegistered() { return serverDataProvider != null; }
}
