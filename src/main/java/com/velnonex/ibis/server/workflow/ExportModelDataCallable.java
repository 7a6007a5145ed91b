/*
 * Runs the export described by ExportDataParams on a chosen cluster node and returns the file path
 * that the export callable reports. call compares the exporting node's name with the local cache
 * manager's node name. On a match, the CreateExportFileCallable runs in this thread with the local
 * cache manager. Otherwise it is submitted through the cache's distributed executor to the
 * exporting node, and call waits for its result. Each helper fetches the cache manager again from
 * the registered data facade, which must be a CacheBasedDataFacade.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.data.importexport.ExportDataParams;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Creates the export file on the exporting node: directly if that node is the local one,
 * otherwise by running the CreateExportFileCallable remotely on the exporting node.
 */
public class ExportModelDataCallable extends AbstractClusterLockCallable<String> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ExportModelDataCallable.class);

    private final ExportDataParams exportDataParams;
    /**
     * Compared only by name with the local node's name, to choose between local and remote
     * execution.
     */
    private final NodeName exportingNode;

    public ExportModelDataCallable(ExportDataParams exportDataParams, NodeName exportingNode) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ExportModelDataCallable:");
        }
        
        this.exportDataParams = exportDataParams;
        this.exportingNode = exportingNode;
    }

    @Override
    public String call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ExportModelDataCallable.call:begin\nthe exporting node is '" 
                    + this.exportingNode + "'. Is it coordinator?: " + isExportingNodeCoordinator());
        }
        CreateExportFileCallable exportCallable = new CreateExportFileCallable(this.exportDataParams);
        String pathToExportFile;

        // Example: if the exporting node and the local node are both named "n1", the export runs
        // here; if the exporting node is "n2", it is sent to "n2".
        if (isExportingNodeCoordinator()) {
            // Local path: the callable is invoked directly with the local cache manager, with no
            // executor and no timeout involved.
            pathToExportFile = exportCallable.call(getCacheManager());
        } else {
            pathToExportFile = performRemoteExportOnExportingNode(exportCallable);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ExportModelDataCallable.call:end");
        }

        return pathToExportFile;
    }

    private CacheManager getCacheManager() {
        // The cast throws ClassCastException if the registered data facade is of any other type.
        return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
    }

    private boolean isExportingNodeCoordinator() {
        // Equality of the name strings is the whole test; the NodeName objects themselves are not
        // compared.
        return this.exportingNode.getName().equals(getCacheManager().getNodeName().getName());
    }

    private String performRemoteExportOnExportingNode(CreateExportFileCallable callable) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("performRemoteExportOnExportingNode: " + this.exportingNode.getName());
        }

        DistributedExecutorService executorService = getCacheManager().getExecutorService();
        DistributedTaskBuilder<String> builder = executorService.createDistributedTaskBuilder(callable);
        // The 30-minute limit is set on the task itself; future.get below has no timeout argument,
        // so any limit on the wait comes from this task setting.
        builder.timeout(30L, TimeUnit.MINUTES);
        Future<String> future = executorService.execute(this.exportingNode, builder.build());
        try {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("performRemoteExportOnExportingNode: before remote call " + this.exportingNode);
            }
            // Blocks until the exporting node returns the path or the task fails.
            String pathToExportFile = future.get();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("performRemoteExportOnExportingNode: after remote call " + this.exportingNode);
            }
            return pathToExportFile;
        } catch (Exception ex) {
            Tracer.error("performRemoteExportOnExportingNode: " + this.exportingNode.getName(), ex);
            throw new VelnonexException("Error in call on from coordinator to the exporting node", ex);
        }
    }
}
