/*
 * Builds the right-click menus and handles double-clicks for elements of a business process
 * diagram in edit mode. handlePopupTrigger checks the clicked element's kind and hands one fresh
 * ISPopupMenu to a matching builder, then shows it; handleDoubleClick does the same check and
 * either runs a single action at once or falls back to a popup. Most items are actions bound to
 * the BPDEdit surface; type-change items are radio buttons in a ButtonGroup, each offered only
 * when BPDToolUtility.canUseByCurrentBPDProfile allows it, with the element's current type
 * preselected. Resource-link menus, report-link double-clicks and previous-version lookup come
 * from BPDContextMenuViewTool, and the link-change menu here is public and static.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ReportLinkRemoveAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ReportShowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDragAndDropButtonIdentifier;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.LinkedReportsContainer;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.AddLaneAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.BPDBpmRuleEditAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.BPDShowBpmRuleInRepositoryAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeActivityType;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeAssociationDirectionAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeEndEventTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeGatewayTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeIntermediateEventTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeSequenceFlowTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeStartEventTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeTaskTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ConnectBPDElementsAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.CreateDiagramTemplateAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.MoveLaneAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.RemoveLinkedModuleFromPoolAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ReplaceBlockStructureByCallActivityAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ReplaceBlockStructureByEmbeddedSubProcessAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.SetLinkedModuleForPoolAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ToggleSubProcessStateAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AbstractAnchoredIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.RefactoringIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BpmRuleIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcessStateChild;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.ChooseRepositoryImageAction;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.RemoveConnectionLineAction;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.RestoreOriginalRepositoryImageSizeAction;
import com.velnonex.ibis.configuration.workflowtool.designer.arrange.ArrangeDrawElementsUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.GraphicalDiagramsCompareAction;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.actions.MarkAllLinkChangesAsDoneAction;
import com.velnonex.ibis.configuration.workflowtool.links.actions.MarkLinkChangeAsDoneAction;
import com.velnonex.ibis.configuration.workflowtool.links.actions.ShowLinkChangeInformationsAction;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkRemoveAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.actions.SetSimProbabilityAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;

/**
 * BPD Context-Menu Tool for the Edit Mode
 */
public class BPDContextMenuEditTool extends AbstractContextMenuTool {

  /**
   * The order of the instanceof checks decides the menu: specific kinds such as connection lines,
   * labels, links, lanes and indicators are caught first, and anything else falls through to
   * addModulePopup. instanceof is false for null, so a null element (no element under the pointer)
   * also ends up in addModulePopup.
   */
  @Override
  protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
    // Every builder below takes a BPDEdit, so other surfaces get no popup at all, not even an
    // empty one.
    if (!(drawSurface instanceof BPDEdit)) {
      return;
    }
    // The cast is safe after the check above; the builders use the narrowed type for calls such as
    // getConnectionLine and getCurrentWorkflowIdentifier.
    BPDEdit bpdEdit = (BPDEdit) drawSurface;

    // A new popup is built on every trigger and nothing is kept between calls. It is shown at the
    // end of every branch that passes the surface check, including the SubProcessStateChild
    // branch, which adds no items.
    ISPopupMenu thePopup = new ISPopupMenu();
    
    //handle ConnectionLines and ConnectionLineLabels
    if (drawElement instanceof ConnectionLine) {
      // A ConnectionLine is also a ConnectionDrawElement, which is the parameter type of
      // addConnectionLinePopup, so the line is passed as it is.
      addConnectionLinePopup(thePopup, e, bpdEdit, (ConnectionLine) drawElement);
    }
    else if (drawElement instanceof ConnectionLineLabel) {
      // A label on a connection line gets exactly the menu of its line, because its parent is
      // passed in place of the label.
      addConnectionLinePopup(thePopup, e, bpdEdit, ((ConnectionLineLabel) drawElement).getParent());
    }
    
    //handle ElementLabels
    else if (drawElement instanceof ElementLabel) {
      // Element labels only offer the property editor of the element they describe.
      addElementLabelPopup(thePopup, bpdEdit, (ElementLabel) drawElement);
    }
    
    //handle WorkflowLinks
    else if (drawElement instanceof WorkflowLink) {
      // The mouse event is passed on so the builder can read the Ctrl key state.
      addWorkflowLinksPopup(thePopup, e, bpdEdit, (WorkflowLink) drawElement);
    }
    
    //handle LinkChangesElements
    else if (drawElement instanceof LinkChangesElement) {
      // Unlike the other builders this one takes the plain DrawSurface, because it is static and
      // also used by handleLinkChangesElementDoubleClick.
      addLinkChangesElementMenu(thePopup, drawSurface, (LinkChangesElement) drawElement);      
    }

    //Handle ReportsLinks
    else if (drawElement instanceof ReportsLink) {
      // Report links get show and remove submenus listing the reports linked to the parent
      // element.
      addReportsLinkPopup(thePopup, bpdEdit, (ReportsLink) drawElement);
    }

    //handle Lanes
    else if (drawElement instanceof PoolLane) {
      // Lanes get their own menu with lane-specific add and move entries; they never reach
      // addModulePopup.
      addPoolLanesPopup(thePopup, e, bpdEdit, (PoolLane) drawElement);
    }

    //handle SubProcessStateChilds
    else if (drawElement instanceof SubProcessStateChild) {
      //nothing
    } else if (drawElement instanceof BpmRuleIndicator) {
      // Both rule actions work on the indicator's parent element, not on the indicator shape
      // itself.
      thePopup.addActionMenuItem(new BPDBpmRuleEditAction(bpdEdit, ((BpmRuleIndicator) drawElement).getParent()));
      thePopup.addActionMenuItem(new BPDShowBpmRuleInRepositoryAction(bpdEdit, ((BpmRuleIndicator) drawElement).getParent()));
    } 
    else if (drawElement instanceof ResourceLink) {
      // Resource links reuse the view tool's static builder, so edit mode offers the same entries
      // for them as view mode.
      BPDContextMenuViewTool.addResourceLinkPopup(thePopup, e, drawSurface, (ResourceLink) drawElement);
    }
    //other Popup regarding the module, if no above condition was met
    else {
      // Reached for module-like elements and for a null element; the module popup then works
      // mainly from the current selection.
      addModulePopup(e, thePopup, bpdEdit, drawElement);
    }

    //Showing the popup...
    thePopup.show(e);
  }

  /**
   * Item order is remove, separator, create-new menu, properties, then refactoring submenus for
   * sequence flows or associations, an optional simulation probability item, and finally Select
   * All. The parameter is a ConnectionDrawElement so both a ConnectionLine and the parent of a
   * ConnectionLineLabel fit.
   */
  private void addConnectionLinePopup(ISPopupMenu thePopup, MouseEvent e, BPDEdit bpdEdit, ConnectionDrawElement connectionLine) {
    thePopup.addActionMenuItem(new RemoveConnectionLineAction(bpdEdit, connectionLine));
    thePopup.addSeparator();
    // The create-new menu gets the mouse event and the clicked connection as its context.
    addCreateNewElementMenu(thePopup, e, bpdEdit, connectionLine);
    thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(bpdEdit, connectionLine));

    //Refactoring-Menu for SequenceFlows
    if (connectionLine instanceof SequenceFlow) {
      SequenceFlow sequenceFlow = (SequenceFlow) connectionLine;
      // The model object holds the current condition type that decides which radio item starts
      // selected.
      BPMNSequenceFlow bpmnSequenceFlow = sequenceFlow.getModuleSpecificDataObject();
      // addMenu attaches the refactoring submenu to the popup at once; only the inner ChangeType
      // submenu is attached conditionally below.
      ISMenu refactoringMenu = thePopup.addMenu("BPD.Refactoring.ContextMenu");
      // The ChangeType submenu is created detached and only added to the refactoring menu if at
      // least one type is allowed.
      ISMenu changeConnectionLineTypeMenu = new ISMenu(BasePanel.getLangString("BPD.Refactoring.ContextMenu.ChangeType"));

      // One ButtonGroup per submenu keeps the radio items mutually exclusive; the item whose
      // isConditionType returns true starts selected, so for a Default flow only the Default entry
      // is checked.
      ButtonGroup bg = new ButtonGroup();
      
      // Each of the three flow types is listed only if the current BPD profile allows it; when
      // none is allowed the submenu stays empty.
      if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNSequenceFlowType.None)) {
        changeConnectionLineTypeMenu.addRadioButtonMenuItem(new ChangeSequenceFlowTypeAction(bpdEdit, sequenceFlow, BPMNSequenceFlowType.None), bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.None), bg);
      }
      if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNSequenceFlowType.Expression)) {
        changeConnectionLineTypeMenu.addRadioButtonMenuItem(new ChangeSequenceFlowTypeAction(bpdEdit, sequenceFlow, BPMNSequenceFlowType.Expression), bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.Expression), bg);
      }
      if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNSequenceFlowType.Default)) {
        changeConnectionLineTypeMenu.addRadioButtonMenuItem(new ChangeSequenceFlowTypeAction(bpdEdit, sequenceFlow, BPMNSequenceFlowType.Default), bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.Default), bg);
      }
      
      // Attaching only a non-empty submenu avoids a ChangeType entry that opens onto nothing.
      if (changeConnectionLineTypeMenu.getMenuComponentCount() > 0) { refactoringMenu.add(changeConnectionLineTypeMenu); }
    }
    
    //Refactoring-Menu for Associations
    if (connectionLine instanceof Association) {
      Association association = (Association) connectionLine;
      // The model object's isDirection result selects the radio item for the current direction.
      BPMNAssociation bpmnAssociation = association.getModuleSpecificDataObject();
      ISMenu refactoringMenu = thePopup.addMenu("BPD.Refactoring.ContextMenu");
      ISMenu changeConnectionLineTypeMenu = new ISMenu(BasePanel.getLangString("BPD.Refactoring.ContextMenu.ChangeType"));

      ButtonGroup bg = new ButtonGroup();
      
      // As with flow types, each direction is listed only if the profile allows it.
      if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNAssociationDirection.None)) {
        changeConnectionLineTypeMenu.addRadioButtonMenuItem(new ChangeAssociationDirectionAction(bpdEdit, association, BPMNAssociationDirection.None), bpmnAssociation.isDirection(BPMNAssociationDirection.None), bg);
      }
      if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNAssociationDirection.One)) {
        changeConnectionLineTypeMenu.addRadioButtonMenuItem(new ChangeAssociationDirectionAction(bpdEdit, association, BPMNAssociationDirection.One), bpmnAssociation.isDirection(BPMNAssociationDirection.One), bg);
      }
      if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNAssociationDirection.Both)) {
        changeConnectionLineTypeMenu.addRadioButtonMenuItem(new ChangeAssociationDirectionAction(bpdEdit, association, BPMNAssociationDirection.Both), bpmnAssociation.isDirection(BPMNAssociationDirection.Both), bg);
      }
      
      // Same rule as above: the direction submenu is attached only when it holds at least one
      // radio item.
      if (changeConnectionLineTypeMenu.getMenuComponentCount() > 0) { refactoringMenu.add(changeConnectionLineTypeMenu); }
    }
    
    // The probability entry appears only when SetSimProbabilityAction's own check accepts this
    // line on this surface; otherwise no disabled placeholder is added.
    if(SetSimProbabilityAction.isConnectionLineWithPossibleProbability(bpdEdit, connectionLine)){
      thePopup.addActionMenuItem(new SetSimProbabilityAction(bpdEdit, connectionLine));
    }
    
    thePopup.addSeparator();
    // "SelectAll" is a command name resolved by the surface, not an action object built here.
    thePopup.addCommandMenuItem(bpdEdit, "SelectAll");
  }

  /**
   * @param thePopup
   * @param bpdEdit
   * @param reportsLink
   */
  private static void addReportsLinkPopup(ISPopupMenu thePopup, BPDEdit bpdEdit, ReportsLink reportsLink) {
    // The report list lives on the parent element's value, which is cast to BPDDrawElementValue; a
    // null value leaves the popup without report entries.
    DrawElement reportsLinkParent = reportsLink.getParent();
    BPDDrawElementValue reportsLinkParentDrawElementValue = (BPDDrawElementValue) reportsLinkParent.getDrawElementValue();
    if (reportsLinkParentDrawElementValue != null) {
      final LinkedReportsContainer linkedReportsContainer;
      linkedReportsContainer = reportsLinkParentDrawElementValue.getLinkedReportsContainer();
      // Both submenus are filled in step, one entry each per report id for indexes 0 to
      // getCount()-1, so with two linked reports each submenu lists the same two reports in the
      // same order.
      if (linkedReportsContainer.hasLinkedReports()) {
        JMenu showReportSubmenu = thePopup.addMenu("ReportLinks.ContextMenu.Show");
        JMenu removeReportLinkSubmenu = thePopup.addMenu("ReportLinks.ContextMenu.Remove");
        
        for (int i = 0; i < linkedReportsContainer.getCount(); i++) {
          String reportId = linkedReportsContainer.getReportId(i);
          showReportSubmenu.add(new ReportShowAction(reportId));
          // The remove action gets the link shape and the report id so it can drop just that one
          // report from the link.
          removeReportLinkSubmenu.add(new ReportLinkRemoveAction(bpdEdit, reportsLink, reportId));
        }
      }
    }
  }

  /**
   * @param thePopup
   * @param bpdEdit
   * @param workflowLink
   */
  private static void addWorkflowLinksPopup(ISPopupMenu thePopup, MouseEvent e, BPDEdit bpdEdit, WorkflowLink workflowLink) {
    // Adds up to three groups from the parent element's value: pool-link set and remove items,
    // edit and remove submenus for configured workflow links, and one entry per link from another
    // diagram. Separators are added between the groups whether or not a group produced items.
    DrawElement workflowLinkParent = workflowLink.getParent();
    BPDDrawElementValue workflowLinkParentDrawElementValue = (BPDDrawElementValue) workflowLinkParent.getDrawElementValue();
    if (workflowLinkParentDrawElementValue != null) {
      // The pool-link set and remove items act on the parent element, not on the link shape, and
      // are only listed when pool link data exists.
      if (workflowLinkParentDrawElementValue.existsPoolLinkData()) { //show pool-link data first
        thePopup.addActionMenuItem(new SetLinkedModuleForPoolAction(bpdEdit, workflowLinkParent));
        thePopup.addActionMenuItem(new RemoveLinkedModuleFromPoolAction(bpdEdit, workflowLinkParent));
      }
      thePopup.addSeparator();
      // Configured workflow links get two parallel submenus with one Edit and one Remove entry per
      // link, in the order the container iterates them.
      if (workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()) { //show configured workflow links
        JMenu editWorkflowSubmenu = thePopup.addMenu("DiagramLink.Edit");
        JMenu removeWorkflowLinkSubmenu = thePopup.addMenu("DiagramLink.Remove");

        for (WorkflowLinkData workflowLinkData : workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
          editWorkflowSubmenu.add(new WorkflowLinkEditAction(bpdEdit, workflowLink, workflowLinkData));
          removeWorkflowLinkSubmenu.add(new WorkflowLinkRemoveAction(bpdEdit, workflowLink, workflowLinkData));
        }
      }
      thePopup.addSeparator();
      // Links from other diagrams are listed directly in the popup, not in a submenu.
      if (workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas()) {
        // The current workflow tag is read once and passed to every entry so the opened diagram
        // knows where it was reached from.
        String currentWorkflowTag = bpdEdit.getCurrentWorkflowIdentifier().getWorkflowTag();
        for (LinkData linkData : workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas()) {
          // The Ctrl state at the moment the menu opens decides for every entry whether it edits
          // or only shows the linked workflow; these entries use Direction.UP.
          if(e.isControlDown()) {
            thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
          } else {
            thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
          }
        }
      }
    }
  }

//
// handle link changes elements
//  
	public static void addLinkChangesElementMenu(ISPopupMenu thePopup, DrawSurface drawSurface, LinkChangesElement linkChangesElement) {
		// Adds nothing when the element has no parent or no link changes; the caller still shows
		// the popup, which may then be empty.
		DrawElement linkChangesElementParent = linkChangesElement.getParent();
		
		if(linkChangesElementParent == null) {
			return;
		}
		
		if(!linkChangesElement.hasLinkChanges()) {
			return;
		}
		
		// Each entry of the changes property is handled as a MapProperty; another property type
		// would make the cast throw ClassCastException.
		IBISProperty[] linkChanges = linkChangesElement.getLinkChangesProperty().getPropertyArray();
		if(linkChanges.length > 0) {
			for(IBISProperty linkChangeProperty : linkChanges) {
				MapProperty linkChangeMapProperty = (MapProperty) linkChangeProperty;
				
				// Every key is read with a null default, so a missing key yields null rather than
				// an exception at this point.
				String diagramUID = linkChangeMapProperty.getStringPropertyValue("DiagramUID", null);
				String diagramVersion = linkChangeMapProperty.getStringPropertyValue("DiagramVersion", null);
				
				// The previous version is derived from the changed version by the view tool and is
				// only used for the compare entry.
				String previousDiagramVersion = BPDContextMenuViewTool.getPreviousDiagramVersion(diagramVersion);
				
				String moduleId = linkChangeMapProperty.getStringPropertyValue("ModuleId", null);
				String moduleId2 = linkChangeMapProperty.getStringPropertyValue("ModuleId2", null);
				String reason = linkChangeMapProperty.getStringPropertyValue("Reason", null);
	
				// Both versions are downloaded synchronously while the menu is being built, so
				// each change costs two server requests before the popup appears.
				I_Workflow workflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID), diagramVersion);
				I_Workflow previousWorkflow = ServerWorkflows.getInstance().downloadWorkflowVersion(new WorkflowUID(diagramUID), previousDiagramVersion);

				// A change whose version cannot be downloaded gets no submenu, but the loop goes
				// on and the mark-all entry is still added afterwards.
				if(workflow != null) {
					// A link is rebuilt from the downloaded workflow's name and type so the show
					// action can open it like a configured workflow link.
					WorkflowLinkData linkData = new WorkflowLinkData(workflow.getName(), workflow.getType());
					// Both module ids must be integer strings: a missing key returns null, and
					// Integer.valueOf then throws NumberFormatException, which aborts building the
					// whole menu.
					linkData.addWatchPoint(new WorkflowLinkDataWatchPoint(Integer.valueOf(moduleId), Integer.valueOf(moduleId2)));
					
					// The submenu title is localized from the key prefix plus the reason, so a
					// reason value R looks up "LinkChanges.Reason.R"; an unset reason shows the
					// literal "???".
					ISMenu linkChangeMenu = new ISMenu(StringUtil.isSet(reason) ? BasePanel.getLangString("LinkChanges.Reason."+reason) : "???");
					thePopup.add(linkChangeMenu);
					
					// The cast of null to String picks the String-typed constructor overload; the
					// link is opened with Direction.DOWN.
					linkChangeMenu.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, (String) null, DiagramPopupHelper.Direction.DOWN));
					// The compare entry is always listed but only enabled when the previous
					// version could be downloaded.
					linkChangeMenu.addActionMenuItem(new GraphicalDiagramsCompareAction(workflow, previousWorkflow), previousWorkflow != null);
					linkChangeMenu.addActionMenuItem(new ShowLinkChangeInformationsAction(linkChangeMapProperty));
					// The single-change action gets this change's map property so it can mark just
					// this entry as done.
					linkChangeMenu.addActionMenuItem(new MarkLinkChangeAsDoneAction(drawSurface, linkChangesElementParent, linkChangesElement, linkChangeMapProperty));
				}
			}
			// Runs once after the loop whenever the property array was non-empty, even if no
			// change produced a submenu.
			thePopup.addSeparator();
			thePopup.addActionMenuItem(new MarkAllLinkChangesAsDoneAction(drawSurface, linkChangesElementParent, linkChangesElement));
		}
	}

  /**
   * add popup for ElementLabel (the description label of the ShapeDrawElement)
   * 
   * @param thePopup
   * @param bpdEdit
   * @param elementLabel
   */
  private void addElementLabelPopup(ISPopupMenu thePopup, BPDEdit bpdEdit, ElementLabel elementLabel) {
    // The null check means a missing label adds nothing rather than failing.
    if (elementLabel != null) {
      thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(bpdEdit, elementLabel.getParent()));
    }
  }

  /**
   * @param thePopup
   * @param bpdEdit
   * @param poolLane
   */
  private void addPoolLanesPopup(ISPopupMenu thePopup, MouseEvent e, BPDEdit bpdEdit, PoolLane poolLane) {
    // Order is create-new menu, properties, style menu, then add-lane, move and remove entries,
    // each group separated.
    addCreateNewElementMenu(thePopup, e, bpdEdit, poolLane);
    thePopup.addSeparator();
    thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(bpdEdit, poolLane));
    // The style menu expects a list of targets; a one-element list limits the style change to this
    // lane.
    StyleableDrawElementUtil.addContextMenu(thePopup, bpdEdit, poolLane, Arrays.asList(new PoolLane[] {poolLane}));
    thePopup.addSeparator();
    // A lane with no sub-lanes also gets a plain add-lane entry with no mode; every lane gets the
    // Above and Below variants.
    if (poolLane.getPoolLanes().isEmpty()) {
      thePopup.addActionMenuItem(new AddLaneAction(bpdEdit, poolLane));
      thePopup.addSeparator();
    }
    thePopup.addActionMenuItem(new AddLaneAction(bpdEdit, poolLane, AddLaneAction.Mode.Above));
    thePopup.addActionMenuItem(new AddLaneAction(bpdEdit, poolLane, AddLaneAction.Mode.Below));

    thePopup.addSeparator();
    // Move entries are always listed but only enabled when the lane reports it can move in that
    // direction.
    thePopup.addActionMenuItem(new MoveLaneAction(bpdEdit, poolLane, MoveLaneAction.Mode.Up), poolLane.canMoveUp());
    thePopup.addActionMenuItem(new MoveLaneAction(bpdEdit, poolLane, MoveLaneAction.Mode.Down), poolLane.canMoveDown());
    
    thePopup.addSeparator();
    // Remove is a surface command with the delete icon; here it is always enabled because a lane
    // was clicked.
    thePopup.addCommandMenuItem(bpdEdit, "Remove", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
  }

  /**
   * Decides only whether addModulePopup offers the create-new menu; each check just sets the flag,
   * so their order has no effect, and null yields false.
   */
  private boolean isGroupableDrawElement(DrawElement drawElement) {
    boolean result = false;

    if (drawElement instanceof Pool) { result = true; }
    if (drawElement instanceof PoolLane) { result = true; }
    if (drawElement instanceof Task) { result = true; }
    if (drawElement instanceof SubProcess) { result = true; }
    if (drawElement instanceof ChoreographySubProcess) { result = true; }
    if (drawElement instanceof MessageFlow) { result = true; }

    return result;
  }

  /**
   * Popup-add-menu for module-like elements (tasks, events, gateways, ...) and some other elements.
   * 
   * @param e
   * @param thePopup
   * @param bpdEdit
   * @param drawElement
   */
  private void addModulePopup(MouseEvent e, ISPopupMenu thePopup, BPDEdit bpdEdit, DrawElement drawElement) {
    // The menu is driven both by the clicked element, which may be null, and by the surface's
    // current selection.
    SelectionModel selectionModel = bpdEdit.getSelectionModel();
    // The list order matters: with two elements selected, the first becomes the connection source
    // and the second the target.
    ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll();

    // When nothing was clicked and the only selected element is an anchored indicator, the method
    // returns before adding anything, including the common edit commands, so the popup is shown
    // empty.
    if ((drawElement == null) && (selectedDrawElements.size() == 1) && (selectedDrawElements.get(0) instanceof AbstractAnchoredIndicatorDrawElement)) {
      //NO menu for indicators...
      return;
    }
    else {
      //new add-menu
      if ((selectionModel.size() == 0) || this.isGroupableDrawElement(drawElement) || (drawElement instanceof Group)) {
        // The create-new menu appears when nothing is selected, or when the clicked element is one
        // of the groupable kinds or a Group; for example a right-click on empty canvas with an
        // empty selection puts it first.
        addCreateNewElementMenu(thePopup, e, bpdEdit, drawElement);
        thePopup.addSeparator();
      }
      
      //Connect selected elements with one button...
      if (selectionModel.size() == 2) { //exactly two elements are selected
        // Source and target follow selection order, so selecting B before A yields a connection
        // offered from B to A.
        DrawElement source = selectedDrawElements.get(0);
        DrawElement target = selectedDrawElements.get(1);
        // An existing line between the pair means only Remove is offered and the connect menu is
        // skipped.
        ConnectionLine connectionLine = bpdEdit.getConnectionLine(source, target);
        
        //if a connection yet exists...
        if (connectionLine != null) {
          thePopup.addActionMenuItem(new RemoveConnectionLineAction(bpdEdit, connectionLine));
        }
        //if no connection exists...
        else {
          // The connect menu is built only when the first element can act as source and the second
          // as target.
          if (  (source instanceof ConnectableAsSourceDrawElement) && (target instanceof ConnectableAsTargetDrawElement)  ) {
            ISMenu connectMenu = new ISMenu(BasePanel.getLangString("ConnectAs"));
            
            // Each of the seven connection kinds is listed if the profile allows it, and enabled
            // only if BPDConnectionLineTool.canConnect accepts this pair for that kind.
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Normal_Sequence_Flow")) {
              connectMenu.addActionMenuItem(new ConnectBPDElementsAction("BPD_Normal_Sequence_Flow", bpdEdit, source, target), BPDConnectionLineTool.canConnect(bpdEdit, source, target, "BPD_Normal_Sequence_Flow"));
            }  
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Conditional_Sequence_Flow")) {
              connectMenu.addActionMenuItem(new ConnectBPDElementsAction("BPD_Conditional_Sequence_Flow", bpdEdit, source, target), BPDConnectionLineTool.canConnect(bpdEdit, source, target, "BPD_Conditional_Sequence_Flow"));
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Default_Sequence_Flow")) {
              connectMenu.addActionMenuItem(new ConnectBPDElementsAction("BPD_Default_Sequence_Flow", bpdEdit, source, target), BPDConnectionLineTool.canConnect(bpdEdit, source, target, "BPD_Default_Sequence_Flow"));
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Message_Flow")) {
              connectMenu.addActionMenuItem(new ConnectBPDElementsAction("BPD_Message_Flow", bpdEdit, source, target), BPDConnectionLineTool.canConnect(bpdEdit, source, target, "BPD_Message_Flow"));
            }
            
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Association")) {
              connectMenu.addActionMenuItem(new ConnectBPDElementsAction("BPD_Association", bpdEdit, source, target), BPDConnectionLineTool.canConnect(bpdEdit, source, target, "BPD_Association"));
            }
           
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_Directed_Association")) {
              connectMenu.addActionMenuItem(new ConnectBPDElementsAction("BPD_Directed_Association", bpdEdit, source, target), BPDConnectionLineTool.canConnect(bpdEdit, source, target, "BPD_Directed_Association"));
            }
            
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_ConversationLink")) {
              connectMenu.addActionMenuItem(new ConnectBPDElementsAction("BPD_ConversationLink", bpdEdit, source, target), BPDConnectionLineTool.canConnect(bpdEdit, source, target, "BPD_ConversationLink"));
            }
            

            // An empty connect menu, with every kind excluded by the profile, is not added.
            if (connectMenu.getMenuComponentCount() > 0) {
              thePopup.add(connectMenu);
            }
          }
        }
      }

      //extended Popup, if exactly one element is selected
      if ((selectionModel.size() == 1) && drawElement != null) {
        // The property editor is offered for exactly one selected element, using the clicked
        // element.
        thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(bpdEdit, drawElement));
        if (drawElement instanceof RepositoryImage) {
          // Image selection starts at a fixed repository folder for diagram images; restore
          // returns the image to its original size.
          thePopup.addActionMenuItem(new ChooseRepositoryImageAction(bpdEdit, (RepositoryImage) drawElement, "/Global/System/Diagram Images/Business Process Diagram"));
          thePopup.addActionMenuItem(new RestoreOriginalRepositoryImageSizeAction(bpdEdit, (RepositoryImage) drawElement));
        }
      }
      
      /* ~~~~ Begin: propose specific Context-Menus (only for selected elements and for the selection) ~~~~ */

      //To change style Properties
      StyleableDrawElementUtil.addContextMenu(thePopup, bpdEdit, drawElement, selectedDrawElements);
      //To arrange DrawElements
      ArrangeDrawElementsUtil.addContextMenu(thePopup, bpdEdit, drawElement, selectedDrawElements);


      /* ~~~~ End: propose specific Context-Menus ~~~~ */

      //Refactoring-Menu
      ISMenu refactoringMenu = thePopup.addMenu("BPD.Refactoring.ContextMenu");
      
      // These two variables are reassigned by each element-kind block below, each getting a fresh
      // ButtonGroup and submenu.
      ButtonGroup bg;
      ISMenu changeElementTypeMenu;
      
      //refactoring-menu and menu-items for selected elements
      if ((selectionModel.size() == 1) && (drawElement != null)) {

        //----Refactoring-Menu for StartEvents----//
        if (drawElement instanceof StartEvent) {
          // Start events list ten trigger types; isTriggerType on the model object selects the
          // current one.
          StartEvent startEvent = (StartEvent) drawElement;
          BPMNStartEvent bpmnStartEvent = startEvent.getModuleSpecificDataObject();

          bg = new ButtonGroup();
          changeElementTypeMenu = new ISMenu(BasePanel.getLangString("BPD.Refactoring.ContextMenu.ChangeType"));

          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.None)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.None), bpmnStartEvent.isTriggerType(BPMNStartEventType.None), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Message)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Message), bpmnStartEvent.isTriggerType(BPMNStartEventType.Message), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Timer)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Timer), bpmnStartEvent.isTriggerType(BPMNStartEventType.Timer), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Error)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Error), bpmnStartEvent.isTriggerType(BPMNStartEventType.Error), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Escalation)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Escalation), bpmnStartEvent.isTriggerType(BPMNStartEventType.Escalation), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Compensation)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Compensation), bpmnStartEvent.isTriggerType(BPMNStartEventType.Compensation), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Conditional)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Conditional), bpmnStartEvent.isTriggerType(BPMNStartEventType.Conditional), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Signal)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Signal), bpmnStartEvent.isTriggerType(BPMNStartEventType.Signal), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.Multiple)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.Multiple), bpmnStartEvent.isTriggerType(BPMNStartEventType.Multiple), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNStartEventType.ParallelMultiple)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeStartEventTypeAction(bpdEdit, startEvent, BPMNStartEventType.ParallelMultiple), bpmnStartEvent.isTriggerType(BPMNStartEventType.ParallelMultiple), bg);
          }

          if (changeElementTypeMenu.getMenuComponentCount() > 0) { refactoringMenu.add(changeElementTypeMenu); }
        }

        //----Refactoring-Menu for IntermediateEvents----//
        if (drawElement instanceof IntermediateEvent) {
          // Intermediate events list eighteen types, with catching and throwing variants as
          // separate entries in one radio group.
          IntermediateEvent intermediateEvent = (IntermediateEvent) drawElement;
          BPMNIntermediateEvent bpmnIntermediateEvent = intermediateEvent.getModuleSpecificDataObject();

          bg = new ButtonGroup();
          changeElementTypeMenu = new ISMenu(BasePanel.getLangString("BPD.Refactoring.ContextMenu.ChangeType"));

          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.None)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.None), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.None), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Message)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Message), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Message), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.MessageThrowing)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.MessageThrowing), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.MessageThrowing), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Timer)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Timer), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Timer), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Error)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Error), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Error), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Escalation)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Escalation), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Escalation), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.EscalationThrowing)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.EscalationThrowing), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.EscalationThrowing), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Cancel)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Cancel), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Cancel), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Compensation)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Compensation), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Compensation), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.CompensationThrowing)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.CompensationThrowing), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.CompensationThrowing), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Conditional)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Conditional), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Conditional), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Link)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Link), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Link), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.LinkThrowing)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.LinkThrowing), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.LinkThrowing), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Signal)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Signal), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Signal), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.SignalThrowing)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.SignalThrowing), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.SignalThrowing), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.Multiple)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.Multiple), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.Multiple), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.MultipleThrowing)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.MultipleThrowing), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.MultipleThrowing), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNIntermediateEventType.ParallelMultiple)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeIntermediateEventTypeAction(bpdEdit, intermediateEvent, BPMNIntermediateEventType.ParallelMultiple), bpmnIntermediateEvent.isTriggerType(BPMNIntermediateEventType.ParallelMultiple), bg);
          }

          // As elsewhere, the submenu is attached only when the profile allowed at least one type.
          if (changeElementTypeMenu.getMenuComponentCount() > 0) { refactoringMenu.add(changeElementTypeMenu); }
        }

        //----Refactoring-Menu for EndEvents----//
        if (drawElement instanceof EndEvent) {
          // End events list nine types, and the current one is found through isResultType rather
          // than a trigger check.
          EndEvent endEvent = (EndEvent) drawElement;
          BPMNEndEvent bpmnEndEvent = endEvent.getModuleSpecificDataObject();

          bg = new ButtonGroup();
          changeElementTypeMenu = new ISMenu(BasePanel.getLangString("BPD.Refactoring.ContextMenu.ChangeType"));

          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.None)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.None), bpmnEndEvent.isResultType(BPMNEndEventType.None), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Message)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Message), bpmnEndEvent.isResultType(BPMNEndEventType.Message), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Error)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Error), bpmnEndEvent.isResultType(BPMNEndEventType.Error), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Escalation)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Escalation), bpmnEndEvent.isResultType(BPMNEndEventType.Escalation), bg);
          }
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Cancel)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Cancel), bpmnEndEvent.isResultType(BPMNEndEventType.Cancel), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Compensation)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Compensation), bpmnEndEvent.isResultType(BPMNEndEventType.Compensation), bg);
          }          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Signal)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Signal), bpmnEndEvent.isResultType(BPMNEndEventType.Signal), bg);
          }                    
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Terminate)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Terminate), bpmnEndEvent.isResultType(BPMNEndEventType.Terminate), bg);
          }                    
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNEndEventType.Multiple)) {
            changeElementTypeMenu.addRadioButtonMenuItem(new ChangeEndEventTypeAction(bpdEdit, endEvent, BPMNEndEventType.Multiple), bpmnEndEvent.isResultType(BPMNEndEventType.Multiple), bg);
          }
          
          if (changeElementTypeMenu.getMenuComponentCount() > 0) { refactoringMenu.add(changeElementTypeMenu); }
        }

        //----Refactoring-Menu for Tasks----//
        if (drawElement instanceof Task) {
          // Tasks get a type submenu unless stereotyped, plus conversion entries to sub-process or
          // call activity.
          Task task = (Task) drawElement;
          BPMNTask bpmnTask = task.getModuleSpecificDataObject();

          // A stereotyped task gets no type-change submenu, but the conversion entries below are
          // still offered.
          if (bpmnTask.isStereotype()) {
            //NO change task type on Stereotypes
          }
          else {
            bg = new ButtonGroup();
            changeElementTypeMenu = new ISMenu(BasePanel.getLangString("BPD.Refactoring.ContextMenu.ChangeType"));

            // Eight task types are offered, each when the profile allows it, with the current type
            // found through isTaskType.
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.None)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.None), bpmnTask.isTaskType(BPMNTaskType.None), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Service)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.Service), bpmnTask.isTaskType(BPMNTaskType.Service), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Send)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.Send), bpmnTask.isTaskType(BPMNTaskType.Send), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Receive)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.Receive), bpmnTask.isTaskType(BPMNTaskType.Receive), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.User)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.User), bpmnTask.isTaskType(BPMNTaskType.User), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Manual)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.Manual), bpmnTask.isTaskType(BPMNTaskType.Manual), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.BpmRule)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.BpmRule), bpmnTask.isTaskType(BPMNTaskType.BpmRule), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNTaskType.Script)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeTaskTypeAction(bpdEdit, task, BPMNTaskType.Script), bpmnTask.isTaskType(BPMNTaskType.Script), bg);
            }

            if (changeElementTypeMenu.getMenuComponentCount() > 0) {
              changeElementTypeMenu.setEnabled(bpmnTask.isStereotype() == false);
              refactoringMenu.add(changeElementTypeMenu);
            }
          }

          // The separator is added only when at least one conversion entry will follow it.
          if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_SubProcess") || BPDToolUtility.canUseByCurrentBPDProfile("BPD_CallActivity")) {
            refactoringMenu.addSeparator();

            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_SubProcess")) {
              refactoringMenu.addActionMenuItem(new ChangeActivityType(bpdEdit, task, ChangeActivityType.To.SubProcess));
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_CallActivity")) {
              refactoringMenu.addActionMenuItem(new ChangeActivityType(bpdEdit, task, ChangeActivityType.To.CallActivity));
            }
          }
        }

        //----Refactoring-Menuitems for SubProcess----//
        if (drawElement instanceof SubProcess) {
          // A sub-process can be converted to a task or a call activity; the task entry is gated
          // by the whole set of task identifiers rather than one id.
          SubProcess subProcess = (SubProcess) drawElement;
          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPDDragAndDropButtonIdentifier.BPD_TASK_IDENTIFIERS) || BPDToolUtility.canUseByCurrentBPDProfile("BPD_CallActivity")) {
            refactoringMenu.addSeparator();

            if (BPDToolUtility.canUseByCurrentBPDProfile(BPDDragAndDropButtonIdentifier.BPD_TASK_IDENTIFIERS)) {
              refactoringMenu.addActionMenuItem(new ChangeActivityType(bpdEdit, subProcess, ChangeActivityType.To.Task));
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_CallActivity")) {
              refactoringMenu.addActionMenuItem(new ChangeActivityType(bpdEdit, subProcess, ChangeActivityType.To.CallActivity));
            }
          }
        }

        //----Refactoring-Menuitems for CallActivity----//
        if (drawElement instanceof CallActivity) {
          // A call activity can be converted to a task or a sub-process, with the same profile
          // checks as above.
          CallActivity callActivity = (CallActivity) drawElement;
          
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPDDragAndDropButtonIdentifier.BPD_TASK_IDENTIFIERS) || BPDToolUtility.canUseByCurrentBPDProfile("BPD_SubProcess")) {
            refactoringMenu.addSeparator();

            if (BPDToolUtility.canUseByCurrentBPDProfile(BPDDragAndDropButtonIdentifier.BPD_TASK_IDENTIFIERS)) {
              refactoringMenu.addActionMenuItem(new ChangeActivityType(bpdEdit, callActivity, ChangeActivityType.To.Task));
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_SubProcess")) {
              refactoringMenu.addActionMenuItem(new ChangeActivityType(bpdEdit, callActivity, ChangeActivityType.To.SubProcess));
            }
          }
        }

        //----Refactoring-Menu for Gateways----//
        if (drawElement instanceof Gateway) {
          // Gateways list five types; the separator goes into the refactoring menu before the type
          // submenu is attached, and only when at least one type is allowed.
          Gateway gateway = (Gateway) drawElement;
          BPMNGateway bpmnGateway = gateway.getModuleSpecificDataObject();

          bg = new ButtonGroup();
          changeElementTypeMenu = new ISMenu(BasePanel.getLangString("BPD.Refactoring.ContextMenu.ChangeType"));

          // The combined check mirrors the five checks below, so the separator appears exactly
          // when some radio item will be added.
          if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.ExclusiveDataBased) || BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.EventBased) || BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Inclusive) || BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Complex) || BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Parallel)) {
            refactoringMenu.addSeparator();

            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.ExclusiveDataBased)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeGatewayTypeAction(bpdEdit, gateway, BPMNGatewayType.ExclusiveDataBased), bpmnGateway.isGatewayType(BPMNGatewayType.ExclusiveDataBased), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.EventBased)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeGatewayTypeAction(bpdEdit, gateway, BPMNGatewayType.EventBased), bpmnGateway.isGatewayType(BPMNGatewayType.EventBased), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Inclusive)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeGatewayTypeAction(bpdEdit, gateway, BPMNGatewayType.Inclusive), bpmnGateway.isGatewayType(BPMNGatewayType.Inclusive), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Complex)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeGatewayTypeAction(bpdEdit, gateway, BPMNGatewayType.Complex), bpmnGateway.isGatewayType(BPMNGatewayType.Complex), bg);
            }
            if (BPDToolUtility.canUseByCurrentBPDProfile(BPMNGatewayType.Parallel)) {
              changeElementTypeMenu.addRadioButtonMenuItem(new ChangeGatewayTypeAction(bpdEdit, gateway, BPMNGatewayType.Parallel), bpmnGateway.isGatewayType(BPMNGatewayType.Parallel), bg);
            }

            // With at least one gateway type allowed the submenu always has an item, so it is
            // attached after the separator.
            if (changeElementTypeMenu.getMenuComponentCount() > 0) { refactoringMenu.add(changeElementTypeMenu); }
          }
        }
      }

      //additional refactoring-menu-items for some elements
      if (selectionModel.size() >= 1) {
        // Block replacement is offered for any non-empty selection, single or multiple, and is
        // disabled when every selected element is an artifact.
        boolean allElementsAreArtifacts = BPDUtil.allElementsAreArtifacts(selectedDrawElements);

        if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_SubProcess")) {
          // With only artifacts selected, for example just text annotations, both replacement
          // entries are listed but disabled.
          refactoringMenu.addActionMenuItem(new ReplaceBlockStructureByEmbeddedSubProcessAction(bpdEdit, selectedDrawElements), (allElementsAreArtifacts == false));
        }
        if (BPDToolUtility.canUseByCurrentBPDProfile("BPD_CallActivity")) {
          // After this point a refactoring menu still empty is removed from the popup, and the
          // diagram-template entry follows, enabled for any non-empty selection.
          refactoringMenu.addActionMenuItem(new ReplaceBlockStructureByCallActivityAction(bpdEdit, selectedDrawElements), (allElementsAreArtifacts == false));
        }  
      }

      //Remove Refactoring menu, if is has no menu-items...
      if (refactoringMenu.getMenuComponentCount() == 0) { thePopup.remove(refactoringMenu); }
      
      //Add "Create Diagram Template"
      thePopup.addActionMenuItem(new CreateDiagramTemplateAction(bpdEdit), selectionModel.size() >= 1);

      //Add "Add Lane" if a Pool is selected and this Pool has no Lanes
      if (selectionModel.size() == 1 && drawElement != null) {
        // A single selected pool gets an add-lane entry only when it has no lanes yet; pools with
        // lanes are edited through the lane popup instead.
        if (drawElement instanceof Pool) {
          Pool pool = ((Pool) drawElement);
          // A pool that reports neither horizontal nor vertical orientation gets no add-lane
          // entry.
          if ((pool.isHorizontal() || pool.isVertical()) && (pool.getPoolLanes().isEmpty())) {
            thePopup.addSeparator();
            thePopup.addActionMenuItem(new AddLaneAction(bpdEdit, pool));
          }
        }
      }
    }

    // The common edit commands close every module popup except the indicator case that returned
    // early.
    thePopup.addSeparator();
    // Remove is enabled only when an element was clicked.
    thePopup.addCommandMenuItem(bpdEdit, "Remove", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16), drawElement != null);
    // Cut and Copy are also disabled for connections, so only shapes can be put on the clipboard
    // this way.
    thePopup.addCommandMenuItem(bpdEdit, "Cut", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"), drawElement != null && !(drawElement instanceof ConnectionDrawElement));
    thePopup.addCommandMenuItem(bpdEdit, "Copy", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"), drawElement != null && !(drawElement instanceof ConnectionDrawElement));
    // Paste is always enabled, even on empty canvas.
    thePopup.addCommandMenuItem(bpdEdit, "Paste", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"));
    thePopup.addSeparator();
    thePopup.addCommandMenuItem(bpdEdit, "SelectAll");
  }

  /**
   * Most branches run a single action at once by calling actionPerformed with a null event; only
   * workflow links and link changes may open a popup instead.
   */
  @Override
  protected void handleDoubleClick(MouseEvent e, DrawSurface surface, DrawElement drawElement) {
    // Double-clicks on other surfaces do nothing, matching the popup trigger.
    if(!(surface instanceof BPDEdit)) {
      return;
    }
    
    // A workflow link either follows its only target at once or opens the link popup when several
    // targets exist.
    if(drawElement instanceof WorkflowLink) {
      handleWorkflowLinkDoubleClick(e, surface, (WorkflowLink) drawElement);
    } else if(drawElement instanceof LinkChangesElement) {
      handleLinkChangesElementDoubleClick(e, surface, (LinkChangesElement) drawElement);
    } else if(drawElement instanceof ReportsLink) {
    	// Report links use the view tool's double-click handling in edit mode as well.
    	BPDContextMenuViewTool.handleReportsLinkDoubleClick(e, surface, (ReportsLink) drawElement);
    } else if (drawElement instanceof BpmRuleIndicator) {
      // Opens the rule editor for the indicator's parent element, as the popup entry does.
      new BPDBpmRuleEditAction(surface, ((BpmRuleIndicator) drawElement).getParent()).actionPerformed(null);
    } else if (drawElement instanceof SubProcessStateChild) {
      //toggle state of collapsed/expanded SubProcess
      new ToggleSubProcessStateAction(surface, (SubProcessStateChild) drawElement).actionPerformed(null);
    } else if(drawElement instanceof ConnectionLineLabel) {
      // Labels open the properties of the element they belong to, not of the label.
      new GeneralModulePropertiesEditAction(surface, ((ConnectionLineLabel) drawElement).getParent()).actionPerformed(null);
    } else if(drawElement instanceof ElementLabel) {
      new GeneralModulePropertiesEditAction(surface, ((ElementLabel) drawElement).getParent()).actionPerformed(null);
    } else if(drawElement instanceof AbstractAnchoredIndicatorDrawElement) {
      //only refactoring indicators on connection lines open the properties
      if(drawElement instanceof RefactoringIndicator && ((RefactoringIndicator) drawElement).getParent() instanceof ConnectionLine) {
        // Other anchored indicators, and refactoring indicators not attached to a connection line,
        // ignore the double-click.
        new GeneralModulePropertiesEditAction(surface, ((RefactoringIndicator) drawElement).getParent()).actionPerformed(null);
      }
    }
    else {
      // Any other element opens its general properties; instanceof is false for null, so a null
      // element also lands here.
      new GeneralModulePropertiesEditAction(surface, drawElement).actionPerformed(null);
    }
  }

  /**
   * Counts every target of the link: configured workflow links, at most one pool link, and links
   * from other diagrams. More than one target opens the link popup; exactly one is opened
   * directly; zero does nothing.
   */
  private void handleWorkflowLinkDoubleClick(MouseEvent e, DrawSurface surface, WorkflowLink workflowLink) {
    DrawElement workflowLinkParent = workflowLink.getParent();
    BPDDrawElementValue workflowLinkParentDrawElementValue = (BPDDrawElementValue) workflowLinkParent.getDrawElementValue();
    if(workflowLinkParentDrawElementValue != null) {
      int numberOfConfiguredWorkflowsLinks = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinksCount();
      // A pool link counts as one target when present and zero otherwise.
      int numberOfPoolLinks = workflowLinkParentDrawElementValue.existsPoolLinkData() ? 1 : 0;
      int numberOfOtherLinkedBPDs = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDataCount();
      
      // With 1 configured link and 1 other-diagram link the sum is 2, so the user chooses from the
      // same popup that a right-click shows.
      if(numberOfConfiguredWorkflowsLinks + numberOfPoolLinks + numberOfOtherLinkedBPDs > 1) {
        handlePopupTrigger(e, surface, workflowLink);
      } else {
        // The tag is read only on the direct-open path, where it is passed to the single action.
        String currentWorkflowTag = surface.getCurrentWorkflowIdentifier().getWorkflowTag();
        
        // The sum is at most 1 here, so at most one of the counts is 1 and the else-if chain opens
        // exactly that target.
        if(numberOfConfiguredWorkflowsLinks == 1) {
          // The iterator's first element is the only configured link, since the count is 1.
          WorkflowLinkData workflowLinkData = 
              workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator().next(); 
          // Ctrl turns the double-click into edit instead of show; configured links open with
          // Direction.DOWN.
          if(e.isControlDown()) {
            (new EditAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN)).actionPerformed(null);
          } else {
            (new ShowAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN)).actionPerformed(null);
          }
        } else if(numberOfPoolLinks == 1) {
          // Reached only when there is no configured link, so the pool link is the single target.
          LinkData poolLinkData = workflowLinkParentDrawElementValue.getPoolLinkData(); 
          if(e.isControlDown()) {
            (new EditAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN)).actionPerformed(null);
          } else {
            (new ShowAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN)).actionPerformed(null);
          }
        } else if(numberOfOtherLinkedBPDs == 1) {
          // A link from another diagram is the single target here and opens with Direction.UP,
          // like its popup entry.
          LinkData linkDataFromOtherBPD = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas().get(0); 
          // The Ctrl key chooses between editing and just showing the other diagram, as in the
          // branches above.
          if(e.isControlDown()) {
            (new EditAnotherWorkflowAction(linkDataFromOtherBPD, currentWorkflowTag, DiagramPopupHelper.Direction.UP)).actionPerformed(null);
          } else {
            (new ShowAnotherWorkflowAction(linkDataFromOtherBPD, currentWorkflowTag, DiagramPopupHelper.Direction.UP)).actionPerformed(null);
          }
        }
      }
    }
  }

	/**
	 * Builds a fresh popup with the same entries as the right-click menu and shows it at the
	 * event, so both gestures give the same choices; it may be shown empty if
	 * addLinkChangesElementMenu adds nothing.
	 */
	public static void handleLinkChangesElementDoubleClick(MouseEvent e, DrawSurface surface, LinkChangesElement linkChangesElement) {
		ISPopupMenu thePopup = new ISPopupMenu();
		addLinkChangesElementMenu(thePopup, surface, linkChangesElement);
		thePopup.show(e);
	}
}
