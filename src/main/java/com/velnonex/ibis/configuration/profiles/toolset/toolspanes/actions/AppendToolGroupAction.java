/*
 * Adds a new tool group to the profile behind a custom tools pane, from the menu entry or the
 * Insert key. perform opens a NewToolGroupDialog that is given the titles of the groups already in
 * the pane. It copies the per-language names the dialog returns into a new ToolProfileGroup and
 * adds that group to the end of the profile's group list. When the pane is an AbstractToolsPane,
 * it rebuilds the pane from the profile and expands the new group. Subclasses supply the pane
 * through getCustomToolsPane and may override appendDone to react after each append.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomToolsPaneHelper;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.dialogs.NewToolGroupDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfile;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfileGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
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

public abstract class AppendToolGroupAction extends AbstractToolsetAction {

	private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(
			IconConstants.CONTEXT_MENU_NEW);

	public AppendToolGroupAction() {
		// The label is the localized action name followed by an ellipsis, as the action opens a
		// dialog.
		super(BasePanel.getLangString("AppendToolGroupAction.Name") + "...", ICON);
		setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// canAppend makes sure the pane and its button pane exist before the button pane is used
		// as the dialog's owner; otherwise nothing happens.
		if (isEnabled() && canAppend()) {

			NewToolGroupDialog dialog = new NewToolGroupDialog(getCustomToolsPane()
					.getCustomToolButtonPane(), getExistingToolGroupNames());
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeToOwner();
			dialog.setVisible(true);

			if (dialog.isCanceled()) {
				// user selected cancel
				return;
			}

			// Each entry pairs a key with a name, and every pair is set on the new group, so a
			// dialog returning three entries gives the group three display names.
			Hashtable<String, String> groupNames = dialog.getLanguageNames();
			ToolProfileGroup profileGroup = new ToolProfileGroup();
			Set<Entry<String, String>> entries = groupNames.entrySet();
			for (Entry<String, String> entry : entries) {
				profileGroup.setDisplayName(entry.getKey(), entry.getValue());
			}

			// The new group always goes to the end of the list that the profile returns.
			ToolProfile profile = getCustomToolsPane().getProfile();
			List<ToolProfileGroup> profileGroups = profile.getToolProfileGroups();
			profileGroups.add(profileGroup);

			// Only an AbstractToolsPane is rebuilt from the profile here; for other panes the
			// profile gains the group but the display is not refreshed by this action.
			if (this.getCustomToolsPane() instanceof AbstractToolsPane) {
				((AbstractToolsPane) getCustomToolsPane()).setContent(profile);
				// expand the newly created group
				ToolButtonGroup toolButtonGroup = CustomToolsPaneHelper.getToolButtonGroup(
						getCustomToolsPane(), dialog.getEnglishName());
				// The lookup by English name can return null, and then the expansion is simply
				// skipped.
				if(toolButtonGroup != null)
					toolButtonGroup.setExpanded(true);
			}

			// The hook receives the English name, not the full set of language names.
			this.appendDone(dialog.getEnglishName());
		}

	}

	/**
	 * Hook called only after a confirmed append; it does nothing by default, so subclasses
	 * override it when they need to react.
	 */
	public void appendDone(String toolGroupName) {

	}

	/**
	 * Get a list of existing tool button group names
	 * 
	 * @return A not resolved list of group names
	 */
	private List<String> getExistingToolGroupNames() {
		// Only components that are ToolButtonGroup instances contribute a title; other task pane
		// groups in the button pane are skipped.
		List<String> toolGroupNames = new Vector<>();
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
	 * True only when both the pane and its button pane are non-null, which perform relies on
	 * before building the dialog.
	 */
	public boolean canAppend() {
		return (this.getCustomToolsPane() != null && this.getCustomToolsPane()
				.getCustomToolButtonPane() != null);
	}

	/**
	 * perform calls this several times, so the pane whose profile is changed and the pane that is
	 * redrawn come from separate calls.
	 */
	public abstract I_CustomToolsPane getCustomToolsPane();

}
