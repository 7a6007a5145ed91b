package com.velnonex.ibis.server.utils.bpmn.export;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNObjectFactory;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNEdge;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNLabelStyle;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNPlane;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNShape;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TCategory;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreography;
import com.velnonex.ibis.server.utils.bpmn.model.TCollaboration;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.server.utils.bpmn.model.TLaneSet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class process into BPMN 2.0 standards
 */
public class BPMNExportSession extends BPMNObjectFactory {
    /**
     * module wise implementation class of export into BPMN 2.0 using proxy
     */
    private final BPMNExportInstanceProxy proxy;
    /**
     * list of pool object
     */
    private final List<I_WorkflowModule> poolModules;
    /**
     * Stores hierachy of all modules parent wise
     */
    private final Map<String, List<I_WorkflowModule>> childModules;
    /**
     * stores all bpmn elements against id
     */
    private final Map<String, TBaseElement> bpmnElements;
    /**
     * Stores connections object
     */
    private final List<ConnectionBean> connections;
    /**
     * Instance of TDefinition
     */
    private TDefinitions tDefinitions;
    /**
     * Instance of TCollaboration
     */
    private TCollaboration collaboration;
    /**
     * Instance of TChoreography
     */
    private TChoreography choreography;
    /**
     * Instance of Interface BPMNPlane
     */
    private BPMNPlane bpmnPlane;
    /**
     * TLaneSet map
     */
    private Map<String, TLaneSet> laneSets;
    /**
     * BPMN label style
     */
    private BPMNLabelStyle bpmnLabelStyle;
    /**
     * Workflow is Executable or not
     */
    private boolean isExecutable;
    /**
     * Owner name
     */
    private String ownerName;
    /**
     * Workflow is Group or not
     */
    private boolean ownerIsGroup;

    private TCategory category;

    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNExportSession.class);

    /**
     * Intializes all required global defined variables
     *
     * @param workflow workflow
     */
    public BPMNExportSession(I_Workflow workflow) {
        TRACER.debug("Initialize required object to process bpmn export");
        // Called before initializeObjects, so it runs before any BPMN object of this session is
        // created.
        BPMNUtils.initAutomicValue();
        // Runs before the final collections below are assigned. Nothing reached from
        // initializeObjects may use poolModules, childModules, bpmnElements, connections or proxy,
        // because they are still null then.
        initializeObjects(workflow);
        //Initialize: parent Modules List
        poolModules = new ArrayList<I_WorkflowModule>();
        //Initialize: child Modules map list based on parent id
        childModules = new HashMap<String, List<I_WorkflowModule>>();
        //Initialize: bpmn element map based on bpmn model id
        bpmnElements = new HashMap<String, TBaseElement>();  
        //Initialize: connection list object
        connections = new ArrayList<>();
        //Initialize: proxy to get instance of class by module type
        proxy = new BPMNExportInstanceProxy();
    }

    /**
     * Initialize global objects
     *
     * @param workflow workflow
     */
    private void initializeObjects(I_Workflow workflow) {
        // The definitions must exist first, because the diagram is created against
        // getTDefinitions().
        createAndPopulateTDefinitions();
        bpmnPlane = createAndPopulateBPMNDiagram(workflow, getTDefinitions(), bpmnLabelStyle);
        setExecutable(workflow);
    }

    /**
     * Get I_BPMNExport instance by module type
     *
     * @param moduleType moduleType
     * @return
     */
    public I_BPMNExport getExportFactory(String moduleType) {
        return proxy.getFactory(moduleType);
    }

    /**
     * Get default width and height of module.
     *
     * @param moduleType moduleType
     * @return
     */
    public DefaultDimensionBean getDefaultBounds(String moduleType) {
        I_BPMNExport factory = proxy.getFactory(moduleType);
        // NullPointerException if moduleType is not one the proxy maps, since factory is then
        // null.
        return factory.getDefaultDimensions(moduleType);
    }

    /**
     * Get list of pool modules
     *
     * @return
     */
    public List<I_WorkflowModule> getPoolModules() {
        // Returns the live list, not a copy.
        return poolModules;
    }

    /**
     * Set pool module
     *
     * @param workflowModule module
     */
    public void addPoolModule(I_WorkflowModule workflowModule) {
        poolModules.add(workflowModule);
    }

    /**
     * Add child module map to parent id
     *
     * @param parentId id
     * @param childModule modules
     */
    public void addChildModule(String parentId, I_WorkflowModule childModule) {
        // Children keep the order in which they were added under a parent, and duplicates are not
        // filtered.
        if (childModules.containsKey(parentId)) {
            childModules.get(parentId).add(childModule);
        } else {
            List<I_WorkflowModule> children = new ArrayList<I_WorkflowModule>();
            children.add(childModule);
            childModules.put(parentId, children);
        }
    }

    /**
     * Get Child modules list
     *
     * @param parentId id
     * @return
     */
    public List<I_WorkflowModule> getChildModules(String parentId) {
        // Returns null, not an empty list, for a parent with no children. Callers check for null.
        return childModules.get(parentId);
    }

    /**
     * Put Map of TBaseElement with id of element
     *
     * @param elementId element id
     * @param baseElement element 
     */
    public void addBPMNElement(String elementId, TBaseElement baseElement) {
        // A second element with the same id replaces the first.
        bpmnElements.put(elementId, baseElement);
    }

    /**
     * Get element of TBaseElement by element id
     *
     * @param elementId element id
     * @return
     */
    public TBaseElement getBPMNElement(String elementId) {
        return bpmnElements.get(elementId);
    }

    /**
     * Get connection list 
     * @return
     */
    public List<ConnectionBean> getConnections() {
        return connections;
    }

    /**
     * Adds connection object to list
     *
     * @param transitions accumulated transitions
     * @param element accumulated element
     * @param parentElement parent element of accumulated element
     */
    public void addConnection(Collection<I_WorkflowTransition> transitions, TBaseElement element , TBaseElement parentElement) {
        // A null collection adds nothing. Each transition gets its own bean, and all of them share
        // the same element and parentElement.
        if (transitions != null) {
            for(I_WorkflowTransition transition : transitions) {
                connections.add(new ConnectionBean(transition, element, parentElement));
            }
        }
    }

    /**
     * Get instance of TDefinitions class
     *
     * @return
     */
    public TDefinitions getTDefinitions() {
        return tDefinitions;
    }

    /**
     * Create and populate TDefinitions
     */
    public void createAndPopulateTDefinitions() {
        // Calling this again replaces the definitions. Collaboration, choreography and category
        // stay bound to the definitions current at their first creation.
        tDefinitions = createTDefinitions();
    }

    /**
     * Get instance of TCollaboration
     *
     * @return
     */
    public TCollaboration getCollaboration() {
        // Created once on first use and reused afterwards. The check is not synchronized.
        if (collaboration == null) {
            collaboration = createAndPopulateCollaboration(getTDefinitions(), bpmnPlane);
        }
        return collaboration;
    }

    /**
     * Get instance of TChoreography
     *
     * @return
     */
    public TChoreography getChoreography() {
        if (choreography == null) {
            choreography = createAndPopulateChoreography(getTDefinitions(), bpmnPlane);
        }
        return choreography;
    }

    /**
     * Get BPMN plane instance
     *
     * @return
     */
    public BPMNPlane getBpmnPlane() {
        return bpmnPlane;
    }

    /**
     * Create lane set
     *
     * @param workflowModule workflow module
     * @param parentElement parent element
     * @return
     * @throws BPMNException
     */
    public TLaneSet createLaneSet(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {
        // The map is created lazily and shared across calls. LinkedHashMap keeps lane sets in
        // creation order.
        if (laneSets == null) {
            laneSets = new LinkedHashMap<String, TLaneSet>();
        }
        return createAndPopulateLaneSet(workflowModule, parentElement, laneSets);
    }

    /**
     * Get BPMN label style
     *
     * @return
     */
    public BPMNLabelStyle getBpmnLabelStyle() {
        return bpmnLabelStyle;
    }

    /**
     * Is workflow executable or not
     *
     * @return
     */
    public boolean isExecutable() {
        return isExecutable;
    }

    /**
     * Set executable property of process
     *
     * @param workflow workflow
     */
    public void setExecutable(I_Workflow workflow) {
        // A missing property leaves isExecutable unchanged, so it stays false by default.
        // Boolean.valueOf is true only for "true" in any case; "yes" or "1" give false.
        String executable = workflow.getProperties().getProperty("IsExecutable");
        if (executable != null) {
            isExecutable = Boolean.valueOf(executable);
        }
    }

    /**
     * Get Owner Name
     *
     * @return
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Set owner Name
     *
     * @param ownerName owner name
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * IS workflow belong to group
     *
     * @return
     */
    public boolean isOwnerIsGroup() {
        return ownerIsGroup;
    }

    /**
     * Set workflow belongs to group
     *
     * @param ownerIsGroup  Is owner group
     */
    public void setOwnerIsGroup(boolean ownerIsGroup) {
        this.ownerIsGroup = ownerIsGroup;
    }

    /**
     * Creates and populate shape
     *
     * @param workflowModule module
     * @return
     */
    public BPMNShape createShape(I_WorkflowModule workflowModule) {
        // This session is passed through so the shape can be populated with session state.
        return createAndPopulateBPMNShape(workflowModule, bpmnLabelStyle, bpmnPlane, this);
    }

    /**
     * Creates edge object
     *
     *
     * @param transition
     * @param elementId element id
     * @return
     */
    public BPMNEdge createEdge(I_WorkflowTransition transition, String elementId) {
        BPMNEdge edge = createAndPopulateBPMNEdge(transition, elementId, getBpmnLabelStyle());
        // Side effect: every call adds another edge to the plane, so calling twice for one
        // transition draws it twice.
        bpmnPlane.addDiagramElement(createBPMNEdge(edge));
        return edge;
    }

    public TCategory getCategory() {
        // The first call also registers the category as a root element of the definitions. Later
        // calls reuse it without registering it again.
        if (null == category) {
            category = createTCategory();
            tDefinitions.addRootElement(createCategory(category));
        }
        return category;
    }
}
