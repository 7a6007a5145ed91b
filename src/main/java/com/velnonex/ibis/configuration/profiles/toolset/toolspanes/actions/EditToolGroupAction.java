/*
 * Lets the user rename the selected tool group in each language, from the menu entry or the Enter
 * key. perform takes the selected ToolButtonGroup and looks up its profile group with
 * CustomToolsPaneHelper.getProfileGroup by title. An EditToolGroupDialog then opens, prefilled
 * with that group's names and given the titles of the pane's other groups. On confirm, the
 * returned names are written into the profile group and the button group's title is reset from it.
 * canEdit enables the action only when such a profile group is found.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomToolsPaneHelper;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.dialogs.EditToolGroupDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfileGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.utils.VelnonexException;
import com.l2fprod.common.swing.JTaskPaneGroup;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public abstract class EditToolGroupAction extends AbstractToolsetAction {

	private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(
			IconConstants.CONTEXT_MENU_EDIT);

	public EditToolGroupAction() {
		super(BasePanel.getLangString("EditToolGroupAction.Name") + "...", ICON);
		setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// canEdit has already confirmed a selected group with a matching profile group, so
		// editToolGroup can use both without null checks.
		if (isEnabled() && canEdit()) {
			ToolButtonGroup buttonGroup = getCustomToolsPane().getSelectedToolButtonGroup();
			this.editButtonGroup(buttonGroup);
		}

	}

	/**
	 * editDone runs even when the dialog was canceled; the title it receives is then unchanged.
	 */
	private void editButtonGroup(ToolButtonGroup buttonGroup) {
		editToolGroup(buttonGroup);
		this.editDone(buttonGroup.getTitle());
	}

	/**
	 * Empty hook receiving the group's title after editing, for subclasses to override.
	 */
	public void editDone(String groupName) {

	}

	protected void editToolGroup(ToolButtonGroup group) {
		ToolProfileGroup profileGroup = CustomToolsPaneHelper.getProfileGroup(group.getTitle(),
				this.getCustomToolsPane().getProfile());

		// The group's own title is taken out so the dialog is not given it as an existing name;
		// remove drops only the first equal title.
		List<String> existingNames = getExistingToolGroupNames();
		existingNames.remove(group.getTitle());
		EditToolGroupDialog dialog = new EditToolGroupDialog(this.getCustomToolsPane()
				.getCustomToolButtonPane(), existingNames);
		// The dialog starts from the profile group's current per-language names.
		dialog.setGroupNames(profileGroup.getDisplayNames());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);

		if (dialog.isCanceled()) {
			return;
		}

		// Only the entries the dialog returns are written through setDisplayName; nothing here
		// clears names for other keys.
		Hashtable<String, String> groupNames = dialog.getLanguageNames();
		Set<Entry<String, String>> entries = groupNames.entrySet();
		for (Entry<String, String> entry : entries) {
			profileGroup.setDisplayName(entry.getKey(), entry.getValue());
		}
		// The visible title comes from the profile group's no-argument display name rather than
		// directly from the dialog entries, and repaint shows it; unlike the delete and append
		// actions, no setContent call rebuilds the pane.
		group.setTitle(profileGroup.getDisplayName());

		group.repaint();

	}

	/**
	 * Get a list of existing tool button group names
	 * 
	 * @return A not resolved list of group names
	 */
	private List<String> getExistingToolGroupNames() {
		// Same collection as in the append action: titles of ToolButtonGroup components only, with
		// other task pane groups skipped.
		List<String> toolGroupNames = new Vector<String>();
		ArrayList<JTaskPaneGroup> toolGroups = getCustomToolsPane().getCustomToolButtonPane()
				.getToolButtonGroups();
		for (JTaskPaneGroup group : toolGroups) {
			if (group instanceof ToolButtonGroup) {
				ToolButtonGroup buttonGroup = (ToolButtonGroup) group;
				toolGroupNames.add(buttonGroup.getTitle());
			}
		}
		return toolGroupNames;
	}

	/**
	 * All three conditions must hold: a pane, a selected group, and a profile group found for that
	 * group's title.
	 */
	public boolean canEdit() {
		if (getCustomToolsPane() != null) {
			ToolButtonGroup group = getCustomToolsPane().getSelectedToolButtonGroup();
			if (group != null) {
				return (CustomToolsPaneHelper.getProfileGroup(group.getTitle(),
						this.getCustomToolsPane().getProfile()) != null);
			}
		}
		return false;
	}

	/**
	 * Supplies the pane; canEdit handles a null result, but the other methods assume a pane
	 * exists.
	 */
	public abstract I_CustomToolsPane getCustomToolsPane();
}
