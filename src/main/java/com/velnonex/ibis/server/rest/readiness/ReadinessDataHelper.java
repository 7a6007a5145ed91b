/*
 * Derives a node's readiness from the stored node-ready flag in the configuration data facade and
 * from the controller's maintenance mode, and writes that flag back. createDataContainer fills a
 * ReadinessDataPOJO with a status and a message, getReadyStatus returns only the status string,
 * and changeNodeStatus maps an on/off switch to the stored flag. The helper keeps no fields, so
 * every call reads the node name and both flags afresh.
 */
package com.velnonex.ibis.server.rest.readiness;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;

public class ReadinessDataHelper {

    public ReadinessDataPOJO createDataContainer() {
        ReadinessDataPOJO readinessDataPojo = new ReadinessDataPOJO();
        fetchAndPopulateData(readinessDataPojo);
        return readinessDataPojo;
    }

    private void fetchAndPopulateData(ReadinessDataPOJO readinessDataPojo) {
        updateNodeStatus(readinessDataPojo);
        updateMessage(readinessDataPojo);
    }

    private void updateNodeStatus(ReadinessDataPOJO readinessDataPojo) {
        boolean readiness = isNodeReady();
        boolean isMaintenanceMode = isMaintenanceMode();
        // Maintenance mode overrides a ready node: ready plus maintenance gives NOT READY.
        String status = readiness && !isMaintenanceMode ? "READY" : "NOT READY";
        readinessDataPojo.setStatus(status);
    }

    private void updateMessage(ReadinessDataPOJO readinessDataPojo) {
        // Both flags are read again here rather than reused from updateNodeStatus; a node that is
        // not ready gets "No Service." whatever the maintenance mode.
        if (isNodeReady() && !isMaintenanceMode()) {
            readinessDataPojo.setMessage("Ready to serve.");
        } else if (isNodeReady() && isMaintenanceMode()) {
            readinessDataPojo.setMessage("No Service - Maintenance mode active.");
        } else {
            readinessDataPojo.setMessage("No Service.");
        }
    }

    private boolean isMaintenanceMode() {
        IBISController ibisController = IBISController.getInstance();
        return ibisController.isMaintenanceMode();
    }

    private boolean isNodeReady() {
        ConfigurationDataFacade cdf = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
        String nodeName = cdf.getNodeName().getName();
        String status = cdf.getNodeReady(nodeName);
        // Only the exact lowercase string "ready" counts, so "Ready" or "not ready" give false.
        return status.equals("ready") ? Boolean.TRUE : Boolean.FALSE;
    }

    public void changeNodeStatus(String status) {
        ConfigurationDataFacade cdf = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
        String nodeName = cdf.getNodeName().getName();
        // Any value other than on, in any case, is stored as "not ready"; SetReadinessRestlet only
        // calls this with on or off.
        String nodeReady = status.equalsIgnoreCase("on") ? "ready" : "not ready";
        cdf.setNodeReady(nodeName, nodeReady);
    }

    public String getReadyStatus() {
        boolean readiness = isNodeReady();
        boolean isMaintenanceMode = isMaintenanceMode();
        return readiness && !isMaintenanceMode ? "READY" : "NOT READY";
    }
}
