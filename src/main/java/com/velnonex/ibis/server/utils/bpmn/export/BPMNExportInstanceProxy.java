/*
 * Resolves a workflow module type name to the BPMN export factory that converts it, and caches the
 * answer per proxy. getFactory first checks exportFactoryMap. On a miss it switches on the type
 * string, takes the shared factory from BPMNExportInstance and stores it under that type. Several
 * type names share one factory, for example the three pool types and the eight artifact types.
 * Each BPMNExportSession creates its own proxy, so the cache lasts as long as that session.
 */
package com.velnonex.ibis.server.utils.bpmn.export;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Proxy class for the {@link com.velnonex.ibis.utils.workflow.I_WorkflowModule} class and it's sub classes
 * Each module should return a unique Factory object which should be a {@link com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport} type.
 */
public class BPMNExportInstanceProxy {

    /**
     * HashMap is not synchronized, so the cache gives no protection against concurrent getFactory
     * calls on one proxy.
     */
    private final Map<String, I_BPMNExport> exportFactoryMap = new HashMap<String, I_BPMNExport>();
    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNExportInstanceProxy.class);
    
    public I_BPMNExport getFactory(String moduleType) {
        TRACER.debugf("Enter: Get factory class by module type: "+moduleType);
        I_BPMNExport exportFactory = exportFactoryMap.get(moduleType);
        // A stored null counts as a miss, so a type with no factory goes through the switch again
        // on every call.
        if (exportFactory == null) {
            // Switching on a null String throws NullPointerException, so moduleType must not be
            // null. With no default branch, an unlisted type such as "PoolBlackBox" leaves
            // exportFactory null.
            switch (moduleType) {
            //process type module
                case "PoolHorizontal":
                case "PoolVertical":
                case "PoolLane":
                    exportFactory = BPMNExportInstance.getBPMNPoolAndLaneInstance();
                    break;
                case "SubProcess":
                    exportFactory = BPMNExportInstance.getBPMNSubProcessInstance();
                    break;
            //Event type modules
                case "StartEvent":
                case "StopEvent":
                case "IntermediateEvent":
                    exportFactory = BPMNExportInstance.getBPMNEventInstance();
                    break;
            //Task type module
                case "Task":
                    exportFactory = BPMNExportInstance.getBPMNTaskInstance();
                    break;
            //Gateway type module    
                case "Gateway":
                    exportFactory = BPMNExportInstance.getBPMNGatewayInstance();
                    break;   
            //Call Activity type module       
                case "CallActivity":
                    exportFactory = BPMNExportInstance.getBPMNCallActivityInstance();
                    break;   
            //Choreography type modules
                case "ChoreographyTask":
                case "ChoreographySubProcess":
                case "CallChoreographyActivity":
                    exportFactory = BPMNExportInstance.getBPMNChoreographyInstance();
                    break;
            //Conversation type modules
                case "Communication":
                case "SubConversation":
                case "CallConversation": 
                    exportFactory = BPMNExportInstance.getBPMNConversationInstance();
                    break;
            //Artifacts type modules    
                case "DataObject":
                case "DataStore":
                case "DataInput":
                case "DataOutput":
                case "Message":
                case "Group":
                case "TextAnnotation":
                case "RepositoryImage":
                    exportFactory = BPMNExportInstance.getBPMNArtifactInstance();
                    break;
            }
            // Example: the first call with "PoolLane" matches the pool case and stores the
            // pool-and-lane factory under "PoolLane", and a later call returns it from the map
            // without entering the switch. For an unlisted type, null is stored and returned.
            exportFactoryMap.put(moduleType, exportFactory);
        }
        return exportFactory;
    }

}
