/*
 * Hands out the logs data-access object: getDAO builds an IBISGenericLogsDAO from the
 * configuration that getNodeConfiguration resolves, which falls back to a default when the
 * controller has none.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.utils.IBISTracer;

public class IBISLogsDAOFactory {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISLogsDAOFactory.class);

    public static IBISLogsDAO getDAO() {
        IBISLogsDAO dao = null;
        // Any Throwable from construction is logged and swallowed, so callers get null and must
        // check for it.
        try {
            dao = new IBISGenericLogsDAO(getNodeConfiguration());
        } catch (Throwable t) {
            Tracer.error("Error instantiating IBISGenericLogsDAO class ", t );
        }
        return dao;
    }

    public static NodeConfiguration getNodeConfiguration() {
        NodeConfiguration nodeConfiguration = IBISController.getNodeConfiguration();
        if (nodeConfiguration == null) {
            Tracer.warn("getNodeConfiguration: Undefined nodeConfiguration! Default nodeConfiguration is used.");
            nodeConfiguration = new NodeConfiguration(NodeConfiguration.getDefaultConfiguration());
        }
        return nodeConfiguration;
    }
}
