/*
 * Builds the right-click menus and double-click behaviour for elements on a business process
 * diagram view. handlePopupTrigger checks the clicked element's runtime type, lets one of the
 * add*Popup helpers fill a fresh ISPopupMenu, and then shows it at the mouse event.
 * handleDoubleClick uses a similar dispatch but runs an action directly: for workflow, report and
 * resource links it does so when exactly one target exists and opens a menu when there are
 * several. Link targets are read from the draw element value of the link shape's parent (or of the
 * resource link itself), and a held Ctrl key picks EditAnotherWorkflowAction over
 * ShowAnotherWorkflowAction. Link-change entries download two versions of a workflow through
 * ServerWorkflows so that the menu can offer a graphical comparison.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesViewAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ReportShowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.configuration.workflowtool.bpd.LinkedReportsContainer;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.BPDBpmRuleViewAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.BPDShowBpmRuleInRepositoryAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ToggleSubProcessStateAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.WatchTestModeActivateAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.WatchTestModeDeactivateAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BpmRuleIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcessStateChild;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.GraphicalDiagramsCompareAction;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.actions.ShowLinkChangeInformationsAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.StepThroughDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;

/**
 * Context-menu tool for BPDView surfaces; both overridden hooks receive the surface and the
 * element under the mouse, which is null when empty canvas was hit.
 */
public class BPDContextMenuViewTool
    extends AbstractContextMenuTool
{

  /**
   * Type checks run top to bottom and the first match wins, so reordering them changes which menu
   * an element of a subclass type gets. The menu is shown even when no branch added an entry.
   */
  @Override
  protected void handlePopupTrigger(MouseEvent event,
                                    DrawSurface drawSurface,
                                    DrawElement drawElement)
  {
    // Other surface types get no menu at all, and the BPDView cast below depends on this check.
    if (!(drawSurface instanceof BPDView))
      {
        return;
      }
    BPDView bpdView = (BPDView) drawSurface;
    ISPopupMenu thePopup = new ISPopupMenu();
    if (drawElement instanceof ConnectionLine)
      {
        addConnectionLinePopup(thePopup, bpdView, (ConnectionLine) drawElement);
      }
    else if (drawElement instanceof ConnectionLineLabel)
      {
        // A connection's label opens the same properties entry as the connection it belongs to.
        addConnectionLinePopup(thePopup, bpdView, ((ConnectionLineLabel) drawElement).getParent());
      }
    else if (drawElement instanceof ElementLabel)
      {
        addElementLabelPopup(thePopup, bpdView, (ElementLabel) drawElement);
      }
    else if (drawElement instanceof WorkflowLink)
      {
        addWorkflowLinksPopup(thePopup, event, bpdView, (WorkflowLink) drawElement);
      }
    else if (drawElement instanceof ResourceLink)
      {
        addResourceLinkPopup(thePopup, event, bpdView, (ResourceLink) drawElement);
      }
    else if (drawElement instanceof LinkChangesElement)
      {
        addLinkChangesElementMenu(thePopup, bpdView, (LinkChangesElement) drawElement);
      }
    else if (drawElement instanceof ReportsLink)
      {
        addReportsLinkPopup(thePopup, (ReportsLink) drawElement);
      }
    else if (drawElement instanceof BpmRuleIndicator)
      {
        // Both rule actions are given the indicator's parent element, not the indicator shape
        // itself.
        thePopup.addActionMenuItem(new BPDBpmRuleViewAction(bpdView, ((BpmRuleIndicator) drawElement).getParent()));
        thePopup.addActionMenuItem(new BPDShowBpmRuleInRepositoryAction
                                   (bpdView, ((BpmRuleIndicator) drawElement).getParent()));
      }
    else if (drawElement == null || drawElement instanceof PoolLane)
      {
        // A null element means empty canvas; pool lanes share the free-space menu but also get a
        // properties entry for the lane.
        addFreeSpacePopup(thePopup, bpdView, drawElement);
      }
    else if (! (drawElement instanceof SubProcessStateChild || drawElement instanceof StepThroughDrawElement))
      {
        addModulePopup(thePopup, bpdView, drawElement);
      }
    // Runs for every branch, including the ones that added nothing, so an empty popup can appear.
    thePopup.show(event);
  }


  /**
   * Fills the menu for empty canvas (drawElement null) or a pool lane (non-null), optionally
   * followed by the watch test-mode toggle.
   */
  private static void addFreeSpacePopup(ISPopupMenu thePopup,
                                        BPDView drawSurface,
                                        DrawElement drawElement)
  {
    SelectionModel selectionModel = drawSurface.getSelectionModel();
    if (drawElement != null)
      {
        JMenuItem viewModuleMenuItem = thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction
                                                                  (drawSurface, drawElement));
        // With several elements selected, the properties entry stays visible but disabled, because
        // it is built for the clicked lane only.
        if (selectionModel.size() > 1)
          {
            viewModuleMenuItem.setEnabled(false);
          }
        thePopup.addSeparator();
      }
    // The watch toggle appears only on the head version or the active tag workflow, and only when
    // linked technical workflows exist. Exactly one of activate or deactivate is added, depending
    // on the current watch mode.
    if (drawSurface.isWorkflowHeadVersion() || drawSurface.isActiveTagWorkflow())
      {
        if (drawSurface.existLinkedTechnicalWorkflows())
          {
            thePopup.addSeparator();
            if (drawSurface.isWatchModeActive())
              {
                thePopup.addActionMenuItem(new WatchTestModeDeactivateAction(drawSurface));
              }
            else
              {
                thePopup.addActionMenuItem(new WatchTestModeActivateAction(drawSurface));
              }
          }
      }
  }


  /**
   * Used both for connection lines and, through getParent, for their labels; the parameter type is
   * ConnectionDrawElement so that both paths fit.
   */
  private static void addConnectionLinePopup(ISPopupMenu thePopup,
                                             BPDView drawSurface,
                                             ConnectionDrawElement connectionLine)
  {
    thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface,
                                                                     connectionLine));
  }


  /**
   * Adds one ReportShowAction per linked report id, in container index order. It adds nothing when
   * the parent has no value or no linked reports. The parent must be non-null and carry a
   * BPDDrawElementValue, or the cast fails.
   */
  private static void addReportsLinkPopup(ISPopupMenu thePopup,
                                          ReportsLink reportsLink)
  {
    DrawElement reportsLinkParent = reportsLink.getParent();
    BPDDrawElementValue reportsLinkParentDrawElementValue = (BPDDrawElementValue) reportsLinkParent.getDrawElementValue();
    if (reportsLinkParentDrawElementValue != null)
      {
        LinkedReportsContainer linkedReportsContainer = reportsLinkParentDrawElementValue.getLinkedReportsContainer();
        if (linkedReportsContainer.hasLinkedReports())
          {
            for (int i = 0; i < linkedReportsContainer.getCount(); i++)
              {
                String reportId = linkedReportsContainer.getReportId(i);
                thePopup.addActionMenuItem(new ReportShowAction(reportId));
              }
          }
      }
  }


  /**
   * Collects up to three groups of targets from the parent's value, in a fixed order: configured
   * workflow links (DOWN), the single pool link (DOWN), then the entries of the link data
   * container (UP). The Ctrl state is read from the event that opened the menu, so edit versus
   * show is fixed when the menu is built, not when an item is clicked.
   */
  private static void addWorkflowLinksPopup(ISPopupMenu thePopup,
                                            MouseEvent e,
                                            BPDView drawSurface,
                                            WorkflowLink workflowLink)
  {
    DrawElement workflowLinkParent = workflowLink.getParent();
    BPDDrawElementValue workflowLinkParentDrawElementValue = (BPDDrawElementValue) workflowLinkParent.getDrawElementValue();
    if (workflowLinkParentDrawElementValue != null)
      {
        // Read once and passed to every navigation action built here.
        String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
        if (workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks())
          {
            for(WorkflowLinkData linkData : workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator())
              {
                if (e.isControlDown())
                  {
                    thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
                  }
                else
                  {
                    thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
                  }
              }
          }
        if (workflowLinkParentDrawElementValue.existsPoolLinkData())
          {
            LinkData poolLinkData = workflowLinkParentDrawElementValue.getPoolLinkData();
            if (e.isControlDown())
              {
                thePopup.addActionMenuItem(new EditAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
              }
            else
              {
                thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
              }
          }
        if (workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas())
          {
            for(LinkData linkData : workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas())
              {
                if (e.isControlDown())
                  {
                    thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
                  }
                else
                  {
                    thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
                  }
              }
          }
      }
  }


  /**
   * Each link-change property is read as a MapProperty with the keys DiagramUID, DiagramVersion,
   * ModuleId, ModuleId2 and Reason. One submenu is built per entry whose workflow version could be
   * downloaded; entries for which the download returns null are skipped without a menu item.
   * Public and static so that handleLinkChangesElementDoubleClick can reuse it with any
   * DrawSurface.
   */
  public static void addLinkChangesElementMenu(ISPopupMenu thePopup,
                                               DrawSurface drawSurface,
                                               LinkChangesElement linkChangesElement)
  {
    DrawElement linkChangesElementParent = linkChangesElement.getParent();
    if (linkChangesElementParent != null && linkChangesElement.hasLinkChanges())
      {
        IBISProperty[] linkChanges = linkChangesElement.getLinkChangesProperty().getPropertyArray();
        if (linkChanges.length > 0)
          {
            for (IBISProperty linkChangeProperty : linkChanges)
              {
                // Every entry of the array is assumed to be a MapProperty; any other property type
                // throws ClassCastException here.
                MapProperty linkChangeMapProperty = (MapProperty) linkChangeProperty;
                String diagramUID = linkChangeMapProperty.getStringPropertyValue("DiagramUID", null);
                String diagramVersion = linkChangeMapProperty.getStringPropertyValue("DiagramVersion", null);
                // Derived from the same version string, e.g. "2.5" becomes "2.4"; see
                // getPreviousDiagramVersion.
                String previousDiagramVersion = getPreviousDiagramVersion(diagramVersion);
                String moduleId = linkChangeMapProperty.getStringPropertyValue("ModuleId", null);
                String moduleId2 = linkChangeMapProperty.getStringPropertyValue("ModuleId2", null);
                String reason = linkChangeMapProperty.getStringPropertyValue("Reason", null);
                I_Workflow workflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID), diagramVersion);
                // previousWorkflow can be null when the version string was unset or no such
                // version was found; the comparison entry below receives that null check as its
                // second argument.
                I_Workflow previousWorkflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID),
                                                                                                    previousDiagramVersion);
                if (workflow != null)
                  {
                    WorkflowLinkData linkData = new WorkflowLinkData(workflow.getName(), workflow.getType());
                    // Integer.parseInt throws NumberFormatException when ModuleId or ModuleId2 is
                    // missing (null) or not numeric, which ends the whole menu build.
                    linkData.addWatchPoint(new WorkflowLinkDataWatchPoint(Integer.parseInt(moduleId), Integer.parseInt(moduleId2)));
                    // The title comes from the language key "LinkChanges.Reason." plus the reason
                    // value, and falls back to "???" when no reason is set.
                    ISMenu linkChangeMenu = new ISMenu(StringUtil.isSet(reason)?
                        BasePanel.getLangString("LinkChanges.Reason." + reason) : "???");
                    thePopup.add(linkChangeMenu);
                    // Unlike the other navigation actions in this class, this one gets a null
                    // workflow tag.
                    linkChangeMenu.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, null, DiagramPopupHelper.Direction.DOWN));
                    linkChangeMenu.addActionMenuItem(new GraphicalDiagramsCompareAction(workflow, previousWorkflow),
                                                         previousWorkflow != null);
                    linkChangeMenu.addActionMenuItem(new ShowLinkChangeInformationsAction(linkChangeMapProperty));
                  }
              }
          }
      }
  }


  /**
   * Lowers the last dot-separated component by one: "7" gives "6", and "1.3.10" gives "1.3.9". An
   * unset version returns null. Nothing is carried into earlier parts, so "1.0" gives "1.-1" and
   * "0" gives "-1". A last part that is not numeric, including the empty part of "1.", makes
   * parseInt throw.
   */
  public static String getPreviousDiagramVersion(String version)
  {
    String previousDiagramVersion = null;
    if (StringUtil.isSet(version))
      {
        int lastIndexOfVersion = version.lastIndexOf('.');
        if (lastIndexOfVersion == -1)
          {
            previousDiagramVersion = String.valueOf(Integer.parseInt(version) - 1);
          }
        else
          {
            // firstPart keeps the trailing dot, so concatenating the decremented number restores
            // the separator.
            String firstPart = version.substring(0, lastIndexOfVersion + 1);
            String importantPart = version.substring(lastIndexOfVersion + 1);
            previousDiagramVersion = firstPart + (Integer.parseInt(importantPart) - 1);
          }
      }
    return previousDiagramVersion;
  }


  private static void addElementLabelPopup(ISPopupMenu thePopup,
                                           BPDView drawSurface,
                                           ElementLabel elementLabel)
  {
    // handlePopupTrigger only calls this after an instanceof check, so the label is never null on
    // that path; the entry targets the labelled element, not the label.
    if (elementLabel != null)
      {
        thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface,
                                                                         elementLabel.getParent()));
      }
  }


  private static void addModulePopup(ISPopupMenu thePopup,
                                     BPDView drawSurface,
                                     DrawElement drawElement)
  {
    if (drawElement != null)
      {
        thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface,
                                                                         drawElement));
      }
  }


  /**
   * A null element does nothing on double-click, unlike the free-space popup. Rule indicators and
   * sub-process toggles run their action at once with a null ActionEvent. Step-through markers,
   * which get no popup entries, still reach the final properties branch here.
   */
  @Override
  protected void handleDoubleClick(MouseEvent event,
                                   DrawSurface drawSurface,
                                   DrawElement drawElement)
  {
    if (drawElement instanceof ResourceLink)
      {
        handleResourceLinkDoubleClick(event, drawSurface, (ResourceLink) drawElement);
      }
    else if (drawElement instanceof WorkflowLink)
      {
        handleWorkflowLinkDoubleClick(event, drawSurface, (WorkflowLink) drawElement);
      }
    else if (drawElement instanceof LinkChangesElement)
      {
        handleLinkChangesElementDoubleClick(event, drawSurface, (LinkChangesElement) drawElement);
      }
    else if (drawElement instanceof ReportsLink)
      {
        handleReportsLinkDoubleClick(event, drawSurface, (ReportsLink) drawElement);
      }
    else if (drawElement instanceof BpmRuleIndicator)
      {
        new BPDBpmRuleViewAction(drawSurface, ((BpmRuleIndicator) drawElement).getParent()).actionPerformed(null);
      }
    else if (drawElement instanceof SubProcessStateChild)
      {
        new ToggleSubProcessStateAction(drawSurface, (SubProcessStateChild) drawElement).actionPerformed(null);
      }
    else if (drawElement != null)
      {
        // Labels are redirected to the element they belong to, so double-clicking text behaves
        // like double-clicking its shape.
        if (drawElement instanceof ConnectionLineLabel)
          {
            new GeneralModulePropertiesViewAction(drawSurface, ((ConnectionLineLabel) drawElement).getParent()).actionPerformed(null);
          }
        else if (drawElement instanceof ElementLabel)
          {
            new GeneralModulePropertiesViewAction(drawSurface, ((ElementLabel) drawElement).getParent()).actionPerformed(null);
          }
        else
          {

            new GeneralModulePropertiesViewAction(drawSurface, drawElement).actionPerformed(null);
          }
      }
  }


  /**
   * Counts all targets: configured workflow links, plus one if a pool link exists, plus the
   * entries of the link data container. With more than one target it shows the same menu as a
   * right-click. With exactly one it navigates straight there, checking the groups in the order
   * configured, pool, container. With zero it does nothing. Example: one configured link and one
   * pool link give 2, so a menu opens; 0 + 1 + 0 opens the pool link directly.
   */
  private void handleWorkflowLinkDoubleClick(MouseEvent event,
                                             DrawSurface drawSurface,
                                             WorkflowLink workflowLink)
  {
    DrawElement workflowLinkParent = workflowLink.getParent();
    BPDDrawElementValue workflowLinkParentDrawElementValue = (BPDDrawElementValue) workflowLinkParent.getDrawElementValue();
    if (workflowLinkParentDrawElementValue != null)
      {
        int numberOfConfiguredWorkflowsLinks = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinksCount();
        int numberOfPoolLinks = workflowLinkParentDrawElementValue.existsPoolLinkData() ? 1 :0;
        int numberOfOtherLinkedBPDs = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDataCount();
        if (numberOfConfiguredWorkflowsLinks + numberOfPoolLinks + numberOfOtherLinkedBPDs > 1)
          {
            // Reuses the popup path, which returns without a menu when the surface is not a
            // BPDView.
            handlePopupTrigger(event, drawSurface, workflowLink);
          }
        else
          {
            String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
            if (numberOfConfiguredWorkflowsLinks == 1)
              {
                // Safe to take just the first element, since the count of this group is exactly 1
                // on this path.
                WorkflowLinkData workflowLinkData = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator().next();
                if (event.isControlDown())
                  {
                    new EditAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
                  }
                else
                  {
                    new ShowAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
                  }
              }
            else if (numberOfPoolLinks == 1)
              {
                LinkData poolLinkData = workflowLinkParentDrawElementValue.getPoolLinkData();
                if (event.isControlDown())
                  {
                    new EditAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
                  }
                else
                  {
                    new ShowAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
                  }
              }
            else if (numberOfOtherLinkedBPDs == 1)
              {
                // Index 0 is the only entry, because the count of this group is 1 here; the
                // direction is UP, as in the right-click menu.
                LinkData linkDataFromOtherBPD = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas().get(0);
                if (event.isControlDown())
                  {
                    new EditAnotherWorkflowAction(linkDataFromOtherBPD, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
                  }
                else
                  {
                    new ShowAnotherWorkflowAction(linkDataFromOtherBPD, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
                  }
              }
          }
      }
  }


  /**
   * One linked report opens at once, several produce a menu at the click position, and none does
   * nothing. The menu loop matches addReportsLinkPopup, so changes to one likely belong in both.
   */
  public static void handleReportsLinkDoubleClick(MouseEvent event,
                                                  DrawSurface drawSurface,
                                                  ReportsLink reportsLink)
  {
    DrawElement reportsLinkParent = reportsLink.getParent();
    BPDDrawElementValue reportsLinkParentDrawElementValue = (BPDDrawElementValue) reportsLinkParent.getDrawElementValue();
    if (reportsLinkParentDrawElementValue != null)
      {
        LinkedReportsContainer linkedReportsContainer = reportsLinkParentDrawElementValue.getLinkedReportsContainer();
        if (linkedReportsContainer.hasLinkedReports())
          {
            if (linkedReportsContainer.getCount() == 1)
              {
                String reportId = linkedReportsContainer.getReportId(0);
                new ReportShowAction(reportId).actionPerformed(null);
              }
            else
              {
                ISPopupMenu thePopup = new ISPopupMenu();
                for (int i = 0; i < linkedReportsContainer.getCount(); i++)
                  {
                    String reportId = linkedReportsContainer.getReportId(i);
                    thePopup.addActionMenuItem(new ReportShowAction(reportId));
                  }
                thePopup.show(event);
              }
          }
      }
  }


  /**
   * Always shows the popup, even when addLinkChangesElementMenu added no submenus because nothing
   * had changes or no download succeeded.
   */
  public static void handleLinkChangesElementDoubleClick(MouseEvent e,
                                                         DrawSurface drawSurface,
                                                         LinkChangesElement linkChangesElement)
  {
    ISPopupMenu thePopup = new ISPopupMenu();
    addLinkChangesElementMenu(thePopup, drawSurface, linkChangesElement);
    thePopup.show(e);
  }


  /**
   * Adds a separator and then one UP navigation entry per pool link of the resource link, with
   * Ctrl choosing edit over show. The workflow tag is read before the null check, so the surface
   * must have a current workflow identifier even when nothing is added.
   */
  public static void addResourceLinkPopup(ISPopupMenu thePopup,
                                          MouseEvent e,
                                          DrawSurface drawSurface,
                                          ResourceLink resourceLink)
  {
    String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
    ResourceLinkValue resourceLinkValue = (ResourceLinkValue) resourceLink.getDrawElementValue();
    if (resourceLinkValue != null && resourceLinkValue.getPoolLinksContainer().hasLinkDatas())
      {
        thePopup.addSeparator();
        for(LinkData poolLinkData : resourceLinkValue.getPoolLinksContainer().getLinkDatas())
          {
            if (e.isControlDown())
              {
                thePopup.addActionMenuItem(new EditAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
              }
            else
              {
                thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
              }
          }
      }
  }


  /**
   * Reads the pool links of the resource link's own value, not of a parent element as the
   * workflow-link handling does. Zero links do nothing, one link navigates UP directly, and more
   * than one shows the same menu as a right-click.
   */
  public static void handleResourceLinkDoubleClick(MouseEvent e,
                                                    DrawSurface drawSurface,
                                                   ResourceLink drawElement)
  {
    String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
    ResourceLinkValue resourceLinkValue = (ResourceLinkValue) drawElement.getDrawElementValue();
    // processLinkDatas is null when there is no value or its container is empty, which the count
    // below maps to 0.
    ArrayList<LinkData> processLinkDatas = resourceLinkValue != null && resourceLinkValue.getPoolLinksContainer().hasLinkDatas()?
        resourceLinkValue.getPoolLinksContainer().getLinkDatas() : null;
    int numberOfProcessLinks = processLinkDatas == null ? 0 : processLinkDatas.size();
    if (numberOfProcessLinks > 1)
      {
        ISPopupMenu thePopup = new ISPopupMenu();
        addResourceLinkPopup(thePopup, e, drawSurface, drawElement);
        thePopup.show(e);
      }
    else
      {
        LinkData linkData = null;
        if (numberOfProcessLinks == 1)
          {
            linkData = processLinkDatas.get(0);
          }
        if (linkData != null)
          {
            if (e.isControlDown())
              {
                new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
              }
            else
              {
                new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
              }
          }
      }
  }
}
