/*
 * Swing dialog for choosing which workflow variables the Validate module checks. A combo box
 * offers the names not yet chosen and a crumb pane shows the chosen ones; a crumb listener moves
 * names between the two so that no name is in both. loadSettings fills both from the variable
 * definitions and the Variables list of the settings, and saveSettings writes the crumbs back into
 * that same settings object when the dialog is confirmed.
 */
package com.velnonex.ibis.plugins.validate;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.crumbcomponent.AbstractCrumbPane;
import com.velnonex.ibis.configuration.ui.crumbcomponent.Crumb;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbListener;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog for editing the settings of the Validate module.
 * 
 */
public class IBISValidateSettingsEditDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	private MapProperty validateSettings;

	/**
	 * On a non-technical surface global variables are left out of the choices.
	 */
	private boolean isTechnical = false;

	protected CrumbPane variablesPane;
	
	private IBISJComboBox chooseVariableCB;
	/**
	 * The list passed in by the action; the dialog reads it only when loading.
	 */
	private final List<VariableDefinition> variableDefinitions;
	
	protected JPanel addVariablesPanel;

	public IBISValidateSettingsEditDialog(DrawPanelTechnicalWorkflowBase drawSurface, List<VariableDefinition> variableDefinitions, MapProperty validateSettings) {
		super(drawSurface);
		this.variableDefinitions = variableDefinitions;
		this.validateSettings = validateSettings;
		this.isTechnical = drawSurface.isTechnicalWorkflow();
		// loadSettings uses the combo box and crumb pane created in createInputPane, so it must
		// run after the dialog is built.
		buildDialog();
		loadSettings();
	}
	
	@Override
	protected String getDialogTitle() {
		return getLangString("el.validate.settings.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("el.validate.settings.dialog.edit.description");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		// Confirming always succeeds and writes the crumbs into the settings; nothing is rejected.
		saveSettings();
		return true;
	}

	@Override
	protected JComponent createInputPane() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		
		panel.add(new JLabel(getLangString("el.validate.settings.dialog.variables")), BorderLayout.NORTH);
		variablesPane = new CrumbPane(false);
		panel.add(variablesPane, BorderLayout.CENTER);
		
		chooseVariableCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ChooseVariable");
		final IBISJButton addVariableButton = IBISComponentFactory.createButton("+").withName("+");
		addVariableButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String variableName = (String) chooseVariableCB.getSelectedItem();
				// getSelectedItem returns null when the combo box is empty, so the button then
				// adds nothing.
				if(variableName != null) {
					variablesPane.addCrumb(variableName);
				}
			}
		});
		
		// This listener keeps the combo box and the crumb pane disjoint and enables the button
		// only while names are left to choose.
		variablesPane.addCrumbListener(new CrumbListener() {
			
			@Override
			public void crumbAdded(AbstractCrumbPane crumbPane, Crumb crumb) {
				String addedCrumbName = crumb.getText();
				chooseVariableCB.removeItem(addedCrumbName);
				if(chooseVariableCB.getItemCount() == 0) {
					addVariableButton.setEnabled(false);
				}
			}
			
			@Override
			public void crumbRemoved(AbstractCrumbPane crumbPane, Crumb crumb) {
				String removedCrumbName = crumb.getText();
				// A removed name goes back at the end of the combo list, not at its original
				// position.
				chooseVariableCB.addItem(removedCrumbName);
				if(chooseVariableCB.getItemCount() > 0) {
					addVariableButton.setEnabled(true);
				}
			}
		});
		
		addVariablesPanel = new JPanel(new BorderLayout());
		addVariablesPanel.add(chooseVariableCB, BorderLayout.CENTER);
		addVariablesPanel.add(addVariableButton, BorderLayout.EAST);
		
		panel.add(addVariablesPanel, BorderLayout.SOUTH);
		
		// The preferred size gives the crumb pane a usable area even when no variables are chosen
		// yet.
		panel.setPreferredSize(new Dimension(525,325));
		
		return panel;
	
	}
	

	private void loadSettings() {
		// variableDefinitions
		Vector<String> variableNames = new Vector<String>(variableDefinitions.size());
		for (VariableDefinition variableDefinition : variableDefinitions) {
			// filter out global variables for non-technical drawing surface
			if(!isTechnical && variableDefinition.isGlobalVariable()) {
				continue;
			}
			variableNames.add(variableDefinition.getName());
		}
		// The model is set before any crumbs are added, so crumbAdded can remove assigned names
		// from it.
		chooseVariableCB.setModel(new DefaultComboBoxModel<String>(variableNames));
		
		// assigned variables
		Set<String> assignedVariableNames = new TreeSet<String>();
		if(validateSettings.containsProperty(IBISValidate.PROPERTYNAME_VARIABLES)) {
			ListProperty variablesListProperty = (ListProperty) validateSettings.get(IBISValidate.PROPERTYNAME_VARIABLES);
			for (IBISProperty property : variablesListProperty.getPropertyArray()) {
				assignedVariableNames.add(property.getName());
			}
		}
		for (String assignedVariableName : assignedVariableNames) {
			// Each crumb added here goes through the same crumbAdded handler as one added by the
			// user.
			variablesPane.addCrumb(assignedVariableName);
		}		
	}
	

	private void saveSettings() {
		
		// Variables
		ListProperty variablesListProperty = new ListProperty(IBISValidate.PROPERTYNAME_VARIABLES);
		for (String variableName : variablesPane.getCrumbNames()) {
			// The variable name serves as both name and value; IBISValidate reads only the name.
			variablesListProperty.addProperty(new StringProperty(variableName, variableName));
		}
		validateSettings.setProperty(variablesListProperty);
	}
	

	@Override
	public String getComponentName() {
		return "EditValidateSettings";
	}

}
