/*
 * Edits a Throw module's settings: a required fault name, a fault text that is either fixed or
 * read from a variable, and a flag for additional error processing. The constructor builds the
 * controls and then loads them from the given settings. getThrowSettings reads the controls back
 * into a new property map, which the edit action stores once validateDialog has accepted a
 * non-blank fault name. Two radio buttons switch whether the text area or the variable combo box
 * is enabled, and only the key for the selected mode is written back.
 */
package com.velnonex.ibis.plugins.thrower;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBox;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComponent;

public class IBISThrowSettingsEditDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	private final I_Workflow workflow;

	private final VariableDefinitions variableDefinitions;

	/**
	 * Placeholder shown as the first combo entry to mean "no variable". It is mapped to an empty
	 * FaultVariable on save and back to this entry on load.
	 */
	private static final String EMPTY_VARIABLE_NAME = " -";

	protected IBISJTextField faultNameField;

	protected IBISJTextArea faultTextField;

	protected VariableDefinitionsComboBox faultVariableCB;

	protected IBISJRadioButton fixedFaultTextRB;

	protected IBISJRadioButton faultTextFromVarRB;

	protected IBISJCheckBox additionalErrorProcessing;

	protected HintLabel errorProcessingHintLabel;

	public IBISThrowSettingsEditDialog(Component parent, 
			MapProperty throwSettings,
			I_Workflow workflow, VariableDefinitions variableDefinitions) {
		super(parent);
		this.workflow = workflow;
		this.variableDefinitions = variableDefinitions;
		buildDialog();
		// Loading runs after buildDialog, since setValuesFrom writes into the input fields.
		setValuesFrom(new IBISPropertyHandler(throwSettings));
	}

	public MapProperty getThrowSettings() {
		// A fresh handler means only the keys written by setValuesTo end up in the result; nothing
		// else from the loaded settings is carried over.
		IBISPropertyHandler ph = new IBISPropertyHandler();
		setValuesTo(ph);
		return ph.toMapProperty();
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("throw.settings.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("throw.settings.dialog.edit.description");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return faultNameField;
	}

	@Override
	protected boolean validateDialog() {
		// Only the fault name is checked here; an empty fault text or no chosen variable is
		// accepted.
		if (StringUtil.isNotSet(faultNameField.getText())) {
			IBISMessage.getInstance().showWarning(this,
					getLangString("throw.settings.dialog.missingInputFaultName"));
			requestFocus(faultNameField);
			return false;
		}
		return true;

	}

	@Override
	protected JComponent createInputPane() {
		faultNameField = IBISComponentFactory.createTextField().withName("FaultName");

		// set minimum width extra
		faultNameField
				.setPreferredSize(new Dimension(10, (int) faultNameField
						.getPreferredSize().getHeight()));

		errorProcessingHintLabel = new HintLabel();
		errorProcessingHintLabel.setDescription(getLangString("throw.settings.dialog.throwAdditionalErrorProcessingHint"));
		errorProcessingHintLabel.setVisible(true);

		fixedFaultTextRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("throw.settings.dialog.fixedFaultText"))
				.withName("FixedErrorStringRB");
		faultTextFromVarRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("throw.settings.dialog.faultTextFromVarValue"))
				.withName("ErrorStringFromVarRB");
		ComponentUtils.group(fixedFaultTextRB, faultTextFromVarRB);

		faultTextField = IBISComponentFactory
				.createTextArea(3, 25)
				.withName("FaultText");

		// global variables are only offered in technical workflows
		VariableDefinitions temporaryVariableDefinitions = variableDefinitions;
		// For any workflow whose type is not "technical", each global variable definition is
		// removed by name before the combo box is built, so only non-global variables can be
		// picked.
		if (!"technical".equals(workflow.getType())){
			List<VariableDefinition> varDefList = variableDefinitions.getVariableDefinitionsList();
			VariableDefinitions vDefTemp = null;
			for (VariableDefinition varDef : varDefList){
				if (varDef.isGlobalVariable()){
					temporaryVariableDefinitions.removeVariableDefinition(varDef.getName());
				}
			}
		}

		faultVariableCB = new VariableDefinitionsComboBox(
				temporaryVariableDefinitions);
		// This entry must equal EMPTY_VARIABLE_NAME, because load and save compare against that
		// constant to detect "no variable".
		faultVariableCB.getModel().insertElementAt(" -", 0);

		ItemListener radioButtonsItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events act, so the deselect event of the other button in the group
				// changes nothing. The active input takes its enabled state from its radio button,
				// so a disabled radio button never enables its input.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (fixedFaultTextRB.isSelected()) {
						faultTextField.setEnabled(fixedFaultTextRB.isEnabled());
						faultVariableCB.setEnabled(false);
					} else {
						faultVariableCB.setEnabled(faultTextFromVarRB
								.isEnabled());
						faultTextField.setEnabled(false);
					}
				}
			}
		};

		fixedFaultTextRB.addItemListener(radioButtonsItemListener);
		faultTextFromVarRB.addItemListener(radioButtonsItemListener);

		// Fixed text is the default mode. Selecting it here fires the listener, which disables the
		// combo box until variable mode is chosen.
		fixedFaultTextRB.setSelected(true);

		additionalErrorProcessing = IBISComponentFactory
				.createCheckBox(getLangString("throw.settings.dialog.throwAdditionalErrorProcessing")).withName("AdditionalErrorProcessing");
		
		
		DialogPanel panel = new DialogPanel();

		panel.setBorder(INPUT_PANE_BORDER);

		// faultNamePanel
		DialogGroupPanel faultNamePanel = new DialogGroupPanel(
				getLangString("throw.settings.dialog.faultName"));
		faultNamePanel.addAsRow(faultNameField);
		panel.addAsRow(faultNamePanel);

		// faultTextPanel
		DialogGroupPanel faultTextPanel = new DialogGroupPanel(
				getLangString("throw.settings.dialog.faultText"));
		fixedFaultTextRB.setAlignmentY(Component.TOP_ALIGNMENT);
		faultTextPanel.addAsRow(fixedFaultTextRB, 
				ScrollPaneFactory.createScrollPane(faultTextField));
		faultTextPanel.addAsRow(faultTextFromVarRB, faultVariableCB);
		panel.addAsRow(faultTextPanel);

		DialogGroupPanel additionalCheckboxPanel = new DialogGroupPanel("");
		additionalCheckboxPanel.addAsRow(additionalErrorProcessing);
		additionalCheckboxPanel.addAsRow(errorProcessingHintLabel);
		panel.addAsRow(additionalCheckboxPanel);

		return panel;
	}

	private void setValuesFrom(IBISPropertyHandler ph) {
		faultNameField.setText(ph.getProperty("FaultName", ""));
		// The mere presence of FaultVariable selects variable mode, even with an empty value. For
		// example, FaultVariable "" selects the " -" placeholder, which matches what setValuesTo
		// stores when no variable was chosen. The text area stays empty in this branch.
		if (ph.containsProperty("FaultVariable")) {
			faultTextFromVarRB.setSelected(true);

			String nameOfFaultVariable = ph.getProperty("FaultVariable", "");
			if (StringUtil.isNotSet(nameOfFaultVariable)) {
				nameOfFaultVariable = EMPTY_VARIABLE_NAME;
			}
			faultVariableCB.setSelectedVariable(nameOfFaultVariable);
		} else {
			fixedFaultTextRB.setSelected(true);
			faultTextField.setText(ph.getProperty("FaultText", ""));
			faultVariableCB.setSelectedVariable(EMPTY_VARIABLE_NAME);
		}

		// Settings that lack the key default to additional error processing switched on.
		additionalErrorProcessing.setSelected(ph.getBoolProperty("AdditionalErrorProcessing", true));
	}

	private void setValuesTo(IBISPropertyHandler ph) {
		// The fault name is trimmed, but the fixed fault text is stored exactly as typed.
		ph.setProperty("FaultName", faultNameField.getText().trim());
		// Each mode sets its own key and removes the other, so even a handler that already holds
		// both ends up with a single fault-text source.
		if (faultTextFromVarRB.isSelected()) {
			String selectedVariableName = faultVariableCB.getSelectedVariableName();
			if (selectedVariableName.equals(EMPTY_VARIABLE_NAME)) {
				selectedVariableName = "";
			}
			ph.setProperty("FaultVariable", selectedVariableName);
			ph.removeProperty("FaultText");
		} else {
			ph.setProperty("FaultText", faultTextField.getText());
			ph.removeProperty("FaultVariable");
		}
		ph.setProperty("AdditionalErrorProcessing", additionalErrorProcessing.isSelected());
	}
	
	@Override
	public String getComponentName(){
		return "EditThrowSettings";
	}

}
