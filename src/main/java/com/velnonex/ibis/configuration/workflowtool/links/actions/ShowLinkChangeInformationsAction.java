/*
 * Menu action that opens a read-only dialog describing one recorded link change. Every value comes
 * from the given MapProperty when the dialog builds its input pane. The diagram is looked up by
 * its UID through ServerWorkflows, and the reason and diagram type are translated through language
 * strings. The rows shown depend on the reason: a rename shows both the new and the old element
 * name, and any other reason shows a single element name.
 */
package com.velnonex.ibis.configuration.workflowtool.links.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ShowLinkChangeInformationsAction extends AbstractToolsetAction {

	/**
	 * Source of every value shown; the action only holds it, and the dialog reads it while
	 * building its content.
	 */
	private MapProperty linkChangeMapProperty;

	public ShowLinkChangeInformationsAction(MapProperty linkChangeMapProperty) {
		this.linkChangeMapProperty = linkChangeMapProperty;
		setName(getLangString("LinkChanges.ShowModificationInfo.menu"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// The dialog is owned by the workflow panel and is positioned relative to it after sizing.
		ShowLinkChangeInformationsDialog dialog = new ShowLinkChangeInformationsDialog(BasePanel.getWorkflowPanel());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
	}

	private class ShowLinkChangeInformationsDialog extends AbstractInfoDialog {

		private ShowLinkChangeInformationsDialog(Component parent) {
			super(parent);
			// The content is assembled here, inside the constructor.
			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("LinkChanges.InfoDialog.title");
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected JComponent createInputPane() {
			// Each key is read with a null default, so a missing key yields null rather than an
			// error.
			String reason = linkChangeMapProperty.getStringPropertyValue("Reason", null);
			String diagramType = linkChangeMapProperty.getStringPropertyValue("DiagramType", null);
			String diagramUID = linkChangeMapProperty.getStringPropertyValue("DiagramUID", null);
			// The diagram is resolved from the stored UID to display its name, which is not read
			// from the property itself.
			I_Workflow diagram = ServerWorkflows.getInstance().getWorkflowByUID(new WorkflowUID(diagramUID));
			String newModuleName = linkChangeMapProperty.getStringPropertyValue("ModuleName", null);
			String oldModuleName = linkChangeMapProperty.getStringPropertyValue("ModuleOldName", null);
			String user = linkChangeMapProperty.getStringPropertyValue("User", null);
			String time = linkChangeMapProperty.getStringPropertyValue("Time", null);

			// The reason code is turned into a language key, for example ElementNameChanged
			// becomes LinkChanges.Reason.ElementNameChanged; an unset reason shows ??? instead.
			IBISJTextField ibisJTextField_Reason = IBISComponentFactory.createTextField((StringUtil.isSet(reason) ? getLangString("LinkChanges.Reason." + reason) : "???")).withName("Reason");
			// All fields are made non-editable because the dialog only displays.
			ibisJTextField_Reason.setEditable(false);
			// The stored diagram type string is itself used as the language key.
			IBISJTextField ibisJTextField_DiagramType = IBISComponentFactory.createTextField(getLangString(diagramType)).withName("DiagramType");
			ibisJTextField_DiagramType.setEditable(false);
			IBISJTextField ibisJTextField_DiagramName = IBISComponentFactory.createTextField(diagram.getName()).withName("DiagramName");
			ibisJTextField_DiagramName.setEditable(false);
			// Built for every reason, but placed under a different label below depending on the
			// reason.
			IBISJTextField ibisJTextField_NewElementName = IBISComponentFactory.createTextField(newModuleName).withName("NewElementName");
			ibisJTextField_NewElementName.setEditable(false);
			IBISJTextField ibisJTextField_OldElementName = IBISComponentFactory.createTextField(oldModuleName).withName("OldElementName");
			ibisJTextField_OldElementName.setEditable(false);
			IBISJTextField ibisJTextField_User = IBISComponentFactory.createTextField(user).withName("User");
			ibisJTextField_User.setEditable(false);
			IBISJTextField ibisJTextField_Time = IBISComponentFactory.createTextField(time).withName("Time");
			ibisJTextField_Time.setEditable(false);

			DialogPanel panel = new DialogPanel();
			panel.setBorder(INPUT_PANE_BORDER);
			panel.addAsRow("LinkChanges.InfoDialog.field.reason", ibisJTextField_Reason);
			panel.addAsRow("LinkChanges.InfoDialog.field.diagramtype", ibisJTextField_DiagramType);
			panel.addAsRow("LinkChanges.InfoDialog.field.diagramname", ibisJTextField_DiagramName);
			// Case-insensitive match on the raw reason code; a rename gets a row for the new name
			// and one for the old name, while any other reason shows only the new module name
			// under the plain element-name label.
			if ("ElementNameChanged".equalsIgnoreCase(reason)) {
				panel.addAsRow("LinkChanges.InfoDialog.field.newelementname", ibisJTextField_NewElementName);
				panel.addAsRow("LinkChanges.InfoDialog.field.oldelementname", ibisJTextField_OldElementName);
			} else {
				panel.addAsRow("LinkChanges.InfoDialog.field.elementname", ibisJTextField_NewElementName);
			}
			panel.addAsRow("LinkChanges.InfoDialog.field.user", ibisJTextField_User);
			panel.addAsRow("LinkChanges.InfoDialog.field.time", ibisJTextField_Time);
			return panel;
		}

		@Override
		public String getComponentName() {
			// Fixed name identifying this dialog component.
			return "ShowLinkChangesInformation";
		}

	}

}
