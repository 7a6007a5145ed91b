/*
 * Formats the connection map as one string. Each identifier is followed by '@@@' and its modules,
 * and each module is shown as 'name (owner)', or as its bare UId when the workflow engine has no
 * data for it. Example: A with m1 and B with m2 give '###A@@@m1 (u1)@@@###B@@@m2 (u2)@@@###', and
 * an empty map gives '######'.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.data.GlobalModuleData;

import java.util.Map;
import java.util.stream.Collectors;

public class SystemConnectionsBuilder {
    private final IBISWorkflowEngine workflowEngine;
    private final Map<String, Map<String, String>> systemConnectionIdList;

    public SystemConnectionsBuilder(IBISWorkflowEngine workflowEngine, Map<String, Map<String, String>> systemConnectionIdList) {
        this.workflowEngine = workflowEngine;
        this.systemConnectionIdList = systemConnectionIdList;
    }

    public String buildSystemConnectorListAsString() {
        return buildListOfAllSystemConnectors();
    }

    private String buildListOfAllSystemConnectors() {
        return systemConnectionIdList.entrySet().stream()
            .map(entry -> entry.getKey() + "@@@" + getModuleList(entry.getValue()))
            .collect(Collectors.joining("###", "###", "###"));
    }

    /**
     * A null set gives an empty module part, so the entry is just the identifier followed by
     * '@@@'.
     */
    private String getModuleList(Map<String, String> moduleNames) {
        if (moduleNames == null) {
            return "";
        }

        return moduleNames.keySet().stream()
            .map(this::getModuleNameAndOwner)
            .collect(Collectors.joining("@@@", "", "@@@"));
    }

    private String getModuleNameAndOwner(String moduleUId) {
        GlobalModuleData moduleData = workflowEngine.getModuleDataForUId(moduleUId);
        if (moduleData == null) {
            return moduleUId;
        }
        return moduleData.getModuleNameObject().getName() + " (" + moduleData.getUser() + ")";
    }
}
