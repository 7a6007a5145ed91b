/*
 * Builds the server's DataFacade from the node configuration and data source given at
 * construction, refusing any operation mode other than CLUSTER or SINGLE.
 */
package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.IBISDataSource;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.utils.IBISTracer;

public class DataFacadeFactory {

    private static final IBISTracer Tracer = IBISTracer.getTracer(DataFacadeFactory.class);

    public DataFacadeFactory(NodeConfiguration nodeConfiguration, IBISDataSource dataSource) {

        this.nodeConfiguration = nodeConfiguration;
        this.dataSource = dataSource;
    }

    private final NodeConfiguration nodeConfiguration;

    private final IBISDataSource dataSource;

    /**
     * Creates the data facade. Only the CLUSTER and SINGLE operation modes are supported.
     *
     * @return cache based data facade
     * @throws Exception
     */
    public DataFacade createDataFacade() throws Exception {
        Tracer.debug("create data facades");

        // Both modes share one implementation; any other mode, including a null one, fails both
        // equals checks and throws a RuntimeException naming it, shown as 'null' for a missing
        // mode.
        if (!NodeConfiguration.NodeOperationMode.CLUSTER.equals(this.nodeConfiguration.getOperationMode())
                && !NodeConfiguration.NodeOperationMode.SINGLE.equals(this.nodeConfiguration.getOperationMode())) {
            throw new RuntimeException("Unsupported StorageMode '" + this.nodeConfiguration.getOperationMode() + "' in ibis.xml");
        }

        // Each call builds a new CacheDataFacade; the factory keeps no reference to it.
        return new CacheDataFacade(this.nodeConfiguration, this.dataSource);
    }
}
