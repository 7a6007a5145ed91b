/*
 * Deletes the selected tool group from a custom tools pane's profile after the user confirms.
 * perform deselects the selected ToolButtonGroup and asks the question using its title. On YES it
 * removes the first profile group whose display names include that title, rebuilds an
 * AbstractToolsPane from the profile and calls deletionDone with the title. Subclasses supply the
 * pane and may override the hook.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfile;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfileGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public abstract class DeleteToolGroupAction extends AbstractToolsetAction {

	private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(
			IconConstants.CONTEXT_MENU_DELETE_16);

	public DeleteToolGroupAction() {
		super(BasePanel.getLangString("DeleteToolGroupAction.Name") + "...", ICON);
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		if (isEnabled() && this.canDelete()) {
			ToolButtonGroup groupToDelete = getCustomToolsPane().getSelectedToolButtonGroup();
			if (groupToDelete == null)
				return;

			// The group is deselected before the question is shown, whatever the answer turns out
			// to be.
			groupToDelete.setSelected(false);

			String groupTitle = groupToDelete.getTitle();

			int cancel = IBISMessage.getInstance().showQuestion(
					getLangString("DeleteToolGroupAction.Deletion.Question",
							new String[] { groupTitle }));

			if (cancel == JOptionPane.YES_OPTION) {// ok

				ToolProfile profile = getCustomToolsPane().getProfile();
				List<ToolProfileGroup> groups = profile.getToolProfileGroups();
				ToolProfileGroup groupToRemove = null;
				// Groups are matched by display name, because the button group carries only its
				// title; the first match wins.
				for (ToolProfileGroup group : groups) {
					if (groupsAreSame(group, groupToDelete)) {
						groupToRemove = group;
						break;
					}
				}
				// When no group matched, groupToRemove is null, and List.remove(null) removes
				// nothing unless the list holds a null entry.
				groups.remove(groupToRemove);

				if (getCustomToolsPane() instanceof AbstractToolsPane) {
					((AbstractToolsPane) getCustomToolsPane()).setContent(profile);
				}
				// After a YES answer this runs with the title whether or not a profile group was
				// matched.
				this.deletionDone(groupTitle);
			}
		}
	}

	/**
	 * Checks whether one of the display names of the profile group equals the title of the
	 * tool button group.
	 * 
	 * @param group
	 * 		The object to compare
	 * @param groupToDelete
	 * 		The object to compare
	 * @return True if any display name of group equals the title of groupToDelete
	 */
	private boolean groupsAreSame(ToolProfileGroup group, ToolButtonGroup groupToDelete) {
		// The title is compared against the names of every language, so a group named {en:
		// "Shapes", de: "Formen"} matches a title of "Formen" as well as one of "Shapes".
		if (group == null || groupToDelete == null) {
			return false;
		}
		String groupTitle = groupToDelete.getTitle();
		Map<String, String> groupNames = group.getDisplayNames();
		Set<Entry<String, String>> entries = groupNames.entrySet();
		for (Entry<String, String> entry : entries) {
			if (entry.getValue().equals(groupTitle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty hook receiving the deleted group's title, for subclasses to override.
	 */
	public void deletionDone(String identifier) {
	}

	/**
	 * True when the pane has a selected tool button group; the pane itself is not null-checked
	 * here.
	 */
	public boolean canDelete() {
		return (getCustomToolsPane().getSelectedToolButtonGroup() != null);
	}

	public abstract I_CustomToolsPane getCustomToolsPane();

}
