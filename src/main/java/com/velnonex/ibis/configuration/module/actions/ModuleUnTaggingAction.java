/*
 * Removes one tag from one module version after the user confirms it. The module name, version and
 * tag name all come from the tag tree node given to the constructor.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

public class ModuleUnTaggingAction extends AbstractToolsetAction{
	
	/**
	 * May be null. canPerform then returns false, and perform would fail on it.
	 */
	private ModuleTagTreeNode tagTreeNode;
	
	public ModuleUnTaggingAction(ModuleTagTreeNode tagTreeNode) {
		super(BasePanel.getLangString("Tagging.RemoveTag.MenuEntry"));
		
		this.tagTreeNode = tagTreeNode;
	}
	
	@Override
	public boolean canPerform() {
		if(super.canPerform()) {
			return tagTreeNode != null;
		}
		return false;
	}

	public void perform(ActionEvent e) throws VelnonexException {

		ModuleData md = tagTreeNode.getModuleData();
		String moduleName = md.getModuleName();
		String version = md.getVersion();
		String tagname = tagTreeNode.getTagname();
		int res = IBISMessage.getInstance().showQuestion(
				getLangString("Tagging.RemoveTag.module.question", new String[]{moduleName, version, tagname})
		);
		// Only a yes answer, the first option, removes the tag. Any other answer leaves it in place.
		if (res == JOptionPane.YES_OPTION) {
			// Removes the tag on the server and then asks the event worker for events at once.
			VersioningClient.removeModuleTag(moduleName, version, tagname);
			
			IBISEventWorkerThread.getInstance().getEventsImmediately();
		}
	}

}
