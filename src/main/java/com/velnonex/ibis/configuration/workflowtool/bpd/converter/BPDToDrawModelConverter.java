package com.velnonex.ibis.configuration.workflowtool.bpd.converter;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.repository.content.views.generationpattern.BPDPatternUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementFactory;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BaseBPDConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.actions.SetSimProbabilityAction;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.PoolOrLaneWorkflowModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Helper class to convert an BPD I_Workflow into a matching DrawModel
 * 
 */
public class BPDToDrawModelConverter extends WorkflowToDrawModelConverter
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(BPDToDrawModelConverter.class);

   /**
    * Diagram types searched for links into the converted workflow. The getter returns this very
    * array, so any caller that writes to it changes later searches.
    */
   protected static final String[] ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS = new String[] {
            "bpd", "processmap" };

   /**
    * True unless a constructor sets otherwise; the pattern constructor always sets false.
    */
   private boolean processLinkChanges = true;

   private boolean isBPDPattern = false;

   /**
    * Used by the static convert methods; link processing follows the two flags given.
    */
   private BPDToDrawModelConverter (I_Workflow workflow, boolean processLinksFromOtherDiagrams,
            Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram,
            boolean processLinkChanges) {
      super(workflow, processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);
      this.processLinkChanges = processLinkChanges;

   }

   /**
    * Pattern conversion reads no other diagrams, gets no list of them and adds no link changes.
    * isBPDPattern makes addConnectionLines fill in default repeat values on sequence flows.
    */
   private BPDToDrawModelConverter (I_Workflow workflow, boolean isBPDPattern) {
      super(workflow, false, null);
      this.processLinkChanges = false;
      this.isBPDPattern = isBPDPattern;
   }

   /**
    * Converts an I_workflow into an BPDDrawModel without processing links from
    * other diagrams or link changes.
    * 
    * @param workflow
    *           the I_Workflow which should be converted
    * @return a BPDDrawModel which matches the given I_Workflow
    */
   public static DrawModel convert (I_Workflow workflow) {
      Tracer.debug("convert(workflow=...)");
      return convert(workflow, false, false);
   }

   /**
    * Converts an I_workflow into an BPDDrawModel. Optionally processes workflow
    * links from other diagrams.
    * 
    * @param workflow
    *           the I_Workflow which should be converted
    * @param processLinksFromOtherDiagrams
    *           indicates whether elements from other diagrams should
    *           also be added, if a directed link from these diagrams to this
    *           diagram exists
    * @param processLinkChanges
    *           indicates whether link change elements should be added
    * @return a BPDDrawModel which matches the given I_Workflow
    */
   public static DrawModel convert (I_Workflow workflow, boolean processLinksFromOtherDiagrams,
            boolean processLinkChanges) {
      Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams="
               + processLinksFromOtherDiagrams + ", processLinkChanges=" + processLinkChanges + ")");

      Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram = null;
      // In server mode the list stays null even when links from other diagrams are requested; the
      // flag is still passed on unchanged.
      if (processLinksFromOtherDiagrams && !IBISConfigurationSuite.ToolsetInServerMode) {
         allOtherDiagramsWithLinksToThisDiagram = BasePanel.getWorkflowPanel()
                  .getServerWorkflowTree()
                  .getAllWorkflows(ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS,
                           workflow.getTag());
      }

      return convert(workflow, processLinksFromOtherDiagrams,
               allOtherDiagramsWithLinksToThisDiagram, processLinkChanges);
   }

   /**
    * Converts an I_workflow into an BPDDrawModel
    * 
    * @param workflow
    *           the I_Workflow which should be converted
    * @param processLinksFromOtherDiagrams
    *           indicates whether elements from other diagrams should
    *           also be added, if a directed link from these diagrams to this
    *           diagram exists
    * @param allOtherDiagramsWithLinksToThisDiagram
    *           all other diagrams which might have links to the passed
    *           workflow, only necessary if processLinksFromOtherDiagrams is
    *           true
    * @param processLinkChanges
    *           indicates whether link change elements should be added
    * @return a BPDDrawModel which matches the given I_Workflow
    */
   public static DrawModel convert (I_Workflow workflow, boolean processLinksFromOtherDiagrams,
            Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram,
            boolean processLinkChanges) {
      Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams="
               + processLinksFromOtherDiagrams + ", allOtherDiagramsWithLinksToThisDiagram=..., processLinkChanges="
               + processLinkChanges + ")");
      BPDToDrawModelConverter converter = new BPDToDrawModelConverter(workflow,
               processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram,
               processLinkChanges);
      return converter.convert();
   }

   /**
    * Converts an I_workflow into an BPDDrawModel
    * 
    * @param bpdDiagram
    *           {@link I_Workflow}
    * @return a {@link DrawModel} representation
    */
   public static DrawModel convertBPDPattern (I_Workflow bpdDiagram) {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("convert(bpdDiagram=" + bpdDiagram + ")");
      }
      // Unlike convert(workflow), this path sets isBPDPattern, which only affects sequence flows.
      BPDToDrawModelConverter converter = new BPDToDrawModelConverter(bpdDiagram, true);
      return converter.convert();
   }

   /**
    * Converts the workflow module of the current BPDToDrawModelConverter to a
    * DrawModel.
    * 
    * @return a DrawModel which reflects the modules of the current
    *         workflow
    */
   public DrawModel convert () {
      Tracer.debug("convert()");
      DrawModel drawModel = new DefaultDrawModel();
      // A null workflow yields an empty model rather than an error.
      if (workflowToConvert != null) {
         // Order matters. Lanes look up their parent pool, and lines their source and target,
         // through getDrawElement, so modules must be cached first. Grouping runs last, when every
         // element exists.
         addDrawElements(workflowToConvert.getModules(), drawModel);
         addPoolLanes(workflowToConvert.getModules(), drawModel);
         addConnectionLines(workflowToConvert.getTransitions(), drawModel);
         if (processLinksFromOtherDiagrams) {
            addLinkInformationsFromOtherDiagrams(drawModel);
         }
         if (processLinkChanges) {
            addLinkChangesElements(drawModel);
         }
         groupDrawElements(workflowToConvert.getModules(), drawModel);
      }
      return drawModel;
   }

   /**
    * Adds all DrawElements, which should be added to the ModelToDiagram
    * 
    * For BPD diagrams images should not be imported as normal element. They are
    * only necessary when links to a process map are found. If such a link is
    * found all links to the corresponding process map diagram will be imported
    * 
    * @param workflowModules
    * 
    * @param drawModel
    */
   private void addDrawElements (Collection<I_WorkflowModule> workflowModules,
            DrawModel drawModel) {
      Tracer.debug("addDrawElements(workflowModules=..., drawModel=...)");
      // A null or empty module list adds nothing, including no process map image.
      if (workflowModules != null && !workflowModules.isEmpty()) {
         // First process all nodes except images
         for (I_WorkflowModule workflowModule : workflowModules) {
            // Images are skipped here; one image element is built below only when process map
            // links exist.
            if (!"Image".equals(workflowModule.getType())) {
               DrawElement drawElement = BPDDrawElementFactory.createDrawElement(workflowModule);
               if (drawElement != null) {
                  addDrawElement(drawModel, workflowModule, drawElement);
               }
            }
         }

         // don't add any process map links to the current diagram, instead add
         // them directly to the process map elements
         Map<String, ArrayList<LinkData>> linkList = new HashMap<String, ArrayList<LinkData>>();
         linkList.putAll(ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),
                  ModuleSelectorFactory.onlyOfType("ProcessMapProcess"),
                  "processmap"));

         // On a duplicate key, the ProcessMapProcessGroup entry from this call replaces the
         // ProcessMapProcess entry added above.
         linkList.putAll(ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),
                  ModuleSelectorFactory.onlyOfType("ProcessMapProcessGroup"),
                  "processmap"));
         // The image element is not passed through addDrawElement, so it is neither cached nor
         // entered in modulesById.
         if (linkList.size() > 0) {
            // create an image draw element which carries the process map links
            DrawElement drawElements = BPDDrawElementFactory.createDrawElement(workflowToConvert
                     .createModule("", "Image"));

            DrawElementValue drawElementValue = new BPDDrawElementValue();

            ProcessMapUtil.addLinkedElements(drawElements, drawModel, drawElementValue);
            // The copy is a Hashtable, which throws on null keys or values, so linkList must not
            // hold any.
            ProcessMapUtil.addElements(drawElements, new Hashtable<>(
                     linkList), "processmap");
         }
      }
   }

   /**
    * Adds a draw element to the draw model
    * 
    * @param drawModel
    * @param workflowModule
    * @param drawElement
    */
   private void addDrawElement (DrawModel drawModel, I_WorkflowModule workflowModule,
            DrawElement drawElement) {
      // Cached before anything else, so lookups made later in the conversion, such as for pool
      // lanes and connection lines, can find this element.
      cacheModules(workflowModule, drawElement);
      setDrawElementData(workflowModule, drawElement);

      BPDDrawElementValue drawElementValue = BPDDrawElementFactory
               .getFilledDrawElementValue(workflowModule);
      drawElement.setDrawElementValue(drawElementValue);
      drawModel.add(drawElement);
      if (drawElement instanceof CollapsibleDrawElement) {
         CollapsibleDrawElement collapsibleDrawElement = (CollapsibleDrawElement) drawElement;
         // The flag is turned into the element's expanded state and then removed, so it is not
         // kept as an ordinary property. The default applies if the value cannot be read as a
         // boolean.
         if (drawElementValue.getProperties().containsProperty(
                  "CollapsibleIsExpanded")) {
            collapsibleDrawElement.setExpanded(drawElementValue.getProperties()
                     .getBooleanPropertyValue(
                              "CollapsibleIsExpanded",
                              collapsibleDrawElement.isDefaultExpanded()));
            drawElementValue.getProperties().removeProperty(
                     "CollapsibleIsExpanded");
         } else if (collapsibleDrawElement.isDefaultExpanded()) {
            collapsibleDrawElement.setExpanded(true);
         }
      }
      // Keyed by the value's id; a later element with the same id replaces the earlier one.
      modulesById.put(drawElementValue.getId(), drawElement);

      // Link, report and label elements are added after their owner, which is already in the
      // model.
      handlePoolLinks(workflowModule, drawModel, drawElement, drawElementValue);
      handleWorkflowLinks(drawModel, drawElement, drawElementValue);
      handleReportLinks(drawModel, drawElement, drawElementValue);
      addElementLabel(drawModel, drawElement, drawElementValue, workflowModule);
   }

   /**
    * Adds all PoolLane objects in the given workflow modules.
    * 
    * Applies some logic to ensure, that all pool lanes referring to their pools
    * are added after their pools are added to the draw model.
    * 
    * @param workflowModules
    *           {@link I_WorkflowModule}s to convert.
    * @param drawModel
    *           to add the pool lanes.
    */
   private void addPoolLanes (Collection<I_WorkflowModule> workflowModules, DrawModel drawModel) {
      Tracer.debug("addPoolLanes(workflowModules=..., drawModel=...)");
      // Lanes whose pool cannot be resolved yet are collected and passed to a recursive call
      // holding only those modules.
      ArrayList<I_WorkflowModule> currentlyUnprocessablePoolLanes = new ArrayList<I_WorkflowModule>();
      if (workflowModules != null && !workflowModules.isEmpty()) {
         // ensures, that processable and unprocessable PoolLanes are distinguished:
         // All processable PoolLanes are PoolLanes with an already existing (processed) Pool
         for (I_WorkflowModule workflowModule : workflowModules) {
            if (workflowModule.isType("PoolLane")) {
               I_WorkflowModule parentWorkflowModule =
                        (I_WorkflowModule) workflowModule.getParent();
               if (parentWorkflowModule == null) {
                  // a lane without parent module can never be processed
                  return;
               }
               DrawElement parentDrawElement = getDrawElement(parentWorkflowModule);
               // The parent is not converted yet, or it cannot hold lanes, so the lane waits for
               // the next pass.
               if (parentDrawElement instanceof PoolableDrawElement) {
                  PoolLane poolLane = new PoolLane(
                           (PoolableDrawElement) parentDrawElement,
                           workflowModule.getStyleSheet());

                  // A lane without a pool is deferred instead of added.
                  if (poolLane.getPool() != null) {
                     cacheModules(workflowModule, poolLane);
                     setDrawElementData(workflowModule, poolLane);

                     BPDDrawElementValue drawElementValue = BPDDrawElementFactory
                              .getFilledDrawElementValue(workflowModule);
                     poolLane.setDrawElementValue(drawElementValue);
                     drawModel.add(poolLane);
                     ((PoolableDrawElement) parentDrawElement).setLane(poolLane);
                     modulesById.put(drawElementValue.getId(), poolLane);
                     handlePoolLinks(workflowModule, drawModel, poolLane, drawElementValue);
                     handleWorkflowLinks(drawModel, poolLane, drawElementValue);
                  } else {
                     currentlyUnprocessablePoolLanes.add(workflowModule);
                  }
               } else {
                  currentlyUnprocessablePoolLanes.add(workflowModule);
               }
            }
         }
         // only retry while the last pass made progress
         if (currentlyUnprocessablePoolLanes.size() > 0
                  && currentlyUnprocessablePoolLanes.size() < workflowModules.size()) {
            // Example: in a pass over 6 modules, 2 lanes are deferred and retried alone. If both
            // fail again, 2 is not below 2 and the recursion stops; those lanes stay out of the
            // model.
            addPoolLanes(currentlyUnprocessablePoolLanes, drawModel);
         }
      }
   }

   /**
    * Handles the pool links for BPD.
    * 
    * @param workflowModule
    * @param drawModel
    * @param drawElement
    * @param drawElementValue
    */
   private static void handlePoolLinks (I_WorkflowModule workflowModule, DrawModel drawModel,
            DrawElement drawElement, BPDDrawElementValue drawElementValue) {
      // Only pool or lane modules carry pool link data. Each one that has it gets one WorkflowLink
      // element attached to its draw element.
      if (workflowModule instanceof PoolOrLaneWorkflowModule) {
         PoolOrLaneWorkflowModule poolOrLaneWorkflowModule = (PoolOrLaneWorkflowModule) workflowModule;
         if (poolOrLaneWorkflowModule.hasPoolLinkData()) {
            LinkData poolLinkData = poolOrLaneWorkflowModule.getPoolLinkData();
            drawElementValue.setPoolLinkData(poolLinkData);
            WorkflowLink workflowLink = new WorkflowLink(drawElement);
            drawModel.add(workflowLink);
         }
      }
   }

   /**
    * Handles workflow links.
    * 
    * @param drawModel
    * @param drawElement
    * @param drawElementValue
    */
   private static void handleWorkflowLinks (DrawModel drawModel, DrawElement drawElement,
            BPDDrawElementValue drawElementValue) {
      // Both conditions are required: an element type that can own workflow links and at least one
      // stored link.
      if (drawElement instanceof WorkflowLinkParentDrawElement
               && drawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()) {
         WorkflowLink workflowLink = new WorkflowLink(drawElement);
         drawModel.add(workflowLink);
      }
   }

   /**
    * handles reports links
    * 
    * @param drawModel
    * @param drawElement
    * @param drawElementValue
    */
   private static void handleReportLinks (DrawModel drawModel, DrawElement drawElement,
            BPDDrawElementValue drawElementValue) {
      // Applies to every element type; any element with linked reports gets one ReportsLink.
      if (drawElementValue.getLinkedReportsContainer().hasLinkedReports()) {
         ReportsLink reportsLink = new ReportsLink(drawElement);
         drawModel.add(reportsLink);
      }
   }

   /**
    * Builds one line for each transition whose two ends are already draw elements. A type other
    * than the four handled below is skipped, and it is neither added nor cached.
    */
   private void addConnectionLines (Collection<I_WorkflowTransition> transitions, DrawModel drawModel) {
      Tracer.debug("addConnectionLines(transitions=..., drawModel=..)");
      if (transitions != null && !transitions.isEmpty()) {
         ArrayList<I_WorkflowTransition> unprocessedConnectionsLines =
                  new ArrayList<I_WorkflowTransition>();
         for (I_WorkflowTransition transition : transitions) {
            I_WorkflowDrawObject sourceWorkflowDrawObject = transition.getSource();
            I_WorkflowDrawObject targetWorkflowDrawObject = transition.getTarget();
            // A transition with a missing source or target object is only logged; it is never
            // retried.
            if (sourceWorkflowDrawObject != null && targetWorkflowDrawObject != null) {
               DrawElement sourceDrawElement = getDrawElement(sourceWorkflowDrawObject);
               DrawElement targetDrawElement = getDrawElement(targetWorkflowDrawObject);
               if (sourceDrawElement != null && targetDrawElement != null) {
                  DrawElementValue drawElementValue = BPDDrawElementFactory
                           .getFilledDrawElementValue(transition);
                  BaseBPDConnectionLine connectionLine = null;
                  if (transition.isType("MessageFlow")) {
                     connectionLine = new MessageFlow(sourceDrawElement, targetDrawElement);
                  } else if (transition.isType("ConversationLink")) {
                     connectionLine = new ConversationLink(sourceDrawElement, targetDrawElement);
                  } else if (transition.isType("Association")) {
                     connectionLine = new Association(sourceDrawElement, targetDrawElement);
                  } else if (transition.isType("SequenceFlow")) {
                     connectionLine = new SequenceFlow(sourceDrawElement, targetDrawElement);
                  }
                  if (connectionLine != null) {
                     connectionLine.setDrawElementValue(drawElementValue);
                     // Junctures and percentages come from the transition's style sheet, so a line
                     // reproduces the stored routing and attachment points.
                     connectionLine.setJunctures(transition.getStyleSheet().getJunctures());
                     if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
                        ((ConnectableWithOtherConnectionLine) connectionLine)
                                 .setPercentOnSourceConnectionLine(transition.getStyleSheet()
                                          .getPercentOnSourceConnectionLine());
                        ((ConnectableWithOtherConnectionLine) connectionLine)
                                 .setPercentOnTargetConnectionLine(transition.getStyleSheet()
                                          .getPercentOnTargetConnectionLine());
                     }
                     // Only in pattern conversion, and only for sequence flows.
                     if (connectionLine instanceof SequenceFlow && isBPDPattern) {
                        // set default repeat value
                        BPDPatternUtil.checkAndSetDefaultRepeat(connectionLine);
                     }
                     drawModel.add(connectionLine);
                     // A label is made when the line has a name, when it is a sequence flow with a
                     // repeat value, or when it carries a simulation probability.
                     boolean existsConnectionLineLabel =
                              drawElementValue.hasName() || isSequenceFlowWithRepeat(connectionLine);
                     boolean existsSimulationProbabilitySetting = SetSimProbabilityAction
                              .existsProbability(drawElementValue);
                     if (existsConnectionLineLabel || existsSimulationProbabilitySetting) {
                        // The label is created after its line is in the model, and it refers to
                        // that line.
                        ConnectionLineLabel connectionLineLabel = new ConnectionLineLabel(
                                 connectionLine, transition.getStyleSheet().getTransitionLabelPos());
                        drawModel.add(connectionLineLabel);
                     }
                     // Caching the line lets later transitions attached to it resolve it as a
                     // source or target.
                     cacheModules(transition, connectionLine);
                  }
               } else {
                  Tracer.debug("addConnectionLines(...) "
                           + "Could not add a connection line, source or target is null! source:"
                           + sourceDrawElement + ", target:" + targetDrawElement);
                  // lines connected to other lines are retried once those lines exist
                  if (sourceWorkflowDrawObject instanceof I_WorkflowTransition
                           || targetWorkflowDrawObject instanceof I_WorkflowTransition) {
                     unprocessedConnectionsLines.add(transition);
                  }
               }
            } else {
               Tracer.debug("addConnectionLines(...) "
                        + "Could not add a connection line, source or target is null! sourceModule:"
                        + sourceWorkflowDrawObject + ", targetModule:"
                        + targetWorkflowDrawObject);
            }
         }
         if (unprocessedConnectionsLines.size() > 0
                  && unprocessedConnectionsLines.size() < transitions.size()) {
            Tracer.debug("Proceeding the unprocessed connection lines ...");
            addConnectionLines(unprocessedConnectionsLines, drawModel);
         }

      }

   }

   /**
    * True only for a SequenceFlow whose data object exists and has a set repeat value; every other
    * line gives false.
    */
   private boolean isSequenceFlowWithRepeat (BaseBPDConnectionLine connectionLine) {
      if (connectionLine instanceof SequenceFlow) {
         BPMNSequenceFlow bpmnSequenceFlow = ((SequenceFlow) connectionLine)
                  .getModuleSpecificDataObject();
         if (bpmnSequenceFlow != null) {
            return StringUtil.isSet(bpmnSequenceFlow.getRepeat());
         }
      }
      return false;
   }

   public static String[] getAllDiagramtypesWithPossibleWorkflowLinks () {
      return ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS;
   }

}
