/*
 * Link editor viewer. Its dialog opens on the linked workflow when one is found; otherwise it
 * opens on an empty workflow and is set to non-editable.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.editor.LinkEditor;
import com.velnonex.ibis.configuration.utils.property.editor.dialogs.MetadataLinkDialog;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.List;

/**
* Property Viewer for Links
*/
public class LinkViewer extends LinkEditor {

	public LinkViewer(){
		getEditButton().setEnabled(true);
	}
	
	@Override
	public AbstractDialog createDialog() {
		if (myValue != null){
			// The model name of the current value is looked up in the server workflow tree. A miss
			// falls through to the generic dialog below.
			I_Workflow linkedWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(myValue.getModelName());
			if (linkedWorkflow != null){
				return new MetadataLinkDialog(getOwner(), linkedWorkflow, myValue.getObjectID(), allowedDiagramTypes, false);
			} 
		}
		//No linked workflow available
		List<I_Workflow> allWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(allowedDiagramTypes);
		// With no workflow of the allowed diagram types, the user is told so and null is returned,
		// so callers must handle a missing dialog.
		if (allWorkflows.isEmpty()){
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("Metadata.Link.NoPublishedDiagrams"));
			return null;
		}
		MetadataLinkDialog dialog = new MetadataLinkDialog(getOwner(), new DefaultWorkflow(null), null, allowedDiagramTypes, false);
		dialog.setEditable(false);
		return dialog;
	}	
}
