/*
 * Wizard page on which a constraints diagram is set to generic mode or XML schema mode. The two
 * grouped radio buttons feed modeSelectionChanged, which keeps the workflow model's XSD flag and
 * the XsdModePanel's visibility and selection in step. prepareComponents restores a stored XSD
 * mode, validatePanel checks the schema fields only in XSD mode, and savePanel stores nothing. The
 * choice reaches a workflow only when the owning wizard or delegate calls saveAfterWizardFinished,
 * which clears schemas in generic mode and stores the chosen schema in XSD mode.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.constraints;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramSchemaUtil;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

import org.dom4j.Document;

public class ConstraintsDiagramWizardPanel extends AbstractDiagramWizardPanel {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramWizardPanel.class);

	private XsdModePanel xsdModePanel;
	private IBISJRadioButton genericModeRB;
	private IBISJRadioButton xsdModeRB;
	/**
	 * Lets prepareComponents set the XSD button's enabled state on its first run only.
	 */
	private boolean prepareComponentsHasBeenCalled = false;

	public ConstraintsDiagramWizardPanel(WorkflowDialogModel model) {
		super(model);
	}


	@Override
	public String getPanelID() {
		return "ConstraintsDiagramWizardPanel";
	}


	@Override
	public String getTitle() {
		return getLangString("ConstraintsDiagram.Settings.Title");
	}


	@Override
	protected void initializePanel() {
		DialogPanel mainPanel = new DialogPanel();

		DialogGroupPanel modePanel = new DialogGroupPanel(BasePanel.getLangString("ConstraintsDiagram.Settings.Mode"));

		JPanel modeRadioButtonsPanel = new JPanel(new RowLayout(0));

		genericModeRB = IBISComponentFactory.createRadioButton(
				BasePanel.getLangString("ConstraintsDiagram.Settings.Mode.Generic")).withName("GenericMode");

		xsdModeRB = IBISComponentFactory.createRadioButton(
				BasePanel.getLangString("ConstraintsDiagram.Settings.Mode.XMLSchema")).withName("XMLSchemaMode");

		ComponentUtils.group(genericModeRB, xsdModeRB);

		// The default is selected before the listeners are attached, so it fires no
		// modeSelectionChanged and leaves the model's XSD flag untouched.
		genericModeRB.setSelected(true);

		ItemListener rbItemListener = new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the SELECTED event is handled, so a switch, which also deselects the other
				// button, runs modeSelectionChanged once rather than twice.
				if (e.getStateChange()==ItemEvent.SELECTED){
					modeSelectionChanged();
				}
			}
		};

		genericModeRB.addItemListener(rbItemListener);
		xsdModeRB.addItemListener(rbItemListener);

		modeRadioButtonsPanel.add(genericModeRB);
		modeRadioButtonsPanel.add(xsdModeRB);

		modePanel.addAsRow(modeRadioButtonsPanel);

		xsdModePanel = new XsdModePanel(getWorkflowModel().getWorkflow(), getWizardMode());
		xsdModePanel.setVisible(false);

		mainPanel.addAsRow(modePanel);
		mainPanel.addAsRow(xsdModePanel);

		addCentered(mainPanel);
	}

	protected void modeSelectionChanged() {
		getWorkflowModel().setConstraintsDiagramInXsdMode(xsdModeRB.isSelected());
		xsdModePanel.setVisible(xsdModeRB.isSelected());
		xsdModePanel.setXsdModeSelected(xsdModeRB.isSelected());
	}

	// mode codes handed to XsdModePanel: copy 4, edit 2, new 1, view 3, otherwise 0
	private int getWizardMode() {
		// The checks run in the order shown and the first true one decides, so a wizard reporting
		// copy mode gets 4 whatever else it reports.
		if (getWizard().isModeCopy()) {
			return 4;
		} else if (getWizard().isModeEdit()) {
			return 2;
		} else if (getWizard().isModeNew()) {
			return 1;
		} else if (getWizard().isModeView()) {
			return 3;
		} else {
			return 0;
		}
	}

	@Override
	protected void prepareComponents() {
		if (getWizard().isModeNew()){
			// Only in NEW mode does the XSD panel receive the workflow's default-language name.
			xsdModePanel.setWorkflowName(getWorkflowModel().getWorkflowName().getDefaultLanguageText());
		}
		if (getWorkflowModel().isConstraintsDiagramInXsdMode()){
			// Selecting the button fires the item listener, so a stored XSD mode also shows the
			// XSD panel; nothing here switches back to generic when the flag is false.
			xsdModeRB.setSelected(true);
		}
		//setting the enabled state of the XsdMode radio-button only the first time this method is called:
		if (!prepareComponentsHasBeenCalled){
			// The XSD choice is disabled in view mode and for users without the Repository use
			// right; later calls keep whatever state the first call set.
			xsdModeRB.setEnabled(!isModeView() && CurrentUser.hasUseRight("Repository"));
		}
		prepareComponentsHasBeenCalled = true;
	}


	@Override
	public void savePanel() {}

	public XsdModePanel getXsdModePanel() {
		return xsdModePanel;
	}

	@Override
	public WizardErrors validatePanel() {
		// Null is returned when generic mode is selected or the XSD fields pass, so a null result
		// means the page is valid.
		WizardErrors errors = null;

		if (xsdModeRB.isSelected()){
			if (!xsdModePanel.validateFields()){
				errors = new WizardErrors(getLangString("MissingInput"));
				errors.addError(getLangString(xsdModePanel.getValidationErrorKey(), xsdModePanel.getValidationErrorParams()));
				if (xsdModePanel.getValidationErrorComponent()!=null){
					xsdModePanel.getValidationErrorComponent().requestFocusInWindow();
				}
			}
		}

		return errors;
	}

	public void saveAfterWizardFinished(I_Workflow workflow){
		if (isModeView()){
			//nothing to save
			return;
		}

		if (genericModeRB.isSelected()){
			saveForGenericModeAfterWizardFinished(workflow);
		} else if (xsdModeRB.isSelected()){
			saveForSchemaModeAfterWizardFinished(workflow);
		}
	}

	private void saveForGenericModeAfterWizardFinished(I_Workflow workflow) {
		//delete all schemas:
		workflow.getSchemas().clear();
		//remove old SC related properties:
		removeOldSCRelatedProperties(workflow);
	}

	private void saveForSchemaModeAfterWizardFinished(I_Workflow workflow) {
		//remove old SC related properties:
		removeOldSCRelatedProperties(workflow);
		//save the schema as WorkflowSchema:
		if (xsdModePanel.schemaSavingNeeded()){
			Document schemaDocumentToBeSaved = xsdModePanel.getSchemaDocumentToBeSaved();
			String targetNamespaceURI = xsdModePanel.getSchemaTargetNamespaceURI();
			String schemaLocation = xsdModePanel.getSchemaLocation();

			try {
				ConstraintsDiagramSchemaUtil.createRepositorySchemaIfNotExists(schemaLocation, schemaDocumentToBeSaved);
			} catch (VelnonexException e) {
				// A failure to create the repository schema is traced and shown to the user, but
				// the workflow schema below is still saved.
				Tracer.debug("error creating repository schema:"+e.getMessage());
				IBISMessage.getInstance().showError(e);
			}

			WorkflowSchema wfSchema = ConstraintsDiagramSchemaUtil.saveSchemaAsWorkflowSchema(schemaDocumentToBeSaved, schemaLocation, targetNamespaceURI, workflow);

			if (!wfSchema.isLocalCopy()){
				wfSchema.createLocalCopy();
			}
		}
	}

	private void removeOldSCRelatedProperties(I_Workflow workflow) {
		workflow.getProperties().removeProperty("SCNamespaceURI");
		workflow.getProperties().removeProperty("SCNamespacePrefix");
	}

}
