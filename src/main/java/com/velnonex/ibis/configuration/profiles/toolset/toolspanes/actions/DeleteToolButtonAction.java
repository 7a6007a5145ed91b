/*
 * Removes the tool behind the selected tool button from a custom tools pane's profile after the
 * user confirms, from the menu entry or the Delete key. perform builds the question from the
 * button text, or from its tooltip when the text is unset. It then walks the profile's groups in
 * order and removes the first matching tool from that group's list. An AbstractToolsPane is then
 * rebuilt from the profile, and deletionDone receives the button's identifier and sub-identifier.
 * Subclasses supply the pane.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.Tool;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfile;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfileGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer.ToolButton;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public abstract class DeleteToolButtonAction extends AbstractToolsetAction {

	public DeleteToolButtonAction() {
		super(BasePanel.getLangString("DeleteToolButtonAction.Name") + "...");
		setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// canDelete requires a selected button, so button below is never null inside this branch.
		if (isEnabled() && canDelete()) {

			ToolButton button = getCustomToolsPane().getSelectedToolButton();
			String buttonText = button.getText();
			// The tooltip is the fallback label for a button that has no text.
			if (StringUtil.isNotSet(buttonText))
				buttonText = button.getToolTipText();

			int cancel = IBISMessage.getInstance().showQuestion(
					getLangString("DeleteToolButtonAction.Deletion.Question",
							new String[] { buttonText }));

			// Any answer other than YES leaves the profile unchanged.
			if (cancel == JOptionPane.YES_OPTION) {// ok
				String identifier = button.getIdentifier();
				String subIdentifier = button.getSubIdentifier();
				ToolProfile profile = getCustomToolsPane().getProfile();

				List<ToolProfileGroup> groups = profile.getToolProfileGroups();

				Tool toolToRemove = null;
				List<Tool> tools = null;
				// The loop stops at the first group holding a match, so tools still refers to that
				// group's list when the removal happens; if nothing matches, toolToRemove stays
				// null.
				for (ToolProfileGroup group : groups) {
					tools = group.getTools();

					// A button with a sub-identifier is matched by identifier and its text
					// together, so tools that share an identifier are told apart by display name;
					// otherwise the identifier alone decides.
					if (subIdentifier != null)
						toolToRemove = getTool(tools, button.getIdentifier(), button.getText());
					else
						toolToRemove = getTool(tools, button.getIdentifier());

					if (toolToRemove != null)
						break;
				}
				if (toolToRemove != null) {
					tools.remove(toolToRemove);

					if (getCustomToolsPane() instanceof AbstractToolsPane) {
						((AbstractToolsPane) getCustomToolsPane()).setContent(profile);
					}
					// The hook is reached only when a tool was actually found and removed.
					deletionDone(identifier, subIdentifier);
				}
			}
		}
	}


	/**
	 * Tools whose identifier or display name is null are skipped; the first tool whose identifier
	 * and display name both match is returned, else null.
	 */
	private Tool getTool(List<Tool> tools, String buttonID, String buttonName) {
		for (Tool tool : tools) {
			if (null != tool.getIdentifier() && null != tool.getDisplayName() &&
					tool.getIdentifier().equals(buttonID) && tool.getDisplayName().equals(buttonName))
				return tool;
		}

		return null;
	}

	/**
	 * Returns the first tool whose identifier equals buttonID, or null when none does.
	 */
	private Tool getTool(List<Tool> tools, String buttonID) {
		for (Tool tool : tools) {
			if (tool.getIdentifier().equals(buttonID))
				return tool;
		}

		return null;
	}

	/**
	 * Hook with the removed button's identifiers; empty by default for subclasses to override.
	 */
	public void deletionDone(String identifier, String subidentifier) {

	}

	/**
	 * True when the pane has a selected tool button; it calls getCustomToolsPane without a null
	 * check.
	 */
	public boolean canDelete() {
		return (getCustomToolsPane().getSelectedToolButton() != null);
	}

	public abstract I_CustomToolsPane getCustomToolsPane();

}
