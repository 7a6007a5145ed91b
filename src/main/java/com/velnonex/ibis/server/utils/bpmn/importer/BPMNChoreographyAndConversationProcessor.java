package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.ModuleBoundariesUtil;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNShape;
import com.velnonex.ibis.server.utils.bpmn.model.ParticipantBandKind;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyLoopType;
import com.velnonex.ibis.server.utils.bpmn.model.TConversationNode;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipant;
import com.velnonex.ibis.server.utils.bpmn.model.TSubChoreography;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Builds modules for choreography activities and conversation nodes. createModule names each
 * activity's module and fills a property map with its participants, grouped by band position,
 * along with its loop type and initiating participant. For a sub-choreography it then imports the
 * flow elements and artifacts as children of that module inside the same workflow. Each
 * participant reference is also registered in the session against the activity's module.
 * createConversations separately turns the conversation nodes gathered in the session into modules
 * placed from their diagram shapes.
 */
public class BPMNChoreographyAndConversationProcessor extends BPMNWorkflowProcessor implements I_BPMNImport {
    /**
     * Tracer
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNChoreographyAndConversationProcessor.class);

    /**
     * Folds the six band kinds onto three property names, so a top-initiating participant and a
     * top-non-initiating participant both land in the ParticipantsAtTop list.
     */
    private static final Map<ParticipantBandKind, String> PARTICIPANT_BAND_KIND_MAP =
        new HashMap<ParticipantBandKind, String>()
    {{
        put(ParticipantBandKind.BOTTOM_INITIATING, "ParticipantsAtBottom");
        put(ParticipantBandKind.BOTTOM_NON_INITIATING, "ParticipantsAtBottom");
        put(ParticipantBandKind.TOP_INITIATING, "ParticipantsAtTop");
        put(ParticipantBandKind.TOP_NON_INITIATING, "ParticipantsAtTop");
        put(ParticipantBandKind.MIDDLE_INITIATING, "ParticipantsAtMiddle");
        put(ParticipantBandKind.MIDDLE_NON_INITIATING, "ParticipantsAtMiddle");
    }};

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
        // Unlike the artifact processor, this check runs for every module, whether or not the
        // import is executable.
        BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);
    }

    /**
     * Creates a module with the provided data
     * {@inheritDoc}
     */
    @Override
    public I_WorkflowModule createModule(TFlowElement flowElement, I_WorkflowModule parentModule,
                I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {

        // Throws ClassCastException if the element is not a choreography activity.
        TChoreographyActivity tChoreographyActivity = (TChoreographyActivity)flowElement;

        I_WorkflowModule module = workflow.createModule(null, tChoreographyActivity.getElementType());
        module.setName(tChoreographyActivity.getName());
        addProperties(tChoreographyActivity, module, bpmnImportSession);
        module.setParent(parentModule);

        // A sub-choreography's children stay in the current workflow with this module as their
        // parent, unlike a call activity, which gets its own workflow.
        if (flowElement instanceof TSubChoreography) {
            bpmnImportSession.getSubProcessProcessor().populateAndProcessElements(
                ((TSubChoreography) flowElement).getFlowElement(), module, workflow, bpmnImportSession);

            bpmnImportSession.getArtifactProcessor().process(((TSubChoreography) flowElement).getArtifact(),
                module, workflow, bpmnImportSession);
        }

        Tracer.debugf("Created choreography element with Id:"+module.getId()+", name:"
            +module.getName());

        return module;
    }

    private void addProperties(TChoreographyActivity activity, I_WorkflowModule module,
                               BPMNImportSession bpmnImportSession) {
        //participants and loopType
        MapProperty moduleSpecificProperty = BPMNUtils.getMapProperty();

        // Each reference is resolved against the session's choreography participants; an
        // unresolved reference adds no participant entry.
        for (QName participantRef : activity.getParticipantRef()) {
            TParticipant tParticipant = bpmnImportSession.getChoreographyParticipant(participantRef.getLocalPart());
            if (null != tParticipant) {
                // The participant's shape must be in the session, because its band kind decides
                // which list the participant joins.
                BPMNShape shape = bpmnImportSession.getShape(tParticipant.getId());
                addParticipant(shape.getParticipantBandKind(), tParticipant, moduleSpecificProperty);
            }
            // Registered even when no participant was found, so the reference id always maps to
            // this activity's module.
            bpmnImportSession.putModule(participantRef.getLocalPart(), module);
        }

        setChoreographyLoop(activity, moduleSpecificProperty);

        //is Collapsible
        if (activity instanceof TSubChoreography) {
            // Set directly on the module's properties, not inside the module-specific map.
            module.getProperties().setProperty(BPMNUtils.getBooleanProperty("CollapsibleIsExpanded"
                , bpmnImportSession.getShape(activity.getId()).isIsExpanded()));
        }

        // The activity must name an initiating participant that the session holds; a missing
        // reference or a missing participant throws NullPointerException here.
        String name = bpmnImportSession.getChoreographyParticipant(
            activity.getInitiatingParticipantRef().getLocalPart()).getName();
        if (StringUtil.isSet(name)) {
            moduleSpecificProperty.setProperty(BPMNUtils.getStringProperty("InitiatingParticipant", name));
        }

        // Stored last, once the map already holds the participants, the loop data and the
        // initiating participant.
        module.getProperties().setProperty(moduleSpecificProperty);
    }

    private void addParticipant(ParticipantBandKind participantBandKind, TParticipant tParticipant, MapProperty moduleSpecificProperty) {
        // Create the property that contains the participant property, or take the one that an
        // earlier participant of the same band position created
        String bandName = PARTICIPANT_BAND_KIND_MAP.get(participantBandKind);
        // Reuses the list that an earlier participant at the same band position created, so the
        // second participant is appended instead of replacing the first.
        ListProperty participantProperty = moduleSpecificProperty.containsProperty(bandName)
            ? (ListProperty) moduleSpecificProperty.get(bandName) : new ListProperty(bandName);

        // Add the participant to the list
        MapProperty participantMap = BPMNUtils.getMapProperty("Participant");
        participantMap.setProperty(BPMNUtils.getStringProperty("ParticipantName", tParticipant.getName()));
        BPMNUtils.addParticipantMultiplicity(tParticipant, participantMap);
        participantProperty.addProperty(participantMap);

        // and store the list
        moduleSpecificProperty.setProperty(participantProperty);
    }

    private void setChoreographyLoop(TChoreographyActivity activity, MapProperty moduleSpecificProperty) {
        //add loop characteristics
        String loopType = "None";
        // getLoopType() must not be null. Standard keeps its own value, while None and any value
        // matching neither branch stay "None".
        if (activity.getLoopType().value().equals(TChoreographyLoopType.STANDARD.value())) {
            loopType = TChoreographyLoopType.STANDARD.value();
        } else if (activity.getLoopType().value().contains("MultiInstance")) {
            // Example: MultiInstanceParallel gives LoopType MultiInstance with Ordering Parallel;
            // MultiInstanceSequential falls back to Ordering Sequential.
            loopType = "MultiInstance";
            MapProperty loopCharacteristicsMap = BPMNUtils.getMapProperty("LoopCharacteristics");

            String ordering = "Sequential";
            if (activity.getLoopType().value().contains("Parallel")) {
                ordering = "Parallel";
            }
            loopCharacteristicsMap.setProperty(BPMNUtils.getStringProperty("Ordering", ordering));
            // The LoopCharacteristics entry is added only for multi-instance loops.
            moduleSpecificProperty.setProperty(loopCharacteristicsMap);
        }
        moduleSpecificProperty.setProperty(BPMNUtils.getStringProperty("LoopType", loopType));
    }

    /**
     * Creates a module for each conversation node collected in the session and
     * registers it there under the node's id.
     * @param workflow cannot be null
     * @param bpmnImportSession
     */
    public void createConversations(I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {
        Tracer.debugf("Create the conversions");
        // A null or empty node list also skips the type check, so an import without conversation
        // nodes is not rejected here.
        if (null != bpmnImportSession.getConversationNodes() && !bpmnImportSession.getConversationNodes().isEmpty()) {
            // Checked once before any module is made, so an invalid type fails the whole batch and
            // no conversation modules are created.
            BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);

            for (TConversationNode conversationNode : bpmnImportSession.getConversationNodes()) {
                I_WorkflowModule module = workflow.createModule(null, conversationNode.getElementType());

                module.setName(conversationNode.getName());
                // Size and position come from the node's diagram shape; these modules get no
                // parent.
                ModuleBoundariesUtil.setModuleSizeAndPosition(bpmnImportSession.getShape(conversationNode.getId()), module);

                // Registered under the node's id so that later lookups by that id reach this
                // module.
                bpmnImportSession.putModule(conversationNode.getId(), module);
            }
        }
    }
}
