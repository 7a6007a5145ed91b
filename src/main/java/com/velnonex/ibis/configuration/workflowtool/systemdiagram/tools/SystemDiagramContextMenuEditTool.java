package com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.ServerModuleEditAction;
import com.velnonex.ibis.configuration.module.actions.ShowTechnicalModuleSettingsAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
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
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkEditAction;
import com.velnonex.ibis.configuration.workflowtool.links.actions.WorkflowLinkRemoveAction;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.ConnectSDElementsAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.DeletePartnerManagementSettingsAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.EditPartnerManagementSettingsAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.EditResourceSettingsAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflow;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

/**
 * Returns a Popup for DrawSurfaces of System Diagram, when a real mouse click
 * (e.g. Right-click) is registered
 */
public class SystemDiagramContextMenuEditTool extends AbstractContextMenuTool {

	/**
	 * A null element (a click on empty space) fails every instanceof check and falls through to
	 * addModulePopup, which handles null. A ConnectionLineLabel is routed to its parent line, so
	 * the label and the line offer the same menu.
	 */
	@Override
	protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
	{
		//We have an isEditable-Case. We get the corresponding Popups
		ISPopupMenu thePopup = new ISPopupMenu();
		if (drawElement instanceof  ConnectionLine)
		{
			//Add all ConnectionLine-specific Popups
			addConnectionLinePopup(thePopup, e, drawSurface, (ConnectionLine)drawElement);
		}
		else if (drawElement instanceof ConnectionLineLabel)
		{
			//Add all ConnectionLineLabel-specific Popups
			addConnectionLinePopup(thePopup, e, drawSurface, ((ConnectionLineLabel)drawElement).getParent());
		}
		else if (drawElement instanceof ResourceLink)
		{
			//Add all ResourceLink-specific Popups
			addResourceLinkPopup(thePopup, e, drawSurface, (ResourceLink)drawElement);
		}
		else if (drawElement instanceof ElementLabel)
		{
			//Add all ElementLabel-specific Popups
			addElementLabelPopup(thePopup, drawSurface, (ElementLabel)drawElement);
		}
		else if (drawElement instanceof WorkflowLink)
		{
			addWorkflowLinkPopup(thePopup, e, drawSurface, (WorkflowLink) drawElement);
		} 
		else 
		{
			//Add all default Popups
			addModulePopup(thePopup, e, drawSurface, drawElement);
		}
		
		//Show the Popup
		thePopup.show(e);
	}

	/**
   * Builds ElementLabel specific Popup - ElementLabel extends DrawElement
   * 
   * @param thePopup
   *            {@link ISPopupMenu}
   * @param drawSurface
   *            {@link DrawSurface}
   * @param elementLabel
   *            {@link ElementLabel}
   */
  private void addElementLabelPopup(ISPopupMenu thePopup,
      DrawSurface drawSurface, ElementLabel elementLabel) {
    // A null label adds nothing, leaving an empty popup.
    if (elementLabel != null) {
      // add general module properties edit action for the label's parent
      thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(
          drawSurface, elementLabel.getParent()));
    }
  }

  /**
   * Builds ConnectionLine specific Popup - ConnectionLine extends
   * DrawElement
   * 
   * @param thePopup
   *            {@link ISPopupMenu}
   * @param e
   *            {@link MouseEvent}
   * @param drawSurface
   *            {@link DrawSurface}
   * @param connectionLine
   *            {@link ConnectionLine}
   */
  private void addConnectionLinePopup(ISPopupMenu thePopup, MouseEvent e,
      DrawSurface drawSurface, ConnectionDrawElement connectionLine) {
    thePopup.addActionMenuItem(new RemoveConnectionLineAction(drawSurface,
        connectionLine));
    // Add menu to create new element
    thePopup.addSeparator();
    // The line itself is passed as the context for creating a new element.
    addCreateNewElementMenu(thePopup, e, drawSurface, connectionLine);
    thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(
        drawSurface, connectionLine));

    // Add "Select all" command
    thePopup.addSeparator();
    thePopup.addCommandMenuItem(drawSurface, "SelectAll");
  }

  /**
   * Builds ResourceLink specific Popup - ResourceLink extends DrawElement
   * 
   * @param thePopup
   *            {@link ISPopupMenu}
   * @param e
   *            {@link MouseEvent}
   * @param drawSurface
   *            {@link DrawSurface}
   * @param resourceLink
   *            {@link ResourceLink}
   */
  private void addResourceLinkPopup(ISPopupMenu thePopup, MouseEvent e,
      DrawSurface drawSurface, ResourceLink resourceLink) {
    String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier()
        .getWorkflowTag();
    // A null value skips both the resource and drill-down sections.
    ResourceLinkValue resourceLinkValue = (ResourceLinkValue) resourceLink
        .getDrawElementValue();

    // add resource links if they are existing
    if (resourceLinkValue != null) {
      // set resource links popup menu entries
      if (resourceLinkValue.existLinkedResources()) {
        ArrayList<String> linkedResources = resourceLinkValue
            .getResourcesLinked();
        for (String linkedResourceName : linkedResources) {
          // add the current linked resources to the menu
          ISMenu resourceMenu = new ISMenu(
              linkedResourceName,
              ImageServer.getInstance().getImageIcon(
                  "16x16/colored/leaf_sysc_active_16.png"));
          thePopup.add(resourceMenu);
          // This is null when no module editor panel exists or the resource name has no tree node.
          // The settings and edit entries are then left out, but the usage menu is still added.
          final ModuleTreeNode moduleTreeNode;
          // get the module of the linked resources
          if (BasePanel.getModuleEditorPanel() != null) {
            moduleTreeNode = BasePanel.getModuleEditorPanel()
                .getServerModuleTree().findModuleTreeNode(linkedResourceName);
          } else {
            moduleTreeNode = null;
          }

          // add contextmenu entry for showing the module technical
          // settings
          if (moduleTreeNode != null) {
            resourceMenu.add(getShowModuleSettingsAction(moduleTreeNode));
          }

          // add contextmenu entry for editing the module properties
          // only if module can be edited
          if (moduleTreeNode != null
              && ModuleHelper
                  .hasCurrentUserManagementRightsFor(moduleTreeNode)
              && CurrentUser.canUsePlugin(moduleTreeNode.getPluginName())) {
            // Editing needs both management rights on the module and permission for its plugin.
            // Viewing technical settings above needs neither.
            resourceMenu.add(getServerModuleEditAction(moduleTreeNode));
          }

          // show context menu item for seeing the usage of the
          // module
          JMenu workflows = BaseModuleTree
              .getWorkflowMenu(
                  BasePanel
                      .getLangString("SystemDiagram.linkedresources.showusage.menu"),
                  linkedResourceName);
          // The usage menu is added only when one is returned for this resource name.
          if (workflows != null) {
            resourceMenu.add(workflows);
          }

        }
      }

      // set resource drill in links popup menu entries
      if (resourceLinkValue.getPoolLinksContainer().hasLinkDatas()) {
        // Add drill downs
        thePopup.addSeparator();
        for (LinkData poolLinkData : resourceLinkValue.getPoolLinksContainer()
            .getLinkDatas()) {
          // Holding Ctrl when the menu opens offers editing the linked workflow instead of just
          // showing it. Resource drill links always point UP.
          if (e.isControlDown())
            thePopup.addActionMenuItem(new EditAnotherWorkflowAction(
                poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
          else
            thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(
                poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
        }
      }
    }
  }

  /**
   * Returns an anonymous Action for showing the technical Module settings.
   * 
   * @param moduleTreeNode
   *            {@link ModuleTreeNode}
   * @return {@link ShowTechnicalModuleSettingsAction}
   */
  private ShowTechnicalModuleSettingsAction getShowModuleSettingsAction(
      final ModuleTreeNode moduleTreeNode) {
    return new ShowTechnicalModuleSettingsAction() {
      @Override
      public ModuleData getSelectedModuleData() {
        // This is evaluated when the action asks for its data, not when the menu is built. It
        // yields null for a node that is not a module or whose data the user may not access.
        if (moduleTreeNode != null && moduleTreeNode.isModule()) {
          ModuleData moduleData = moduleTreeNode.getModuleData();
          if (moduleData.isAccessibleByUser()) {
            return moduleData;
          }
        }
        return null;
      }
    };
  }

  /**
   * Returns an anonymous Action for editing the Module properties
   * 
   * @param moduleTreeNode
   *            {@link ModuleTreeNode}
   * 
   * @return {@link ServerModuleEditAction}
   */
  private ServerModuleEditAction getServerModuleEditAction(
      final ModuleTreeNode moduleTreeNode) {
    // The module editor panel is not null here, because this is only called when moduleTreeNode is
    // not null, which needs the panel to exist.
    return new ServerModuleEditAction(BasePanel.getModuleEditorPanel()
        .getServerModuleTree(), true) {

      @Override
      protected List<ModuleTreeNode> getSelectedModuleTreeNodes() {
        // This is a one-element list holding the captured node, so the edit action works on this
        // resource's module regardless of what is selected in the module tree.
        List<ModuleTreeNode> selectedModules = new ArrayList<ModuleTreeNode>(1);
        selectedModules.add(moduleTreeNode);
        return selectedModules;
      }
    };
  }

  /**
   * Builds Module specific Popup - Modules extend DrawElement
   * 
   * @param thePopup
   *            {@link ISPopupMenu}
   * @param e
   *            {@link MouseEvent}
   * @param drawSurface
   *            {@link DrawSurface}
   * @param drawElement
   *            {@link DrawElement}
   */
  private void addModulePopup(ISPopupMenu thePopup, MouseEvent e,
      DrawSurface drawSurface, DrawElement drawElement) {
    // get the current selection
    SelectionModel selectionModel = drawSurface.getSelectionModel();
    ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll();

    // The new-element submenu comes first, so it heads the popup when it applies.
    appendModuleNewActionToPopupMenu(thePopup, e, drawSurface, drawElement,
        selectionModel);
    appendModuleConnectionLineActionsToPopupMenu(thePopup, drawSurface,
        selectionModel, selectedDrawElements);
    // Properties and image actions need exactly one selected element and an element under the
    // cursor. With several elements selected they are omitted.
    if (selectionModel.size() == 1 && drawElement != null) {
      thePopup.addActionMenuItem(new GeneralModulePropertiesEditAction(
          drawSurface, drawElement));
      if (drawElement instanceof RepositoryImage) {
        thePopup.addActionMenuItem(new ChooseRepositoryImageAction(drawSurface,
            (RepositoryImage) drawElement,
            "/Global/System/Diagram Images/System Diagram"));
        thePopup.addActionMenuItem(new RestoreOriginalRepositoryImageSizeAction(
            drawSurface, (RepositoryImage) drawElement));
      }
    }

    StyleableDrawElementUtil.addContextMenu(thePopup, drawSurface,
        drawElement, selectedDrawElements);

    // ALIGNMENT SUPPORT:
    ArrangeDrawElementsUtil.addContextMenu(thePopup, drawSurface, drawElement,
        selectedDrawElements);

    // Resource and partner management entries follow the same single-selection rule as the
    // properties entry above.
    if (selectionModel.size() == 1 && drawElement != null) {
      // edit the resource settings of the selected system diagram shape
      if (drawElement instanceof ResourceLinkParentDrawElement) {
        thePopup.addActionMenuItem(new EditResourceSettingsAction(drawSurface,
            drawElement));
      }

      // custom menu entries for Partner Management
      if (drawElement instanceof CommunicationCloud) {
        thePopup.addActionMenuItem(new EditPartnerManagementSettingsAction(
            drawSurface, (CommunicationCloud) drawElement));

        // Delete is offered only when the cloud already has settings stored on its value.
        if (PartnerManagementSettings.existSettings(drawElement
            .getDrawElementValue())) {
          thePopup.addActionMenuItem(new DeletePartnerManagementSettingsAction(
              drawSurface, (CommunicationCloud) drawElement));
        }
      }
    }

    thePopup.addSeparator();
    // Remove needs an element under the cursor. Cut and Copy are also disabled for connection
    // elements. Paste takes no enable flag here.
    thePopup.addCommandMenuItem(drawSurface, "Remove",
        ImageServer.getInstance().getImageIcon(
            IconConstants.CONTEXT_MENU_DELETE_16), drawElement != null);
    thePopup.addCommandMenuItem(drawSurface, "Cut",
        ImageServer.getInstance().getImageIcon(
            "16x16/colored/context-menu_mini-cut_16.png"), (drawElement != null && !(drawElement instanceof ConnectionDrawElement)) ? true : false);
    thePopup.addCommandMenuItem(drawSurface, "Copy",
        ImageServer.getInstance().getImageIcon(
            "16x16/colored/context-menu_mini-copy_16.png"), (drawElement != null && !(drawElement instanceof ConnectionDrawElement)) ? true : false);
    thePopup.addCommandMenuItem(drawSurface, "Paste",
        ImageServer.getInstance().getImageIcon(
            "16x16/colored/context-menu_mini-paste_16.png"));

    thePopup.addSeparator();
    thePopup.addCommandMenuItem(drawSurface, "SelectAll");
  }

  /**
	 * appends ConnectionLine specific Actions to context menu
	 * @param thePopup {@link ISPopupMenu}
	 * @param drawSurface {@link DrawSurface}
	 * @param selectionModel {@link SelectionModel}
	 * @param selectedDrawElements {@link ArrayList} with {@link DrawElement} objects
	 */
	private void appendModuleConnectionLineActionsToPopupMenu (ISPopupMenu thePopup, DrawSurface drawSurface, SelectionModel selectionModel, ArrayList<DrawElement> selectedDrawElements) {
	  // Only create connection if exactly 2 elements are selected
	  if (selectionModel.size() == 2) {
	    // Try to get both selected elements
	    DrawElement source = selectedDrawElements.get(0);
	    // The first entry of the selection list becomes the source and the second the target. The
	    // connect action therefore follows the selection model's ordering.
	    DrawElement target = selectedDrawElements.get(1);
	    // Now check if the line exists
	    ConnectionLine connectionLine = drawSurface.getConnectionLine(source, target);
	    // An existing line between the two elements is only offered for removal. A new connection
	    // is offered only when the first element may act as a source and the second as a target.
	    if(connectionLine != null){
	      // If the line exists, then offer the user to remove it.
	      thePopup.addActionMenuItem(new RemoveConnectionLineAction(drawSurface, connectionLine));
	    } else if ( (source instanceof ConnectableAsSourceDrawElement) && (target instanceof ConnectableAsTargetDrawElement) ) {
	      // If the line does not exist, and both element may be connected
	      // the context menu for connection the elements is added
	      thePopup.addActionMenuItem(
	          new ConnectSDElementsAction(drawSurface, source, target));
	    }
	  }
	}
	
	/**
	 * appends the menu for creating new elements to System Diagram context menu
	 * @param thePopup {@link ISPopupMenu}
	 * @param e {@link MouseEvent}
	 * @param drawSurface {@link DrawSurface}
	 * @param drawElement {@link DrawElement}
	 * @param selectionModel {@link SelectionModel}
	 */
	private void appendModuleNewActionToPopupMenu (ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, DrawElement drawElement, SelectionModel selectionModel) {
	  //Offer creating new elements on an empty selection, on frames and on partners
    if (selectionModel.size() == 0 || drawElement instanceof Frames || (drawElement instanceof Partner)) {
		  // drawElement may be null here when the selection is empty, which places the new element
		  // on the surface itself.
		  addCreateNewElementMenu(thePopup, e, drawSurface, drawElement);
		  thePopup.addSeparator();
		}
	}

	@Override
	protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement) 
	{
		// Resource and workflow links reuse the view tool's handling. Labels open the properties
		// of the element they belong to.
		if (drawElement instanceof ResourceLink)
		{
			SystemDiagramContextMenuViewTool.handleResourceLinkDoubleClick(e, drawSurface, (ResourceLink)drawElement);
		}
		else if (drawElement instanceof WorkflowLink)
		{
			SystemDiagramContextMenuViewTool.handleWorkflowLinkDoubleClick(e, drawSurface, (WorkflowLink)drawElement);
		}
		else if (drawElement instanceof ConnectionLineLabel)
		{
			// The action is run directly, without a menu event, so the dialog opens immediately on
			// double click.
			new GeneralModulePropertiesEditAction(drawSurface, ((ConnectionLineLabel)drawElement).getParent()).actionPerformed(null);
		}
		else if (drawElement instanceof ElementLabel)
		{
			new GeneralModulePropertiesEditAction(drawSurface, ((ElementLabel)drawElement).getParent()).actionPerformed(null);
		}
		
		//In all other cases open the edit properties dialog
		else
		{
			// A null element also lands here and is passed to the properties action unchanged.
			new GeneralModulePropertiesEditAction(drawSurface, drawElement).actionPerformed(null);
		}
	}
	
	/**
	 * Edit and remove submenus list the workflow link data stored on the parent element's value,
	 * not on the link shape itself.
	 */
	private void addWorkflowLinkPopup(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, WorkflowLink workflowLink)
	{
		DrawElement workflowLinkParent = workflowLink.getParent();
		SystemDiagramDrawElementValue parentDrawElementValue = (SystemDiagramDrawElementValue)workflowLinkParent.getDrawElementValue();
		if ((parentDrawElementValue != null) && (parentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()))
		{
			JMenu editWorkflowSubMenu = thePopup.addMenu("DiagramLink.Edit");
			JMenu removeWorkflowLinkSubMenu = thePopup.addMenu("DiagramLink.Remove");
			// Each link data gets one entry in both submenus, and all entries share the same link
			// shape.
			for (WorkflowLinkData workflowLinkData : parentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator())
			{
				editWorkflowSubMenu.add(new WorkflowLinkEditAction(drawSurface, workflowLink, workflowLinkData));
				removeWorkflowLinkSubMenu.add(new WorkflowLinkRemoveAction(drawSurface, workflowLink, workflowLinkData));
			}
		}
		
		/* build menu entries for referencable twfs (if partner managament is used) */
		thePopup.addSeparator();
    if (PartnerManagementSettings.existSettings(parentDrawElementValue)) {
      PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings(
          parentDrawElementValue);
      if (!partnerManagementSettings.getReferencableWorkflows().isEmpty()) {
        for (ReferencableWorkflow referencableTWF : partnerManagementSettings
            .getReferencableWorkflows().getAll()) {
          LinkData twfLink = referencableTWF.getLinkData();
          String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
          // Holding Ctrl switches to the edit action, as for resource links. Referencable
          // workflows are drill-downs, so the direction is DOWN.
          if (e.isControlDown()) {
            thePopup.addActionMenuItem(new EditAnotherWorkflowAction(
                twfLink, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
          } else {
            thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(
                twfLink, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
          }
        }
      }
    }
	}
}
