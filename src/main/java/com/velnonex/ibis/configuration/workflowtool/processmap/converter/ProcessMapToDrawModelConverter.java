/*
 * Builds a DrawModel from a process-map workflow. The static convert methods create one converter
 * per call, and the instance convert() does the work in a fixed order: module draw elements first,
 * then connection lines, then optional link information from other diagrams, then grouping, and
 * last the StartEvent links hung under an Image-based parent element. The steps share inherited
 * state: the workflow being converted, the flag for processing links, and the modulesById map and
 * cacheModules registry. Connection lines are resolved against elements registered in the earlier
 * steps. Lines whose ends are other transitions can be retried in further passes.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.converter;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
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
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementFactory;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapUtil;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.BaseProcessMapConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapCommentsConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Converts a IBIS process map to a DrawModel.
 * 
 */
public class ProcessMapToDrawModelConverter extends WorkflowToDrawModelConverter {

   private static final IBISTracer Tracer = IBISTracer
         .getTracer(ProcessMapToDrawModelConverter.class);

   /**
    * Diagram types queried for workflows that may link to the converted one; the getter at the end
    * of the class returns this same array.
    */
   private final static String[] ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS = new String[] { "processmap",
         "bpd" };

   /**
    * CTOR - creates a new ProcessMapToDrawModelConverter instance.
    * 
    * @param p_workFlow
    *           the IBIS workflow to convert
    * @param p_processLinksFromOtherDiagrams
    *           true, if linked diagrams should also be processed
    * @param p_allOtherDiagramsWithLinks
    *           all diagrams (with and without links) which reference the specified one
    */
   private ProcessMapToDrawModelConverter(I_Workflow p_workFlow, boolean p_processLinksFromOtherDiagrams,
         Collection<I_Workflow> p_allOtherDiagramsWithLinks) {
      // The base converter keeps the workflow, the link flag and the collection of other diagrams,
      // and the instance convert() reads them later.
      super(p_workFlow, p_processLinksFromOtherDiagrams, p_allOtherDiagramsWithLinks);
   }

   /**
    * Converts a IBIS process map to a DrawModel.
    * 
    * @param p_workFlow
    *           the IBIS workflow to convert
    * @param p_processLinksFromOtherDiagrams
    *           true, if linked diagrams should also be processed
    * @return DrawModel the Model created from the specified IBIS process map
    */
   public static DrawModel convert(I_Workflow p_workFlow, boolean p_processLinksFromOtherDiagrams) {
      Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams=" + p_processLinksFromOtherDiagrams
            + ")");

      // Stays null in server mode, and the null is passed on unchanged to the converter.
      Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram = null;
      // The workflow panel and its server tree are only consulted when the toolset is not running
      // in server mode.
      if (!IBISConfigurationSuite.ToolsetInServerMode) {
         // Collects every workflow of the listed diagram types that is matched by this workflow's
         // tag.
         allOtherDiagramsWithLinksToThisDiagram = BasePanel.getWorkflowPanel().getServerWorkflowTree()
               .getAllWorkflows(ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS, p_workFlow.getTag());
      }
      return convert(p_workFlow, p_processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);
   }

   /**
    * Converts a IBIS process map to a DrawModel.
    * 
    * @param p_workFlow
    *           the IBIS workflow to convert
    * @param p_processLinksFromOtherDiagrams
    *           true, if linked diagrams should also be processed
    * @param p_allOtherDiagramsWithLinks
    *           all diagrams (with and without links) which reference the specified one
    * @return DrawModel the Model created from the specified IBIS process map
    */
   public static DrawModel convert(I_Workflow p_workFlow, boolean p_processLinksFromOtherDiagrams,
         Collection<I_Workflow> p_allOtherDiagramsWithLinks) {
      Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams=" + p_processLinksFromOtherDiagrams
            + ", allOtherDiagramsWithLinksToThisDiagram=...)");

      // A new converter per call keeps the element caches from one conversion out of the next.
      ProcessMapToDrawModelConverter converter = new ProcessMapToDrawModelConverter(p_workFlow,
            p_processLinksFromOtherDiagrams, p_allOtherDiagramsWithLinks);
      return converter.convert();
   }

   /**
    * @return the new Model
    */
   public DrawModel convert() {
      // Always returns a model; when there is no workflow to convert it stays empty.
      DrawModel drawModel = new DefaultDrawModel();

      if (workflowToConvert != null) {
         // step 1: add all elements except the Event Groups
         addGeneralDrawElements(workflowToConvert.getModules(), drawModel);

         // Must come after addGeneralDrawElements, because transition ends are resolved through
         // getDrawElement against the elements registered there.
         addConnectionLines(workflowToConvert.getTransitions(), drawModel);

         // Link information from other diagrams is only added when the caller asked for it; the
         // same flag also gates the WorkflowLink markers in addDrawElement.
         if (processLinksFromOtherDiagrams) {
            addLinkInformationsFromOtherDiagrams(drawModel);
         }

         // Grouping runs only after all elements, lines and links are in the model.
         groupDrawElements(workflowToConvert.getModules(), drawModel);
         
         // now, add the Event Groups
         Map<String, ArrayList<LinkData>> processMapGroupLinks = new HashMap<String, ArrayList<LinkData>>();
         // Gathers links found by ProcessMapUtil in "bpd" diagrams for this workflow's name,
         // restricted to StartEvent modules.
         processMapGroupLinks.putAll(ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),
               ModuleSelectorFactory.onlyOfType("StartEvent"), "bpd"));
         // The parent element and the linked elements are only created when at least one link was
         // found.
         if (processMapGroupLinks.size() > 0) {
            // an "Image" element serves as the parent of the linked elements
            DrawElement drawElements = ProcessMapDrawElementFactory.createDrawElement(workflowToConvert
                  .createModule("", "Image"));
            // The value is empty when passed to addLinkedElements; it is not filled from a module.
            DrawElementValue drawElementValue = new ProcessMapDrawElementValue();
            ProcessMapUtil.addLinkedElements(drawElements, drawModel, drawElementValue);
            // Hashtable does not accept null keys or values, so this copy throws if any link entry
            // has one.
            ProcessMapUtil.addElements(drawElements, new Hashtable<String, ArrayList<LinkData>>(
                  processMapGroupLinks), "bpd");
         } 
      }
      return drawModel;
   }

   /**
    * A null or empty module collection adds nothing.
    */
   private void addGeneralDrawElements(Collection<I_WorkflowModule> p_modulesToAdd, DrawModel p_drawModel) {
      if ((p_modulesToAdd != null) && (!p_modulesToAdd.isEmpty())) {
         for (I_WorkflowModule currentModule : p_modulesToAdd) {
            // Image modules are not shown as draw elements
            if ("Image".equals(currentModule.getType())){
               continue;
            }
            // The factory result may be null; addDrawElement then skips the module entirely.
            DrawElement drawElement = ProcessMapDrawElementFactory.createDrawElement(currentModule);
            addDrawElement(currentModule, p_drawModel, drawElement);
         }
      }
   }

   private void addDrawElement(I_WorkflowModule p_module, DrawModel p_drawModel,
         DrawElement p_drawElement) {
      if (p_drawElement != null) {
         // The module and its element are cached before anything else is set on the element.
         cacheModules(p_module, p_drawElement);

         setDrawElementData(p_module, p_drawElement);
         ProcessMapDrawElementValue drawElementValue = ProcessMapDrawElementFactory
               .getFilledDrawElementValue(p_module);
         p_drawElement.setDrawElementValue(drawElementValue);
         p_drawModel.add(p_drawElement);
         // to find the drawelement of connection lines
         modulesById.put(drawElementValue.getId(), p_drawElement);

         // The element label is added right after the element itself.
         addElementLabel(p_drawModel, p_drawElement, drawElementValue, p_module);

         // A WorkflowLink marker is only added when links are processed, the element can parent
         // links, and its value actually holds workflow links.
         if ((processLinksFromOtherDiagrams) && (p_drawElement instanceof WorkflowLinkParentDrawElement)
               && (drawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks())) {
            WorkflowLink link = new WorkflowLink(p_drawElement);
            p_drawModel.add(link);
         }
      }
   }

   /**
    * Each transition's source and target are resolved to draw elements. Transitions with a
    * transition as an end may fail on the first pass and are collected for another pass.
    */
   private void addConnectionLines(Collection<I_WorkflowTransition> p_transitions, DrawModel p_drawModel) {
      if ((p_transitions != null) && (!p_transitions.isEmpty())) {
         ArrayList<I_WorkflowTransition> unprocessedConnectionsLines = new ArrayList<I_WorkflowTransition>();

         for (I_WorkflowTransition currentTransition : p_transitions) {
            I_WorkflowDrawObject sourceWorkflowDrawObject = currentTransition.getSource();
            I_WorkflowDrawObject targetWorkflowDrawObject = currentTransition.getTarget();

            if ((sourceWorkflowDrawObject != null) && (targetWorkflowDrawObject != null)) {
               DrawElement sourceDrawElement = getDrawElement(sourceWorkflowDrawObject);
               DrawElement targetDrawElement = getDrawElement(targetWorkflowDrawObject);

               if ((sourceDrawElement != null) && (targetDrawElement != null)) {
                  DrawElementValue drawElementValue = ProcessMapDrawElementFactory
                        .getFilledDrawElementValue(currentTransition);

                  BaseProcessMapConnectionLine connectionLine = null;

                  // A transition without a "Type" property is treated as Standard.
                  String typeFromElementValue = drawElementValue.getProperties().getStringPropertyValue(
                        "Type", ProcessMapConnectionLineType.Standard.getModelValue());
                  // Enum valueOf throws IllegalArgumentException when the string matches no
                  // constant name.
                  ProcessMapConnectionLineType connectionLineType = ProcessMapConnectionLineType
                        .valueOf(typeFromElementValue);

                  // Comments lines get their own shape; every other type shares
                  // ProcessMapConnectionLine with the type passed in.
                  if (connectionLineType == ProcessMapConnectionLineType.Comments) {
                     connectionLine = new ProcessMapCommentsConnectionLine(sourceDrawElement,
                           targetDrawElement);
                  } else {
                     connectionLine = new ProcessMapConnectionLine(connectionLineType, sourceDrawElement,
                           targetDrawElement);
                  }
                  if (connectionLine != null) {
                     connectionLine.setDrawElementValue(drawElementValue);

                     // Bend points come from the transition's style sheet.
                     connectionLine.setJunctures(currentTransition.getStyleSheet().getJunctures());
                     
                     // For lines that can attach to other lines, the percentages place each end
                     // along the source or target line.
                     if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
                        ConnectableWithOtherConnectionLine connectableWithOtherConnectionLine = (ConnectableWithOtherConnectionLine)connectionLine;
                        connectableWithOtherConnectionLine.setPercentOnSourceConnectionLine(currentTransition.getStyleSheet().getPercentOnSourceConnectionLine());
                        connectableWithOtherConnectionLine.setPercentOnTargetConnectionLine(currentTransition.getStyleSheet().getPercentOnTargetConnectionLine());
                     }
                     p_drawModel.add(connectionLine);
                     // A label is only added for transitions whose value has a name, positioned by
                     // the style sheet.
                     if (drawElementValue.hasName()) {
                        ConnectionLineLabel connectionLineLabel = new ConnectionLineLabel(connectionLine,
                              currentTransition.getStyleSheet().getTransitionLabelPos());
                        p_drawModel.add(connectionLineLabel);
                     }
                     // Registers the line for its transition, so the retry pass below can find
                     // lines added in this pass as ends of other transitions.
                     cacheModules(currentTransition, connectionLine);
                  }
               } else {
                  Tracer
                        .error("addConnectionLines(...) Could not add a connection line, source or target is null! source:"
                              + sourceDrawElement + ", target:" + targetDrawElement);
                  // Only transitions with a transition as an end are retried; unresolved module
                  // ends are logged and dropped.
                  if ((sourceWorkflowDrawObject instanceof I_WorkflowTransition)
                        || (targetWorkflowDrawObject instanceof I_WorkflowTransition)) {
                     // if the source or target is a connection corner “x” and a drawElement is null it might
                     // only be a not yet drawn connection. That should be done after all other connection
                     // lines have been drawn.
                     unprocessedConnectionsLines.add(currentTransition);
                  }
               }
            } else {
               // A transition missing its source or target object is logged and never retried.
               Tracer
                     .error("addConnectionLines(...) Could not add a connection line, source or target is null! sourceModule:"
                           + sourceWorkflowDrawObject + ", targetModule:" + targetWorkflowDrawObject);
            }
         }
         // Recursion needs progress: with 5 transitions and 2 deferred, it retries those 2; if
         // both defer again, 2 < 2 is false, so it stops and they are dropped, which rules out
         // endless recursion.
         if (!unprocessedConnectionsLines.isEmpty()
               && (unprocessedConnectionsLines.size() < p_transitions.size())) {
            Tracer.debug("Proceeding the unprocessed connection lines ...");
            addConnectionLines(unprocessedConnectionsLines, p_drawModel);
         }
      }
   }

   /**
    * Returns the same diagram type array used for the workflow query in convert.
    */
   public static String[] getAllDiagramtypesWithPossibleWorkflowLinks() {
      return ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS;
   }
}
