/*
 * Builds the right-click menu and the double-click response for elements of an organigram diagram
 * being edited. handlePopupTrigger picks one helper by the runtime type of the element under the
 * mouse. That helper appends items to a single fresh ISPopupMenu, which is shown only after it
 * returns. Resource links and workflow-link double-clicks are handed to static helpers of
 * OrganigramContextMenuViewTool, while other double-clicks open the general properties editor
 * directly. In the module menu, the draw surface's current selection decides which structural
 * items appear: connect, remove connection, and user or process-role assignment.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.tools;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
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
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkRemoveAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.AssignProcessRoleAction;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.AssignUserAction;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.ConnectOrgElementsAction;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.RemoveProcessRoleAssignmentAction;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.RemoveUserAssignmentAction;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgUnit;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenu;

public class OrganigramContextMenuEditTool extends AbstractContextMenuTool {

	/**
	 * The instanceof chain is tested top-down and the first match wins. Anything that matches none
	 * of the branches, including a null element from a click on empty canvas, falls into
	 * addModulePopup, which guards its element-specific items with drawElement != null checks.
	 */
	@Override
	protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface,
			DrawElement drawElement) {
		ISPopupMenu thePopup = new ISPopupMenu();
		if (drawElement instanceof ResourceLink) {
			OrganigramContextMenuViewTool.addResourceLinkPopup(thePopup, e, drawSurface,
					(ResourceLink) drawElement);
		} else if (drawElement instanceof WorkflowLink) {
			addWorkflowLinkPopup(e, thePopup, drawSurface,
					(WorkflowLink) drawElement);
		} else if (drawElement instanceof ConnectionLine) {
			addConnectionLinePopup(thePopup, e, drawSurface, (ConnectionLine) drawElement);
		} else if (drawElement instanceof ConnectionLineLabel) {
			// A label on a connection line gets exactly the menu of the line that owns it, reached
			// through getParent().
			addConnectionLinePopup(thePopup, e, drawSurface, ((ConnectionLineLabel) drawElement).getParent());
		} else if (drawElement instanceof ElementLabel) {
			addElementLabelPopup(thePopup, drawSurface, (ElementLabel) drawElement);
		} else {
			addModulePopup(thePopup, e, drawSurface, drawElement);
		}
		
		// The menu is shown only once every helper has finished adding its items.
		thePopup.show(e);
	}

	private void addElementLabelPopup(ISPopupMenu thePopup,
			DrawSurface drawSurface, ElementLabel elementLabel) {
		
		// From handlePopupTrigger only an element that passed instanceof ElementLabel arrives, so
		// it is never null there; a null argument would simply leave the menu without this item.
		if (elementLabel != null) {
			thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, elementLabel.getParent()));
		}
		
	}

	/**
	 * The menu entries come from the link data stored on the link's parent element, not on the
	 * WorkflowLink shape itself.
	 */
	private static void addWorkflowLinkPopup(MouseEvent e,
			ISPopupMenu thePopup, DrawSurface drawSurface,
			WorkflowLink workflowLink) {
		DrawElement workflowLinkParent = workflowLink.getParent();
		// The cast requires the parent's value to be an OrganigramDrawElementValue; any other
		// value type throws ClassCastException before a menu item is added.
		OrganigramDrawElementValue workflowLinkParentDrawElementValue = (OrganigramDrawElementValue) workflowLinkParent.getDrawElementValue();
		if (workflowLinkParentDrawElementValue instanceof WorkflowLinkDataSupport) {
			// workflow links
			if (workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()) {
				// Both submenus are created only when at least one workflow link exists. Each
				// WorkflowLinkData then gets one edit and one remove entry in iterator order, so
				// the two submenus list the same links in the same order.
				JMenu editWorkflowSubmenu = thePopup.addMenu("DiagramLink.Edit");
				JMenu removeWorkflowLinkSubmenu = thePopup.addMenu("DiagramLink.Remove");
				for (WorkflowLinkData workflowLinkData : workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
					editWorkflowSubmenu.add(new WorkflowLinkEditAction(drawSurface, workflowLink, workflowLinkData));
					removeWorkflowLinkSubmenu.add(new WorkflowLinkRemoveAction(drawSurface, workflowLink, workflowLinkData));
				}
			}
		}
		
		// The separator is added unconditionally, even when neither link section contributes
		// items.
		thePopup.addSeparator();
		
		if (workflowLinkParentDrawElementValue instanceof LinkDataSupport) {
			// links to other workflows
			if (workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas()) {
				// The tag of the workflow currently open is passed to every navigation action,
				// together with Direction.UP.
				String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
				for (LinkData linkData : workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas()) {
					// Holding Ctrl while opening the menu turns each link entry from a show action
					// into an edit action; there is one entry per LinkData either way.
					if (e.isControlDown()) {
						thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
					} else {
						thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
					}
				}
			}
		}
	}

	/**
	 * The parameter type is ConnectionDrawElement so that both a clicked ConnectionLine and the
	 * parent of a clicked ConnectionLineLabel can be passed.
	 */
	private void addConnectionLinePopup(ISPopupMenu thePopup,
			MouseEvent e, DrawSurface drawSurface, ConnectionDrawElement connectionLine) {
		thePopup.addActionMenuItem(new RemoveConnectionLineAction(drawSurface, connectionLine));
		thePopup.addSeparator();
		addCreateNewElementMenu(thePopup, e, drawSurface, connectionLine);
		thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, connectionLine));
		thePopup.addSeparator();

		// SelectAll is a command name that drawSurface resolves into a menu item.
		thePopup.addCommandMenuItem(drawSurface, "SelectAll");
		
	}
	
	private void addModulePopup(ISPopupMenu thePopup,
			MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) {
		SelectionModel selectionModel = drawSurface.getSelectionModel();
		// This snapshot of the selection feeds the two-element connect logic and the style and
		// arrange helpers.
		ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll();

		// If there is no element selected or the popup was opened on a frame
		if ((selectionModel.size() == 0) || (drawElement instanceof Frames)) {
			addCreateNewElementMenu(thePopup, e, drawSurface, drawElement);
			thePopup.addSeparator();
		}
		
		// If two elements are selected
		if (selectionModel.size() == 2) {
			// Source and target follow the order of the selection list. For example, selecting an
			// OrgPerson and then an OrgRole reaches the person-to-role branch, while the reverse
			// order reaches the role-to-anything branch. The existing-connection lookup is also
			// made in this source-to-target order.
			DrawElement source = selectedDrawElements.get(0);
			DrawElement target = selectedDrawElements.get(1);
			ConnectionLine con = drawSurface.getConnectionLine(source, target);
			if (con != null) {
				thePopup.addActionMenuItem(new RemoveConnectionLineAction(drawSurface, con));
			} else if (((source instanceof OrgUnit) || (source instanceof OrgChiefRole) || (source instanceof OrgRole)) &&
					((target instanceof OrgUnit) || (target instanceof OrgRole) || (target instanceof OrgChiefRole) || (target instanceof OrgPerson) || (target instanceof OrgSubstitutePerson))) {
				// A unit, chief role or role may be connected to any of the five organigram
				// element types.
				thePopup.addActionMenuItem(new ConnectOrgElementsAction((OrganigramDrawSurface) drawSurface, source, target));
			} else if (((source instanceof OrgPerson) || (source instanceof OrgSubstitutePerson)) && ((target instanceof OrgRole) || (target instanceof OrgChiefRole))){
				// Persons and substitute persons may only be connected to roles or chief roles.
				// Any other pair, such as a person to a unit, gets no connect item.
				thePopup.addActionMenuItem(new ConnectOrgElementsAction((OrganigramDrawSurface) drawSurface, source, target));
			}
		}
		
		// If exactly one element is selected
		if ((selectionModel.size() == 1) && (drawElement != null)) {
			// This acts on the element under the mouse, which is not necessarily the single
			// element held in the selection model.
			thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(drawSurface, drawElement));
			
			if (drawElement instanceof RepositoryImage) {
				// The image chooser is limited to the repository folder given by this path.
				thePopup.addActionMenuItem(new ChooseRepositoryImageAction(drawSurface, (RepositoryImage) drawElement, "/Global/System/Diagram Images/Organigram"));
				thePopup.addActionMenuItem(new RestoreOriginalRepositoryImageSizeAction(drawSurface, (RepositoryImage) drawElement));
			}
		}
		
		// Both helpers receive the clicked element and the full selection, and append their own
		// style and arrange items.
		StyleableDrawElementUtil.addContextMenu(thePopup, drawSurface, drawElement, selectedDrawElements);
		ArrangeDrawElementsUtil.addContextMenu(thePopup, drawSurface, drawElement, selectedDrawElements);
		
		// assign users to persons and process roles to roles.
		if (selectionModel.size() == 1 && (drawElement != null)) {
			// The same cast rule as for workflow links applies: a value that is not an
			// OrganigramDrawElementValue throws here.
			OrganigramDrawElementValue drawElementValue = (OrganigramDrawElementValue) drawElement.getDrawElementValue();

			if (drawElement instanceof OrgPerson || drawElement instanceof OrgSubstitutePerson) {
				// The two checks are complementary, so at most one item is offered: assign when
				// the person has no assignment, remove when it has one.
				if (!drawElementValue.existsAssignment()) {
					thePopup.addActionMenuItem(new AssignUserAction((OrganigramDrawSurface) drawSurface, drawElement, drawElementValue));
				}

				if (drawElementValue.existsAssignment()) {
					thePopup.addActionMenuItem(new RemoveUserAssignmentAction(drawSurface, drawElement, drawElementValue));
				}
			}
			
			// Process-role items appear only when the current user may use the Task Generator
			// plugin.
			if ((drawElement instanceof OrgRole || drawElement instanceof OrgChiefRole) && (CurrentUser.canUsePlugin("Task Generator"))) {
				// Assigning also requires at least one process profile name; with an empty list
				// only the remove item can appear.
				if (!drawElementValue.existsAssignment() && !(BasePanel.myProfileEngine.getProcessProfileNames().isEmpty()))
					thePopup.addActionMenuItem(new AssignProcessRoleAction(drawSurface, drawElement, drawElementValue));

				if (drawElementValue.existsAssignment()) {
					thePopup.addActionMenuItem(new RemoveProcessRoleAssignmentAction(drawSurface, drawElement, drawElementValue));
				}
			}
		}
		
		thePopup.addSeparator();
		// Remove is enabled only when the menu was opened on an element, not on empty canvas.
		thePopup.addCommandMenuItem(drawSurface, "Remove", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16),
				drawElement != null);
		
		// Cut and Copy are disabled on empty canvas and on connection elements.
		thePopup.addCommandMenuItem(drawSurface, "Cut", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"),
				((drawElement != null) && (!(drawElement instanceof ConnectionDrawElement))));
		thePopup.addCommandMenuItem(drawSurface, "Copy", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"),
				((drawElement != null) && (!(drawElement instanceof ConnectionDrawElement))));
		// Paste gets no enabling condition in this call.
		thePopup.addCommandMenuItem(drawSurface, "Paste", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"));
		
		thePopup.addSeparator();
		thePopup.addCommandMenuItem(drawSurface, "SelectAll");
	}

	/**
	 * Dispatch mirrors handlePopupTrigger, but a plain ConnectionLine reaches the last branch and
	 * opens its own properties. Each editor action is run at once through actionPerformed(null),
	 * without an ActionEvent.
	 */
	@Override
	protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface,
			DrawElement drawElement) {
		if (drawElement instanceof ResourceLink) {
			OrganigramContextMenuViewTool.handleResourceLinkDoubleClick(e, drawSurface,
					(ResourceLink) drawElement);
		} else if (drawElement instanceof WorkflowLink) {
			OrganigramContextMenuViewTool.handleWorkflowLinkDoubleClick(e, drawSurface,
					(WorkflowLink) drawElement);
		} else if (drawElement instanceof ConnectionLineLabel) {
			new GeneralModulePropertiesEditAction(drawSurface, ((ConnectionLineLabel) drawElement).getParent()).actionPerformed(null);
		} else if (drawElement instanceof ElementLabel) {
			new GeneralModulePropertiesEditAction(drawSurface, ((ElementLabel) drawElement).getParent()).actionPerformed(null);
		} else {
			new GeneralModulePropertiesEditAction(drawSurface, drawElement).actionPerformed(null);
		}
	}

}
