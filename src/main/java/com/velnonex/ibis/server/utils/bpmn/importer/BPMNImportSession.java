/*
 * Holds the state that the BPMN import processors share during one import. This includes parsed
 * BPMN elements, diagram shapes and edges keyed by element id, workflows keyed by name, the
 * modules created so far, and flows grouped by workflow name. Processors fill these collections
 * while reading the model and later look elements up by id to connect and place modules. Some
 * steps remove processes or flow elements once they are imported, so later steps skip them. The
 * first seven maps exist from construction, while the rest are created on first add. The session
 * also supplies the processors through one factory, the source file name and the executable flag.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.model.BPMNEdge;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNShape;
import com.velnonex.ibis.server.utils.bpmn.model.TAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TCategoryValue;
import com.velnonex.ibis.server.utils.bpmn.model.TConversationLink;
import com.velnonex.ibis.server.utils.bpmn.model.TConversationNode;
import com.velnonex.ibis.server.utils.bpmn.model.TDataAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TDataInputAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TDataOutputAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TDataStore;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TGlobalTask;
import com.velnonex.ibis.server.utils.bpmn.model.TMessage;
import com.velnonex.ibis.server.utils.bpmn.model.TMessageFlow;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipant;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.server.utils.bpmn.model.TSequenceFlow;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

public class BPMNImportSession {

    /**
     * Created once in the constructor, so every processor lookup on this session goes through the
     * same factory.
     */
    private final BPMNProcessorFactory factory;

    /**
     * Keyed by workflow name, so adding a second workflow with the same name replaces the first.
     */
    private final Map<String, I_Workflow> workflowVOs = new HashMap<>();
    private final Map<String, BPMNShape> shapesVO = new HashMap<>();
    private final Map<String, BPMNEdge> edgesVO = new HashMap<>();
    private final Map<String, TProcess> processElementsVO = new HashMap<>();
    /**
     * Maps a BPMN element id, such as a participant or lane id, to the module created for it, so
     * later steps can find that module.
     */
    private final Map<String, I_WorkflowModule> elementAndModulesVO = new HashMap<>();
    /**
     * Sequence flows grouped per workflow name, each list in the order the flows were added.
     */
    private final Map<String, List<TSequenceFlow>> sequenceFlowsVO = new HashMap<>();
    private final Map<String, TFlowElement> flowElementsVO = new HashMap<>();
    /**
     * Collections from here on are created lazily by their add methods; getBoundaryParents,
     * getMessageFlows, getConversationLinks, getConversationNodes, getAssociationFlows and
     * getDataAssociations return null until something has been added.
     */
    private Map<String, String> boundaryParentsVO;
    private Map<String, TParticipant> participantsVO;
    private Map<String, TGlobalTask> globalTasksVO;
    private Map<String, TMessage> messageElementsVO;
    private Map<String, TDataStore> dataStoresVO;
    private List<TMessageFlow> messageFlowsVO;
    /**
     * A plain list, so the same connection id can be added more than once and
     * containsDefaultConnectionId does a linear scan.
     */
    private List<String> defaultConnectionsVO;
    private List<TConversationLink> conversationLinksVO;
    private List<TConversationNode> conversationNodesVO;
    private Map<String, List<TAssociation>> associationFlowsVO;
    private Map<String, List<TDataAssociation>> dataAssociationsVO;
    /**
     * Category value objects keyed by their id; getCategoryValue returns the value string of the
     * matching entry.
     */
    private Map<String, TCategoryValue> categoryValues;

    private String fileName;
    /**
     * Defaults to false; when true, the validate methods of the gateway and pool processors reject
     * module types they do not accept.
     */
    private boolean executable;

    public BPMNImportSession() {
        this.factory = new BPMNProcessorFactory();
    }

    public List<I_Workflow> getWorkflows() {
        // Returns a new list on each call, so callers can change it without touching the session;
        // its order follows the HashMap, not the order in which workflows were added.
        List<I_Workflow> workflowList = new ArrayList<I_Workflow>();
        workflowList.addAll(workflowVOs.values());
        return workflowList;
    }

    public I_Workflow getWorkflow(String workflowName) {
        return workflowVOs.get(workflowName);
    }

    public void addWorkflow(I_Workflow workflow) {
        // The workflow's name is the key, so it has to be set before the workflow is added.
        workflowVOs.put(workflow.getName(), workflow);
    }

    /**
     * Shapes are keyed by the id of the BPMN element they draw, so getShape and containsShape
     * expect that same element id.
     */
    public void putShape(String flowElementId, BPMNShape shape) {
        shapesVO.put(flowElementId, shape);
    }

    public BPMNShape getShape(String shapeId) {
        return shapesVO.get(shapeId);
    }

    public boolean containsShape(String flowElementId) {
        return shapesVO.containsKey(flowElementId);
    }

    public void putEdge(String flowElementId, BPMNEdge shape) {
        edgesVO.put(flowElementId, shape);
    }

    public BPMNEdge getEdge(String flowElementId) {
        return edgesVO.get(flowElementId);
    }

    public void addProcess(TProcess process) {
        processElementsVO.put(process.getId(), process);
    }

    public TProcess getProcess(String processId) {
        return processElementsVO.get(processId);
    }

    public boolean containsProcess(String processId) {
        return processElementsVO.containsKey(processId);
    }

    /**
     * Called once a participant's process has been imported, so the later loop over
     * getProcessElements does not import it a second time.
     */
    public void removeProcess(String processId) {
        processElementsVO.remove(processId);
    }

    /**
     * Returns the live map rather than a copy, so addProcess and removeProcess change what callers
     * iterate.
     */
    public Map<String, TProcess> getProcessElements() {
        return processElementsVO;
    }

    public void putModule(String moduleId, I_WorkflowModule module) {
        elementAndModulesVO.put(moduleId, module);
    }

    public I_WorkflowModule getModule(String moduleId) {
        return elementAndModulesVO.get(moduleId);
    }

    public void putSequenceFlow(String workFLowName, TSequenceFlow sequenceFlow) {
        // Creates the list for a workflow on first use, so every key present maps to a non-empty
        // list.
        if (!sequenceFlowsVO.containsKey(workFLowName)) {
            sequenceFlowsVO.put(workFLowName, new ArrayList<TSequenceFlow>());
        }
        sequenceFlowsVO.get(workFLowName).add(sequenceFlow);
    }

    public Map<String, List<TSequenceFlow>> getSequenceFlows() {
        return sequenceFlowsVO;
    }

    public void addFlowElement(TFlowElement flowElement) {
        flowElementsVO.put(flowElement.getId(), flowElement);
    }

    public Map<String, TFlowElement> getFlowElements() {
        return flowElementsVO;
    }

    /**
     * Used after a lane has imported an element it references, so the element is no longer among
     * the session's flow elements seen by later steps.
     */
    public void removeFlowElement(String flowElementId) {
        flowElementsVO.remove(flowElementId);
    }

    public void addBoundaryParent(String boundaryId, String parentId) {
        if (boundaryParentsVO == null) {
            boundaryParentsVO = new HashMap<>();
        }
        boundaryParentsVO.put(boundaryId, parentId);
    }

    public Map<String, String> getBoundaryParents() {
        return boundaryParentsVO;
    }

    /**
     * Entries are keyed by participant id, so a participant with an id already present replaces
     * the earlier object.
     */
    public void addParticipants(List<TParticipant> participants) {
        if (null == participantsVO) {
            participantsVO = new HashMap<String, TParticipant>();
        }

        for (TParticipant participant : participants) {

            participantsVO.put(participant.getId(), participant);
        }
    }

    public void addChoreographyParticipants(List<TParticipant> choreographyParticipants) {
        if (null == participantsVO) {
            participantsVO = new HashMap<String, TParticipant>();
        }
        for (TParticipant participant : choreographyParticipants) {
            // Marks the participant object itself, so getParticipants filters it out while
            // getChoreographyParticipant can still find it.
            participant.setChoreography(true);
            participantsVO.put(participant.getId(), participant);
        }
    }

    public List<TParticipant> getParticipants() {
        // Returns null when no participants were ever added, but an empty list when every added
        // participant is a choreography participant.
        List<TParticipant> participants = null;
        if (null != participantsVO) {
            participants = new ArrayList<TParticipant>();
            for (TParticipant participant : participantsVO.values()) {
                if (!participant.isChoreography()) {
                    participants.add(participant);
                }
            }
        }
        return participants;
    }

    /**
     * Looks in the same map as ordinary participants, so it returns any participant with that id,
     * not only choreography ones.
     */
    public TParticipant getChoreographyParticipant(String choreographyParticipantId) {
        TParticipant result = null;
        if (null != participantsVO) {
            result = participantsVO.get(choreographyParticipantId);
        }
        return result;
    }

    public void addGlobalTask(TGlobalTask globalTask) {
        if (null == globalTasksVO) {
            globalTasksVO = new HashMap<String, TGlobalTask>();
        }
        globalTasksVO.put(globalTask.getId(), globalTask);
    }

    public TGlobalTask getGlobalTask(String globalTaskId) {
        TGlobalTask globalTask = null;
        if (globalTasksVO != null) {
            globalTask = globalTasksVO.get(globalTaskId);
        }
        return globalTask;
    }

    public Map<String, TMessage> getMessageElements() {
        // Unlike most lazily created collections here, this getter creates the map itself, so it
        // and getMessageElement never work on null.
        if (null == messageElementsVO) {
            messageElementsVO = new HashMap<String, TMessage>();
        }
        return messageElementsVO;
    }

    public TMessage getMessageElement(String messageId) {
        return getMessageElements().get(messageId);
    }

    public void addMessageElement(TMessage tMessage) {
        if (null == messageElementsVO) {
            messageElementsVO = new HashMap<String, TMessage>();
        }
        messageElementsVO.put(tMessage.getId(), tMessage);
    }

    public TDataStore getDataStore(String storeId) {
        TDataStore result = null;
        if (null != dataStoresVO) {
            result = dataStoresVO.get(storeId);
        }
        return result;
    }

    public void addDataStore(TDataStore tDatastore) {

        if (null == dataStoresVO) {
            dataStoresVO = new HashMap<String, TDataStore>();
        }
        dataStoresVO.put(tDatastore.getId(), tDatastore);
    }

    public void addMessageFlows(List<TMessageFlow> messageFlows) {
        if (null == messageFlowsVO) {
            messageFlowsVO = new ArrayList<TMessageFlow>();
        }
        messageFlowsVO.addAll(messageFlows);
    }

    public List<TMessageFlow> getMessageFlows() {
        return messageFlowsVO;
    }

    public void addDefaultConnectionId(String connectionId) {
        if (defaultConnectionsVO == null) {
            defaultConnectionsVO = new ArrayList<String>();
        }
        defaultConnectionsVO.add(connectionId);
    }

    public boolean containsDefaultConnectionId(String connectionId) {
        boolean result = false;
        if (null != defaultConnectionsVO) {
            result = defaultConnectionsVO.contains(connectionId);
        }
        return result;
    }

    /**
     * Appends to the existing list, so several calls collect all links in one list and keep
     * duplicates.
     */
    public void addConversationLinks(List<TConversationLink> aConversationLinks) {
        if (null == conversationLinksVO) {
            conversationLinksVO = new ArrayList<TConversationLink>();
        }
        conversationLinksVO.addAll(aConversationLinks);
    }

    public void addConversationNodes(List<JAXBElement<? extends TConversationNode>> aConversationNodes) {
        if (null == conversationNodesVO) {
            conversationNodesVO = new ArrayList<TConversationNode>();
        }
        for (JAXBElement<? extends TConversationNode> conversationNode : aConversationNodes) {
            // Keeps only the unwrapped value of each JAXB element and drops the element's XML
            // name.
            conversationNodesVO.add(conversationNode.getValue());
        }
    }

    public List<TConversationLink> getConversationLinks() {
        return conversationLinksVO;
    }

    public List<TConversationNode> getConversationNodes() {
        return conversationNodesVO;
    }

    public void addAssociationFlow(String workflowName, TAssociation associationFlow) {
        if (null == associationFlowsVO) {
            associationFlowsVO = new HashMap<String, List<TAssociation>>();
        }
        if (!associationFlowsVO.containsKey(workflowName)) {
            associationFlowsVO.put(workflowName, new ArrayList<TAssociation>());
        }
        associationFlowsVO.get(workflowName).add(associationFlow);
    }

    public Map<String, List<TAssociation>> getAssociationFlows() {
        return associationFlowsVO;
    }

    /**
     * Sets each association's parent id to the owning module before storing it; input and output
     * associations share one list per workflow name.
     */
    public void addDataInputAssociationFlows(String workflowName, List<TDataInputAssociation> associations, String moduleId) {
        createIfNotExists(workflowName);
        for (TDataInputAssociation association : associations) {
            // This changes the passed association objects themselves, not copies.
            association.setParentId(moduleId);
            dataAssociationsVO.get(workflowName).add(association);
        }
    }

    public void addDataOutputAssociationFlows(String workflowName, List<TDataOutputAssociation> associations, String moduleId) {
        createIfNotExists(workflowName);
        for (TDataOutputAssociation association : associations) {
            association.setParentId(moduleId);
            dataAssociationsVO.get(workflowName).add(association);
        }
    }

    /**
     * Makes sure both the outer map and the workflow's list exist, so the two add methods can call
     * get(workflowName) without a null check.
     */
    private void createIfNotExists(String workflowName) {
        if (null == dataAssociationsVO) {
            dataAssociationsVO = new HashMap<String, List<TDataAssociation>>();
        }
        if (!dataAssociationsVO.containsKey(workflowName)) {
            dataAssociationsVO.put(workflowName, new ArrayList<TDataAssociation>());
        }
    }

    public Map<String, List<TDataAssociation>> getDataAssociations() {
        return dataAssociationsVO;
    }

    public BPMNPoolAndLaneProcessor getPoolAndLaneProcessor() {
        return factory.getBpmnPoolAndLaneProcessor();
    }

    public BPMNConnectionLineProcessor getConnectionLineProcessor() {
        return factory.getBpmnConnectionLineProcessor();
    }

    public BPMNArtifactProcessor getArtifactProcessor() {
        return factory.getBpmnArtifactProcessor();
    }

    public BPMNChoreographyAndConversationProcessor getChoreographyProcessor() {
        return factory.getBpmnChoreographyProcessor();
    }

    public BPMNSubProcessProcessor getSubProcessProcessor() {
        return factory.getBpmnSubProcessProcessor();
    }

    public BPMNEventProcessor getEventProcessor() {
        return factory.getBpmnEventProcessor();
    }

    /**
     * Chooses the importer from the element's object type through the factory.
     */
    public I_BPMNImport getBPMNProcessor(TFlowElement flowElement) {
        return factory.getFactory(flowElement.getObjectType());
    }

    /**
     * A null list still creates the empty map, and an id that appears again overwrites the earlier
     * value.
     */
    public void addCategoryValue(List<TCategoryValue> tCategoryValues) {
        if (categoryValues == null) {
            categoryValues = new HashMap<String, TCategoryValue>();
        }
        if (tCategoryValues != null) {
            for (TCategoryValue categoryValue : tCategoryValues) {
                categoryValues.put(categoryValue.getId(), categoryValue);
            }
        }
    }

    /**
     * Returns null both for an unknown id and for a category value whose value is null.
     */
    public String getCategoryValue(String categoryId) {
        if (categoryValues == null) {
            categoryValues = new HashMap<String, TCategoryValue>();
        }
        String value = null;
        if (categoryValues.containsKey(categoryId)) {
            value = categoryValues.get(categoryId).getValue();
        }
        return value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isExecutable() {
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

}
