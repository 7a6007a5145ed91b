/*
 * Converts workflow transitions to and from XPDL flow elements. On import, the three add methods
 * run an XPath query over the XPDL package for flows that leave one module's element. They map
 * both endpoint ids through elementModuleMap and add a typed transition to the workflow. Each new
 * transition's XPDL Id is written back into that shared map, so a later flow can use an earlier
 * imported flow as its endpoint. On export, createAssociations, createMessageFlows and
 * getTransition walk module out-transitions by type, build the matching XPDL elements, and append
 * the source module to the caller's exportedModules list.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class XPDLFlowFactory extends XPDLElementFactory {

  private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLFlowFactory.class);
  /**
   * These constants are also the XPDL element names used in the import query, so they must match
   * the XPDL element names exactly.
   */
  private static final String FLOWTYPE_MESSAGEFLOW = "MessageFlow";
  private static final String FLOWTYPE_SEQUENCEEFLOW = "Transition";
  private static final String FLOWTYPE_ASSOCIATION = "Association";

  private I_Workflow newWorkflow;
  /**
   * Maps a workflow module id to the id of its XPDL element; used to find the flows that start at
   * a module.
   */
  private HashMap<String, String> moduleElementMap;
  /**
   * Maps an XPDL element id to a workflow id; it holds modules supplied by the caller plus every
   * transition imported here.
   */
  private HashMap<String, String> elementModuleMap;

  /**
   * Both maps are kept by reference, so entries added during import are visible to the caller and
   * to later calls on any object sharing them.
   */
  public XPDLFlowFactory(I_Workflow workflow, HashMap<String, String> moduleElementMap,
                         HashMap<String, String> elementModuleMap) {
    this.newWorkflow = workflow;
    this.elementModuleMap = elementModuleMap;
    this.moduleElementMap = moduleElementMap;
  }

  /**
   * constructor
   * @param dto
   */
  public XPDLFlowFactory(com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings dto) {
    super(dto);
  }

  /**
   * Each of the three public add methods traces any exception and returns normally, so a failure
   * partway keeps the transitions already added.
   */
  public void addAssociation(I_WorkflowModule newModule, Element rootPackage) {
    try {
      addTransitionsToModule(FLOWTYPE_ASSOCIATION, newModule, rootPackage);
    } catch(Exception e) {
      Tracer.error("addAssociation()", e);
    }
  }

  public void addMessageFlows(I_WorkflowModule newModule, Element rootPackage) {
    try {
      addTransitionsToModule(FLOWTYPE_MESSAGEFLOW, newModule, rootPackage);
    } catch(Exception e) {
      Tracer.error("addMessageFlows()", e);
    }
  }

  public void addSequenceFlows(I_WorkflowModule newModule, Element rootPackage) {
    try {
      addTransitionsToModule(FLOWTYPE_SEQUENCEEFLOW, newModule, rootPackage);
    } catch(Exception e) {
      Tracer.error("addSequenceFlows()", e);
    }
  }

  private void addTransitionsToModule(String flowType, I_WorkflowModule newModule, Element rootPackage) throws VelnonexException {

    String moduleId = moduleElementMap.get(newModule.getId());

    String query;
    // Sequence flows are XPDL Transition elements keyed by From, while message flows and
    // associations use Source; for example, a module mapped to "12" gives
    // //xpdl:Transition[@From="12"].
    if(flowType.equals(FLOWTYPE_SEQUENCEEFLOW)) {
      query = "//xpdl:" + FLOWTYPE_SEQUENCEEFLOW + "[@From=\"" + moduleId + "\"]";
    } else if(flowType.equals(FLOWTYPE_MESSAGEFLOW)) {
      query = "//xpdl:" + FLOWTYPE_MESSAGEFLOW + "[@Source=\"" + moduleId + "\"]";
    } else {
      query = "//xpdl:" + FLOWTYPE_ASSOCIATION + "[@Source=\"" + moduleId + "\"]";
    }

    // The namespace map passed here binds the xpdl prefix used in the query.
    List<Node> transitionNodes = XPathUtil.evaluateXPathAsNodeList(rootPackage, getNamespaceMap(), query);

    for(Node transitionNode : transitionNodes) {

      // Only element nodes are converted; any other node kind in the result is skipped.
      if(transitionNode instanceof Element) {
        Element wfTransitionElement = (Element) transitionNode;

        // its a transition --> obtain basic information

        String fromId;
        String toId;

        if(flowType.equals(FLOWTYPE_SEQUENCEEFLOW)) {
          fromId = wfTransitionElement.attributeValue("From", "");
          toId = wfTransitionElement.attributeValue("To", "");
        } else {
          fromId = wfTransitionElement.attributeValue("Source", "");
          toId = wfTransitionElement.attributeValue("Target", "");
        }
        // XPDL ids become workflow ids here; an id with no entry in the map becomes null.
        fromId = elementModuleMap.get(fromId);
        toId = elementModuleMap.get(toId);

        // the source or target may also be a transition
        I_WorkflowDrawObject sourceModule = newWorkflow.getModuleById(fromId);
        // The fallback finds a transition whose XPDL Id was recorded by an earlier call, so an
        // association pointing at a flow resolves only if that flow was imported first.
        if(sourceModule == null) {
          sourceModule = newWorkflow.getTransitionById(fromId);
        }

        I_WorkflowDrawObject targetModule = newWorkflow.getModuleById(toId);
        if(targetModule == null) {
          targetModule = newWorkflow.getTransitionById(toId);
        }

        // add one transition
        I_WorkflowTransition transition = newWorkflow.addTransition(null, sourceModule, targetModule);
        // The XPDL Transition element is stored with workflow type "SequenceFlow", which is the
        // value getTransition filters on when exporting.
        if(flowType.equals(FLOWTYPE_SEQUENCEEFLOW)) {
          transition.setType("SequenceFlow"); // Sequence flow     
        } else if(flowType.equals(FLOWTYPE_MESSAGEFLOW)) {
          transition.setType("MessageFlow"); // message flow
        } else {
          transition.setType("Association"); // association
        }

        // Name and Id default to empty when the attribute is absent; the Id entry recorded next is
        // what lets later flows target this transition.
        transition.setName(wfTransitionElement.attributeValue("Name", ""));

        // add mapping from new Id to ID
        elementModuleMap.put(wfTransitionElement.attributeValue("Id", ""), transition.getId());
      }
    }
  }

  /**
   * creates the associations element for the given workflow
   * @param workflow
   * @param exportedModules
   * @return the element
   */
  public Element createAssociations(I_Workflow workflow, List<I_WorkflowModule> exportedModules) {

    // init variables
    Element associations = DocumentHelper.createElement("Associations");

    // Flows are found through each module's out-transitions; exportedModules gets one entry per
    // emitted association, so a module with several appears repeatedly.
    for(I_WorkflowModule module : workflow.getModules()) {
      Collection<I_WorkflowTransition> transitionVector = module.getOutTransitions();
      for(I_WorkflowTransition trans : transitionVector) {
        // The type string must equal the value set during import ("Association").
        if(trans.getType().equals("Association")) {

          // fill the result element
          Element association = associations.addElement("Association");
          // Export writes workflow ids directly as XPDL ids, with no mapping step as on import.
          String from = trans.getSource().getId();
          String to = trans.getTarget().getId();

          // transition description
          association.addAttribute("Name", trans.getName());
          association.addAttribute("Source", from);
          association.addAttribute("Target", to);
          association.addAttribute("Id", trans.getId());

          // Connector graphics are attached only when the conversion settings request them.
          if(getConversionSettings().isNeedConnectorGraphicsInformation()) {
            Element connectorGraphicsInformation = getConnectorGraphicsInformation(trans, workflow);
            association.add(connectorGraphicsInformation);
          }
          // add module to the exported modules list
          exportedModules.add(module);
        }
      }
    }

    return associations;
  }

  /**
   * Same walk as createAssociations, but selects "MessageFlow" transitions and collects them under
   * a MessageFlows element.
   */
  public Element createMessageFlows(I_Workflow workflow, List<I_WorkflowModule> exportedModules) {

    // init variables
    Element flows = DocumentHelper.createElement("MessageFlows");

    for(I_WorkflowModule module : workflow.getModules()) {
      Collection<I_WorkflowTransition> transitionVector = module.getOutTransitions();
      for(I_WorkflowTransition trans : transitionVector) {
        if(trans.getType().equals("MessageFlow")) {

          // fill the result element
          Element flowElement = flows.addElement("MessageFlow");
          String from = trans.getSource().getId();
          String to = trans.getTarget().getId();

          // transition description
          flowElement.addAttribute("Name", trans.getName());
          flowElement.addAttribute("Source", from);
          flowElement.addAttribute("Target", to);
          flowElement.addAttribute("Id", trans.getId());

          if(getConversionSettings().isNeedConnectorGraphicsInformation()) {
            Element connectorGraphicsInformation = getConnectorGraphicsInformation(trans, workflow);
            flowElement.add(connectorGraphicsInformation);
          }
          // add module to the exported modules list
          exportedModules.add(module);
        }
      }
    }

    return flows;
  }

  /**
   * creates the transition elements for the given module
   * @param module
   * @return the transition elements
   */
  public Vector<Element> getTransition(I_WorkflowModule module, I_Workflow workflow, 
                                       List<I_WorkflowModule> exportedModules) {
    // Returns detached Transition elements for the caller to attach; the vector is empty when the
    // module has no outgoing sequence flow.
    Collection<I_WorkflowTransition> transitionVector = module.getOutTransitions();
    Vector<Element> transitionElements = new Vector<Element>();
    for(I_WorkflowTransition trans : transitionVector) {
      if(trans.getType().equals("SequenceFlow")) {
        // fill the result element
        Element transition = DocumentHelper.createElement("Transition");
        String from = trans.getSource().getId();
        String to = trans.getTarget().getId();

        transition.addAttribute("From", from);
        transition.addAttribute("To", to);
        transition.addAttribute("Id", trans.getId());

        // transition description
        transition.addAttribute("Name", trans.getName());
        
        if(getConversionSettings().isNeedConnectorGraphicsInformation()) {
          Element connectorGraphicsInfos = getConnectorGraphicsInformation(trans, workflow);
          transition.add(connectorGraphicsInfos);
        }
        transitionElements.add(transition);
        
        // add module to the exported modules list
        exportedModules.add(module);
      }
    }
    return transitionElements;

  }
}
