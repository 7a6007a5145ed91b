/*
 * Builds a fixed two-level tree of diagram object kinds under a "root" node, with one branch per
 * diagram type for the property allocation view. buildTree first clears the shared node cache in
 * DiagramObjectTreeNodeFactory and then runs six add methods. Each add method fetches a parent
 * node from the factory, attaches it to the root and then appends its child object kinds. Because
 * every node comes from the factory cache, each name maps to one node object per build, so a later
 * lookup by that name reaches the node placed in this tree. The order of the add calls fixes the
 * order of the top-level branches.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.utils.IBISTracer;

public class AllocationTreeModel extends AbstractBaseTreeModel<DiagramObjectTreeNode>{

  /**
   * Only used to trace buildTree calls when debug logging is enabled.
   */
  private final IBISTracer logger = IBISTracer.getTracer(AllocationTreeModel.class);

  public AllocationTreeModel() {
    // The root node is created directly rather than through the factory, so the factory cache
    // never holds it and clearing the cache in buildTree leaves the root object in place.
    super(new DiagramObjectTreeNode("root"), true);
  }

  /**
   * Builds the allocation tree.
   */
  public void buildTree(){
    if(logger.isDebugEnabled()){
      logger.debug("buildTree");
    }
    //the tree is rebuilt with new node objects, so clear the cached old ones
    DiagramObjectTreeNodeFactory.clear();

    // The top-level branch order is process map, business process diagram, resource diagram,
    // organigram, system diagram, technical workflow. To reorder the branches, reorder these
    // calls; the order in which the private methods are declared has no effect.
    addProcessMap();
    addBusinessProcessDiagram();
    addResourceDiagram();
    addOrganigram();
    addSystemDiagram();
    addTechnicalWorkflow();
  }

  /**
   * Each add method follows the same pattern: get the parent node by name, append it to the root
   * first, then append its children. getInstance returns null for any name not listed in
   * MetadataManagerHelper.getDiagramObjectNames(), and what happens to such a null node is left to
   * appendNode in the base model.
   */
  private void addTechnicalWorkflow() {
    DiagramObjectTreeNode technical = DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramTechnical");
    appendNode(getRootNode(), technical);

    appendNode(technical, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramTechnicalModule"));
    appendNode(technical, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramTechnicalLabel"));
    appendNode(technical, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramTechnicalComment"));
  }

  /**
   * The system diagram branch has ten child kinds, ending with the label and comment entries that
   * most branches also carry.
   */
  private void addSystemDiagram() {
    DiagramObjectTreeNode system = DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystem");
    appendNode(getRootNode(), system);

    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemPartner"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemVelnonexIS"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemVelnonexRC"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemExtSystem"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemUserTask"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemCommunicationCloud"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemFirewall"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemRepositoryImage"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemLabel"));
    appendNode(system, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramSystemComment"));
  }

  /**
   * Built first by buildTree, so the process map is the first branch under the root; it has nine
   * child kinds.
   */
  private void addProcessMap() {
    DiagramObjectTreeNode processmap = DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMap");
    appendNode(getRootNode(), processmap);

    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapProcess"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapProcessGroup"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapRoundRectangle"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapArrowDown"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapArrowUp"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapProcessUser"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapRepositoryImage"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapLabel"));
    appendNode(processmap, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationProcessMapComment"));
  }

  /**
   * The organigram branch has eight child kinds, including separate "Pro" variants of role and
   * person.
   */
  private void addOrganigram() {
    DiagramObjectTreeNode organigram = DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigram");
    appendNode(getRootNode(), organigram);

    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramUnit"));
    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramRole"));
    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramRolePro"));
    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramPerson"));
    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramPersonPro"));
    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramRepositoryImage"));
    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramLabel"));
    appendNode(organigram, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationOrganigramComment"));
  }

  /**
   * The largest branch, with 23 child kinds. The last two names, "BPD_Group" and
   * "BPD_TextAnnotation", follow a different naming pattern from the rest. They must still match
   * an entry in the diagram object names exactly, or the factory returns null for them.
   */
  private void addBusinessProcessDiagram() {
    DiagramObjectTreeNode bpd = DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPD");
    appendNode(getRootNode(), bpd);

    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDStartEvent"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDIntermediateEvent"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDStopEvent"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDGateway"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDCallActivity"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDTask"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDSubProcess"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDPool"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDPoolLane"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDDataObject"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDDataStore"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDDataInput"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDDataOutput"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDMessage"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDCommunication"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDSubConversation")); 
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDCallConversation"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDChoreographyTask"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDChoreographySubProcess"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDCallChoreographyActivity"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationDiagramBPDRepositoryImage"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("BPD_Group"));
    appendNode(bpd, DiagramObjectTreeNodeFactory.getInstance("BPD_TextAnnotation"));

  }

  /**
   * The resource diagram branch has four child kinds.
   */
  private void addResourceDiagram() {
    DiagramObjectTreeNode resource = DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationResourceDiagram");
    appendNode(getRootNode(), resource);

    appendNode(resource, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationResourceDiagramClass"));
    appendNode(resource, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationResourceDiagramRepositoryImage"));
    appendNode(resource, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationResourceDiagramLabel"));
    appendNode(resource, DiagramObjectTreeNodeFactory.getInstance("PropertyAllocationResourceDiagramComment"));
  }

  @Override
  protected Class<DiagramObjectTreeNode> getNodeClass() {
    // Supplies the node type as a runtime Class object, which the generic type parameter cannot
    // provide on its own because of erasure.
    return DiagramObjectTreeNode.class;
  }
}
