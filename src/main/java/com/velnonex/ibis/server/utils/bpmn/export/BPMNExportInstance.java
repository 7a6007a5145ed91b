/*
 * Hands out one shared instance of each BPMN export factory, created lazily through the
 * holder-class idiom. Each private nested class holds a single static final field, and the JVM
 * runs that class's initializer only when its getter first reads the field, so a factory is built
 * on first request and not before. The JVM serializes class initialization, so concurrent first
 * calls still see exactly one instance. BPMNExportInstanceProxy maps module types onto these
 * getters, and BPMNWorkflowExport calls the connection getter directly once all elements are
 * built.
 */
package com.velnonex.ibis.server.utils.bpmn.export;

import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNArtifactFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNCallActivityFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNChoreographyFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNConnectionFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNConversationFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNEventFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNGatewayFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNPoolAndLaneFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNSubProcessFactory;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNTaskFactory;

/**
 * This class get instance of classes that needs to be processed in order to
 * model into BPMN 2.0.
 */
public class BPMNExportInstance {

    /**
     * Every factory below follows the same pattern: a holder class plus a getter that reads its
     * field. A new factory needs both parts, and the getter must stay the only place that touches
     * the holder so that creation remains lazy.
     */
    private static class BPMNArtifact {
        private static final BPMNArtifactFactory ARTIFACT_INSTANCE = new BPMNArtifactFactory();
    }

    /**
     * Returns the same object on every call, so any state a factory keeps is shared by all export
     * sessions that use it.
     */
    public static BPMNArtifactFactory getBPMNArtifactInstance() {
        return BPMNArtifact.ARTIFACT_INSTANCE;
    }
    
    private static class BPMNCallActivity {
        private static final BPMNCallActivityFactory CALL_ACTIVITY_INSTANCE = new BPMNCallActivityFactory();
    }

    public static BPMNCallActivityFactory getBPMNCallActivityInstance() {
        return BPMNCallActivity.CALL_ACTIVITY_INSTANCE;
    }

    private static class BPMNChoreography {
        private static final BPMNChoreographyFactory CHOREOGRAPHY_INSTANCE = new BPMNChoreographyFactory();
    }

    public static BPMNChoreographyFactory getBPMNChoreographyInstance() {
        return BPMNChoreography.CHOREOGRAPHY_INSTANCE;
    }
    
    private static class BPMNConversation {
        private static final BPMNConversationFactory CONVERSATION_INSTANCE = new BPMNConversationFactory();
    }

    public static BPMNConversationFactory getBPMNConversationInstance() {
        return BPMNConversation.CONVERSATION_INSTANCE;
    }

    private static class BPMNGateway {
        private static final BPMNGatewayFactory BPMN_GATEWAY_INSTANCE = new BPMNGatewayFactory();
    }

    public static BPMNGatewayFactory getBPMNGatewayInstance() {
        return BPMNGateway.BPMN_GATEWAY_INSTANCE;
    }

    private static class BPMNSubProcess {
        private static final BPMNSubProcessFactory SUB_PROCESS_INSTANCE = new BPMNSubProcessFactory();
    }

    public static BPMNSubProcessFactory getBPMNSubProcessInstance() {
        return BPMNSubProcess.SUB_PROCESS_INSTANCE;
    }

    private static class BPMNTask {
        private static final BPMNTaskFactory TASK_INSTANCE = new BPMNTaskFactory();
    }

    public static BPMNTaskFactory getBPMNTaskInstance() {
        return BPMNTask.TASK_INSTANCE;
    }

    private static class BPMNEvent {
        private static final BPMNEventFactory EVENT_INSTANCE = new BPMNEventFactory();
    }

    public static BPMNEventFactory getBPMNEventInstance() {
        return BPMNEvent.EVENT_INSTANCE;
    }

    private static class BPMNPoolAndLane {
        private static final BPMNPoolAndLaneFactory POOL_AND_LANE_INSTANCE = new BPMNPoolAndLaneFactory();
    }

    public static BPMNPoolAndLaneFactory getBPMNPoolAndLaneInstance() {
        return BPMNPoolAndLane.POOL_AND_LANE_INSTANCE;
    }

    /**
     * Not reached from the proxy's switch; BPMNWorkflowExport fetches this factory directly after
     * element processing is done.
     */
    private static class BPMNConnection {
        private static final BPMNConnectionFactory CONNECTION_INSTANCE = new BPMNConnectionFactory();
    }

    public static BPMNConnectionFactory getBPMNConnectionInstance() {
        return BPMNConnection.CONNECTION_INSTANCE;
    }

}
