/*
 * Turns an organigram-style workflow into a drawable model. Each module except images becomes a
 * draw element with its value and label, and each transition whose two ends resolve becomes a
 * connection line, with a label when it is named. When links from other diagrams are requested,
 * pool links and workflow link shapes are attached as each element is made, and inherited link
 * processing runs after the lines. Links that other process maps, system diagrams and organigrams
 * hold to this workflow are merged into tables and, if any exist, hung on one extra image element.
 * All steps share the inherited workflowToConvert, processLinksFromOtherDiagrams and modulesById
 * state.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.converter;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class OrganigramToDrawModelConverter extends WorkflowToDrawModelConverter {

  private static final IBISTracer Tracer = IBISTracer
      .getTracer(OrganigramToDrawModelConverter.class);

  /**
   * Diagram types that the one-argument convert searches for workflows that may link to the one
   * being converted.
   */
  public static final String ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS[] = { "organigram",
                                                                                 "systemdiagram",
                                                                                 "processmap"};

  /**
   * Private, so instances come only from the static convert methods, which build a converter and
   * convert once.
   */
  private OrganigramToDrawModelConverter(I_Workflow workflow,
      boolean processLinksFromOtherDiagrams,
      Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram) {
    super(workflow, processLinksFromOtherDiagrams,
        allOtherDiagramsWithLinksToThisDiagram);

  }

  /**
   * Outside server mode, it gathers workflows of the listed types from the server workflow tree,
   * filtered by this workflow's tag. In server mode the collection stays null and is passed on as
   * null. Outside server mode the workflow must not be null, because getTag is called on it before
   * the converter sees it.
   */
  public static DrawModel convert(I_Workflow workflow,
      boolean processLinksFromOtherDiagrams) {
    Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams="
        + processLinksFromOtherDiagrams + ")");
    Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram = null;
    if (!IBISConfigurationSuite.ToolsetInServerMode) {
      allOtherDiagramsWithLinksToThisDiagram = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS, workflow.getTag());
    }
    return convert(workflow, processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);
  }

  /**
   * Entry point for callers that already hold the other diagrams. It builds a converter for these
   * arguments and returns its result.
   */
  public static DrawModel convert(I_Workflow workflow,
                                  boolean processLinksFromOtherDiagrams,
                                  Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram) {
    Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams="
        + processLinksFromOtherDiagrams
        + ", allOtherDiagramsWithLinksToThisDiagram=...)");
    OrganigramToDrawModelConverter converter = new OrganigramToDrawModelConverter(
        workflow, processLinksFromOtherDiagrams,
        allOtherDiagramsWithLinksToThisDiagram);
    return converter.convert();
  }

  /**
   * With no workflow it returns an empty DefaultDrawModel. Otherwise the order is elements,
   * connection lines, links from other diagrams, then grouping, so each step finds the earlier
   * steps' elements in the model.
   */
  public DrawModel convert() {
    DrawModel drawModel = new DefaultDrawModel();
    if (workflowToConvert != null) {
      // Pool links are looked up once, by workflow name and tag, and shared by every element in
      // addDrawElements.
      Hashtable<String, ArrayList<LinkData>> poolLinks = BPDUtil.getPoolLinks(workflowToConvert.getName(), workflowToConvert.getTag());

      addDrawElements(workflowToConvert.getModules(), drawModel, poolLinks);
      addConnectionLines(workflowToConvert.getTransitions(),
          drawModel);

      if (processLinksFromOtherDiagrams) {
        addLinkInformationsFromOtherDiagrams(drawModel);

      }
      // Grouping runs last, once all elements, lines and link shapes are in the model.
      groupDrawElements(workflowToConvert.getModules(), drawModel);
    }
    return drawModel;
  }

  private void addDrawElements(Collection<I_WorkflowModule> modules,
      DrawModel drawModel, Hashtable<String, ArrayList<LinkData>> poolLinks) {
    if ((modules != null) && (!modules.isEmpty())) {
      for (I_WorkflowModule module : modules) {
        // Image modules are skipped here. The only image element is the synthetic one built from
        // cross-diagram links below.
        if ("Image".equals(module.getType())) {
          continue;
        }
        DrawElement drawElement = OrganigramElementFactory.createDrawElement(module);
        // The factory may return null for a module it cannot draw. Such a module gets no element,
        // label or map entry.
        if (drawElement != null) {
          // The module is registered with its element before any lines are built, which are added
          // only after this loop.
          cacheModules(module, drawElement);

          setDrawElementData(module, drawElement);

          OrganigramDrawElementValue drawElementValue = OrganigramElementFactory
              .getFilledDrawElementValue(module);
          drawElement.setDrawElementValue(drawElementValue);
          drawModel.add(drawElement);
          // The element is indexed by its value's id, not by the module object.
          modulesById.put(drawElementValue.getId(), drawElement);

          if (processLinksFromOtherDiagrams) {
            BPDUtil.processPoolLink(poolLinks, drawElement, drawModel);
            // A WorkflowLink shape is added only when links from other diagrams are processed, the
            // element can parent links, and its value holds at least one link.
            if ((drawElement instanceof WorkflowLinkParentDrawElement)
                    && (drawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks())) {
              WorkflowLink workflowLink = new WorkflowLink(drawElement);
              drawModel.add(workflowLink);
            }
          }

          // Each created element gets a label call, whether or not links were processed.
          addElementLabel(drawModel, drawElement, drawElementValue, module);
        }
      }

      // System Diagrams

      Hashtable<String, ArrayList<LinkData>> processMapLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("ProcessMapProcessUser"),"processmap");
      // Link tables are fetched by workflow name, one per module type. The system diagram tables
      // are then merged into the sdCommunicationCloud table.
      Hashtable<String, ArrayList<LinkData>> sdPartnerMapLinksMapLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("sdPartner"), "systemdiagram");
      Hashtable<String, ArrayList<LinkData>> sdVelnonexISMapLinksMapLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("sdVelnonexIS"), "systemdiagram");
      Hashtable<String, ArrayList<LinkData>> sdEXTMapLinksMapLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("sdExtSystem"), "systemdiagram");
      Hashtable<String, ArrayList<LinkData>> sdUserLinksMapLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("sdUserTask"), "systemdiagram");
      Hashtable<String, ArrayList<LinkData>> sdCloudMapLinksMapLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("sdCommunicationCloud"), "systemdiagram");
      Hashtable<String, ArrayList<LinkData>> sdRCMapLinksMapLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("sdVelnonexRC"), "systemdiagram");
      // Later putAll calls overwrite earlier entries with the same key. For example, a key in both
      // the sdExtSystem and sdUserTask tables ends up holding the sdUserTask list.
      sdCloudMapLinksMapLinks.putAll(sdEXTMapLinksMapLinks);
      sdCloudMapLinksMapLinks.putAll(sdVelnonexISMapLinksMapLinks);
      sdCloudMapLinksMapLinks.putAll(sdPartnerMapLinksMapLinks);
      sdCloudMapLinksMapLinks.putAll(sdRCMapLinksMapLinks);
      sdCloudMapLinksMapLinks.putAll(sdUserLinksMapLinks);

       // Organisation Diagrams

       Hashtable<String, ArrayList<LinkData>> orgRoleLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("orgRole"),"organigram");
       Hashtable<String, ArrayList<LinkData>> orgUnitLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("orgUnit"),"organigram");
       Hashtable<String, ArrayList<LinkData>> orgPersonLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("orgPerson"),"organigram");
       Hashtable<String, ArrayList<LinkData>> orgChiefRoleLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("orgChiefRole"),"organigram");
       Hashtable<String, ArrayList<LinkData>> orgSubRoleLinks = ProcessMapUtil.getProcessMapLinks(workflowToConvert.getName(),ModuleSelectorFactory.onlyOfType("orgSubstitutePerson"),"organigram");
       // The organigram tables are merged into the orgRole table the same way. For a key that
       // clashes, the orgUnit list, merged last, wins.
       orgRoleLinks.putAll(orgChiefRoleLinks);
       orgRoleLinks.putAll(orgPersonLinks);
       orgRoleLinks.putAll(orgSubRoleLinks);
       orgRoleLinks.putAll(orgUnitLinks);

      sdPartnerMapLinksMapLinks.putAll(sdVelnonexISMapLinksMapLinks);
      sdPartnerMapLinksMapLinks.putAll(sdEXTMapLinksMapLinks);
      sdPartnerMapLinksMapLinks.putAll(sdUserLinksMapLinks);
      sdPartnerMapLinksMapLinks.putAll(sdCloudMapLinksMapLinks);
      sdPartnerMapLinksMapLinks.putAll(sdCloudMapLinksMapLinks);
      sdPartnerMapLinksMapLinks.putAll(sdRCMapLinksMapLinks);

      // The image element is built only if at least one of the three merged tables has an entry.
      // The sdPartner entries are already in the cloud table, so they count through it.
      if (processMapLinks.size() > 0 || sdCloudMapLinksMapLinks.size() > 0 || orgRoleLinks.size() > 0) {
        DrawElement drawElements = null;
        // A module with an empty name and type Image is made from the workflow and passed through
        // the same factory as the other modules.
        drawElements = OrganigramElementFactory.createDrawElement(workflowToConvert.createModule("", "Image"));
        DrawElementValue drawElementValue = new OrganigramDrawElementValue();
        // The image is first added to the model with a fresh, empty value. Then each merged table
        // is attached with the diagram type it came from.
        ProcessMapUtil.addLinkedElements(drawElements, drawModel, drawElementValue);
        ProcessMapUtil.addElements(drawElements, processMapLinks, "processmap");
        ProcessMapUtil.addElements(drawElements, sdCloudMapLinksMapLinks, "systemdiagram");
        ProcessMapUtil.addElements(drawElements, orgRoleLinks, "organigram");

      }
    }
  }

  /**
   * Builds one OrgConnectionLine per transition whose source and target both resolve to draw
   * elements.
   */
  private void addConnectionLines(
      Collection<I_WorkflowTransition> transitions, DrawModel drawModel) {
    if ((transitions != null) && (!transitions.isEmpty())) {
      for (I_WorkflowTransition transition : transitions) {
        I_WorkflowDrawObject sourceModule = transition.getSource();
        I_WorkflowDrawObject targetModule = transition.getTarget();
        // Checks happen at two levels: first the transition's endpoints, then the draw elements
        // found for them. Either failure is logged as an error, and only that transition is
        // skipped.
        if ((sourceModule != null) && (targetModule != null)) {
          DrawElement source = getDrawElement(sourceModule);
          DrawElement target = getDrawElement(targetModule);
          if ((source != null) && (target != null)) {
            DrawElementValue drawElementValue = OrganigramElementFactory
                .getFilledDrawElementValue(transition);
            OrgConnectionLine connectionLine = new OrgConnectionLine(source, target);
            // Bend points come from the transition's style sheet, so the line keeps its saved
            // route.
            connectionLine.setJunctures(transition.getStyleSheet().getJunctures());
            connectionLine.setDrawElementValue(drawElementValue);
            drawModel.add(connectionLine);

            // A label is added only for a named transition, placed where the style sheet's
            // transition label position says.
            if (drawElementValue.hasName()) {
              ConnectionLineLabel connectionLineLabel = new ConnectionLineLabel(
                  connectionLine, transition.getStyleSheet()
                      .getTransitionLabelPos());
              drawModel.add(connectionLineLabel);

            }

          } else {
            Tracer
                .error("addConnectionLines(...) Could not add a connection line, source or target is null! source:"
                    + source + ", target:" + target);
          }

        } else {
          Tracer
              .error("addConnectionLines(...) Could not add a connection line, source or target is null! sourceModule:"
                  + sourceModule + ", targetModule:" + targetModule);
        }
      }
    }
  }
}
