/*
 * Edits a module's web service request/response settings in a dialog that holds one settings panel
 * and hands focus, content, title, description and validation to it. The constructor builds the
 * panel first, then the dialog, and every override reads the panel.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.JComponent;

public class ListenerWebServiceSettingsEditDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor, before buildDialog, so the overrides below never see it as null
	 * when called after construction.
	 */
	protected final ListenerWebServiceSettingsEditPanel settingsPanel;

	/**
	 * Create new ListenerWebServiceSettingsEditDialog, just set attributes like
	 * their equivalents in ListenerWebServiceSettingsEditPanel.
	 */
	public ListenerWebServiceSettingsEditDialog(DrawPanelTechnicalWorkflowBase drawView,
											I_Workflow workflow,
											MapProperty webServiceReqRespSettings,
											IBISPropertyHandler moduleProperties,
											ModuleData moduleData,
											TechnicalWorkflowModule wfModule) {
		super(drawView);

		// The panel must exist before buildDialog, because the overrides read settingsPanel.
		this.settingsPanel = createSettingsPanel(drawView, workflow, webServiceReqRespSettings, moduleProperties, moduleData, wfModule);
		buildDialog();
	}

	/**
	 * Subclasses can override this to supply their own panel, but it runs inside the superclass
	 * constructor, so their own fields are not yet set.
	 */
	protected ListenerWebServiceSettingsEditPanel createSettingsPanel(DrawPanelTechnicalWorkflowBase drawView,
													   I_Workflow workflow,
													   MapProperty webServiceReqRespSettings,
													   IBISPropertyHandler moduleProperties,
													   ModuleData moduleData,
													   TechnicalWorkflowModule wfModule) {

		return new ListenerWebServiceSettingsEditPanel(drawView, workflow, webServiceReqRespSettings, moduleProperties, moduleData, wfModule);
	}


	@Override
	protected JComponent getFirstFocusComponent() {
		return settingsPanel.getFirstFocusComponent();
	}

	@Override
	protected JComponent createInputPane() {
		return settingsPanel;
	}

	@Override
	protected String getDialogTitle() {
		return settingsPanel.getTitle();
	}

	@Override
	protected String getDialogDescription() {
		return settingsPanel.getDescription();
	}

	@Override
	protected boolean validateDialog() {
		// Whether the dialog is accepted depends only on the panel's validation result.
		return settingsPanel.validatePanel();
	}

	@Override
	public String getComponentName() {
		// A fixed name, separate from the title the panel shows.
		return "EditListenerWebServiceSettingsDialog";
	}
}
