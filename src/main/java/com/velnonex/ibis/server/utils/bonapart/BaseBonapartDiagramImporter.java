/*
 * Builds workflows from a Bonapart model, one workflow for each scenario that the subclass
 * returns, and collects them as free workflows in a new workflow collection. For each scenario,
 * importDiagram creates a workflow in the group "BonapartImport" and adds one Label module for
 * each frame node, placed, sized and optionally coloured. It then adds one module for each
 * reference node and records the node's UUID against the module id. Only after all modules exist
 * does it let the subclass create the transitions, using that map. Subclasses supply the
 * scenarios, the reference nodes, module creation and transitions, and warnings go to the shared
 * WizardProtocol.
 */
package com.velnonex.ibis.server.utils.bonapart;

import com.velnonex.ibis.configuration.workflowtool.bpd.layouting.BPDLayouter;
import com.velnonex.ibis.server.utils.bonapart.model.BaseBonapartModelNode;
import com.velnonex.ibis.server.utils.bonapart.model.BaseScenario;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartFrameNode;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartModel;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartRelation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowGroup;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.awt.Color;
import java.util.Hashtable;
import java.util.List;

public abstract class BaseBonapartDiagramImporter
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(BaseBonapartDiagramImporter.class);

   /**
    * Every imported workflow is placed in a group with this name.
    */
   private final String fDefaultWorkflowGroupName =
      "BonapartImport";

   private BonapartModel fModel;
   private WizardProtocol fReport;

   /**
    * Creates a new instance of a diagram importer. 
    * 
    * @param model The Bonapart model containing the diagrams to import.
    * @param report The protocol in which the import results or failures will be reported.
    */
   public BaseBonapartDiagramImporter(BonapartModel model, WizardProtocol report) {
      super();
      
      fModel  = model;
      fReport = report;
   }

   /**
    * @return The BonapartModel from which the diagrams should be imported.
    */
   public BonapartModel getModel() {
      return fModel;
   }

   /**
    * @return The import report protocol.
    */
   public WizardProtocol getReport() {
      return fReport;
   }
   
   /**
    * Method to be used for reporting import warnings and infos.
    * 
    * @param result The result to add to the report.
    */
   public void addToReport(WizardProtocolResult result) {
      getReport().addResult(result);
   }
   
   /**
    * Method to import diagrams from the given BonapartModel.
    * See also: getModel()
    * 
    * @return All imported workflows.
    */
   public I_Workflows importDiagrams() throws VelnonexException {
      I_Workflows workflows = new DefaultWorkflows();
      
      // The scenario list is supplied by the subclass; each scenario becomes exactly one workflow
      // in the result.
      List<? extends BaseScenario> scenarioList = getScenarioList();
      for (BaseScenario scenario : scenarioList) {
         I_Workflow workflow = importDiagram(scenario);
            
         workflows.addFreeWorkflow(workflow);
      }         
   
      return workflows;
   }
   
   /**
    * @return The list of relevant scenarios for this import.
    */
   protected abstract List<? extends BaseScenario> getScenarioList();
   
   /**
    * @param scenario The scenario for which the diagram should be imported.
    * @return The created diagram.
    * @throws VelnonexException
    */
   protected I_Workflow importDiagram(BaseScenario scenario) throws VelnonexException {

      // create workflow
      I_Workflow workflow = createWorkflow(scenario);
      // Frames are added before the reference modules, so their Label modules are created first in
      // the workflow.
      prepareFrames(workflow, scenario.getFrameNodes());
      
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("importDiagram(): create workflow [name: " + scenario.getName() +"]");
      }

      // try to do a auto layout to ensure less overlapping
      boolean doLayout = false;
      
      // import a module for each referenced node
      Hashtable<String, String> moduleMap = new Hashtable<String, String>();
      
      List<? extends BaseBonapartModelNode> referenceNodeList = getReferences(scenario);
      for (BaseBonapartModelNode referenceNode : referenceNodeList) {
         I_WorkflowModule module = importModule(workflow, referenceNode);

         // Hashtable rejects null keys and values, so a node without a UUID, or a module without
         // an id, throws a NullPointerException here.
         moduleMap.put(referenceNode.getUUID(), module.getId());            
      }
      
      // import Connection
      for (BaseBonapartModelNode referenceNode : referenceNodeList) {
         importTransitions(workflow, referenceNode, moduleMap);
      }

      if (doLayout) {
         try {
            // layout
            BPDLayouter layouter = new BPDLayouter();
            layouter.layout(workflow);
         } catch (Exception e) {
            Tracer.warn("importDiagram("+ scenario.getName() +"): failed to layout BPD diagram.", e);
         }
      }
      return workflow;
   }

   protected abstract void importTransitions(I_Workflow workflow, BaseBonapartModelNode referenceNode,
      Hashtable<String, String> moduleMap) throws VelnonexException;

   public abstract I_WorkflowTransition createTransition(I_Workflow workflow, I_WorkflowModule sourceModule,
      I_WorkflowModule targetModule, BonapartRelation relation) throws VelnonexException;
   
   /**
    * Helper for subclasses. Only the case where both modules are null is rejected, so a transition
    * may have just a source module or just a target module.
    */
   protected I_WorkflowTransition createTransition(I_Workflow workflow, I_WorkflowModule sourceModule,
      I_WorkflowModule targetModule) throws VelnonexException {

      if (sourceModule == null && targetModule == null) {
         throw new VelnonexException("Unable to create transition, source and target module are null!");
      }
      
      return workflow.addTransition(null, sourceModule, targetModule);
   }

   public abstract List<? extends BaseBonapartModelNode> getReferences(BaseScenario scenario) throws VelnonexException;

   private I_WorkflowModule importModule(I_Workflow workflow,
      BaseBonapartModelNode modelNode) throws VelnonexException {

      // create module
      I_WorkflowModule module = createModule(workflow, modelNode);
      setModulePosition(module, modelNode);
        
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("importModule(): cache module [id: " + module.getId() +"]");
      }

      // The module id is also written back onto the model node, in addition to the UUID map kept
      // by importDiagram.
      modelNode.setModuleID(module.getId());

      return module;
   }

   public abstract I_WorkflowModule createModule(I_Workflow workflow, BaseBonapartModelNode modelNode)
      throws VelnonexException;

   /**
    * A comment node becomes a "Comment" module; createModule then uses the node's comment text as
    * the module name.
    */
   protected I_WorkflowModule createCommentModule(I_Workflow workflow, BaseBonapartModelNode dataObject) {

      return createModule(workflow, "Comment", dataObject);
   }

   protected I_Workflow createWorkflow(BaseScenario scenario) {
      DefaultWorkflow workflow = new DefaultWorkflow(scenario.getName());
      // The group is created with the new workflow's own type.
      workflow.setGroup(new DefaultWorkflowGroup(fDefaultWorkflowGroupName, workflow.getType()));
      return workflow;
   }

   private void prepareFrames(I_Workflow workflow, List<BonapartFrameNode> frameNodes)
   {
       // A scenario with a null or empty frame list adds no Label modules.
       if(frameNodes == null || frameNodes.isEmpty()){
           return;
       }
       for (BonapartFrameNode frameNode : frameNodes){
           prepareFrame(workflow, frameNode);
       }
   }

   private void prepareFrame(I_Workflow workflow, BonapartFrameNode frameNode) {
       // A frame becomes a Label module created without a model node, so it gets no name or
       // comment, only position, size and colour.
       I_WorkflowModule module = createModule(workflow, "Label");
       setModulePosition(module, frameNode);
       setModuleDimension(module, frameNode);
       setFrameColor(module, frameNode);
   }

   private void setFrameColor(I_WorkflowModule module, BonapartFrameNode frameNode) {
       // With no colour set, the module keeps its default background.
       if(StringUtil.isNotSet(frameNode.getColor())){
           return;
       }

       try{
       // The colour is parsed as a decimal packed RGB integer; for example, "16711680" is
       // 0xFF0000, which gives red. A value that is not a number is logged and reported as a
       // warning, and the import goes on without that colour.
       module.getStyleSheet().setBackgroundColor(new Color(Integer.parseInt(frameNode.getColor())));
       } catch (NumberFormatException e){
           Tracer.warn("setFrameColor()", e);
           getReport().addWarningToReport(
                   new VelnonexException("Error while parse color value ["+frameNode.getColor()+"]", e));
       }
   }

   private void setModuleDimension(I_WorkflowModule module, BaseBonapartModelNode modelNode)
    {
        // The size is taken from the width and height stored in the node's position.
        module.getStyleSheet().getDimension().setSize( modelNode.getPosition().getWidth(), modelNode.getPosition().getHeight());
    }

   private void setModulePosition(I_WorkflowModule module, BaseBonapartModelNode modelNode){
      module.getStyleSheet().getPosition().setLocation(modelNode.getPosition().getX(), modelNode.getPosition().getY());
   }

   protected I_WorkflowModule createModule(I_Workflow workflow, String moduleType) {
      return createModule(workflow, moduleType, null);
   }

   /**
    * Without a model node the module is returned unnamed. A comment node's text becomes the module
    * name; any other node supplies a name and a separate comment.
    */
   protected I_WorkflowModule createModule(I_Workflow workflow, String moduleType, BaseBonapartModelNode modelNode) {

      // create module
      I_WorkflowModule module = workflow.createModule(null, moduleType);

      if (modelNode == null) {
         return module;
      }

      if (modelNode.isComment())
      {
         module.setName(modelNode.getComment());
      }
      else
      {
         module.setName(modelNode.getName());
         module.setComment(modelNode.getComment());
      }

      return module;
   }
}
