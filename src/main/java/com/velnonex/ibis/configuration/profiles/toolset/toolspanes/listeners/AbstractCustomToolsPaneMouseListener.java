/*
 * Shows a context menu on a right-click within a custom tools pane. A right-clicked tool button is
 * marked selected, and a right-clicked tool group becomes selected after every group is
 * deselected. The menu then collects the pane's edit, append and delete actions, adding each one
 * only when the pane returns it; edit and delete items are added with the result of their canEdit
 * or canDelete check. Subclasses supply the pane and may add items through addAppendActions.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomToolsPaneHelper;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.AppendToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolButtonAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.EditToolGroupAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * This class implements <code>MouseListener</code> and it supplies the
 * <code>ToolButton</code>, <code>ToolButtonGroup</code> and
 * <code>CustomToolsPane</code> with mouse events.
 */
public abstract class AbstractCustomToolsPaneMouseListener extends MouseAdapter {

	public abstract I_CustomToolsPane getCustomToolsPane();

	// ##################################### DEFAULT ACTIONS #####################################

	@Override
	public void mouseClicked(MouseEvent evt) {
		if ( SwingUtilities.isRightMouseButton(evt) ) {
			Component comp = evt.getComponent();
			// Selection is changed before the menu is built, so the canEdit and canDelete results
			// are computed afterwards.
			if (comp instanceof ToolButtonContainer.ToolButton) {
				ToolButtonContainer.ToolButton toolButton = (ToolButtonContainer.ToolButton) comp;
				toolButton.setSelected(true);
			}
			else if (comp instanceof ToolButtonGroup) {
				// Other groups are deselected first so that only the clicked group stays selected;
				// the tool-button branch does not clear other selections.
				CustomToolsPaneHelper.deselectToolButtonGroups(getCustomToolsPane());
				ToolButtonGroup toolButtonGroup = (ToolButtonGroup) comp;
				toolButtonGroup.setSelected(true);
			}

			ISPopupMenu popup = new ISPopupMenu();

			EditToolGroupAction editAction = getCustomToolsPane().getEditToolGroupAction();
			if (editAction != null) {
				// The item is added together with the result of canEdit, evaluated once when the
				// menu opens.
				popup.addActionMenuItem(editAction, editAction.canEdit());
			}

			AppendToolGroupAction appendAction = getCustomToolsPane().getAppendToolGroupAction();
			if (appendAction != null) {
				popup.addSeparator();
				popup.addActionMenuItem(appendAction);
			}

			// Items from subclasses appear after the append item and before the delete section.
			addAppendActions(popup);

			DeleteToolGroupAction deleteToolGroupAction = getCustomToolsPane().getDeleteToolGroupAction();
			DeleteToolButtonAction deleteToolButtonAction = getCustomToolsPane().getDeleteToolButtonAction();
			// A single separator precedes the delete items and is added only when at least one of
			// the two delete actions exists.
			if (deleteToolButtonAction != null || deleteToolGroupAction != null) {
				popup.addSeparator();
				if (deleteToolButtonAction != null) {
					popup.addActionMenuItem(deleteToolButtonAction, deleteToolButtonAction.canDelete());
				}
				if (deleteToolGroupAction != null) {
					popup.addActionMenuItem(deleteToolGroupAction, deleteToolGroupAction.canDelete());
				}
			}

			// The popup is shown for the triggering event; other mouse buttons never reach this
			// point.
			popup.show(evt);
		}
	}

	/**
	 * May be overriden by extending classes to add more actions to the popup.
	 * @param popup 
	 */
	protected void addAppendActions(ISPopupMenu popup) {
		// may be overridden
	}

}
