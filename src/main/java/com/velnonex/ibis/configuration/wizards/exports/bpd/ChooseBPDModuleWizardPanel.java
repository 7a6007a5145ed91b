package com.velnonex.ibis.configuration.wizards.exports.bpd;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.exports.panels.I_ModuleSelectionListener;
import com.velnonex.ibis.configuration.wizards.exports.panels.ModuleSelectionEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard Panel that allows to choose an element from a BPD 
 * That way you can define a container element
 *
 */
public class ChooseBPDModuleWizardPanel extends DefaultWizardBasePanel {


	/** id for the selected module property */
	public static final String PROPERTY_KEY_START_MODULE_ID = "selected_module_id";

	/** the workflow to display */
	private WorkflowTreeNode fWorkflowTreeNode = null;
	/** the current selected module */
	private String fSelectedModuleID = "";

	/**
	 * Created in createBPDModulePanel, so it is null until initializePanel has run. moduleSelected
	 * writes to it.
	 */
	private JLabel fLblSelectedModule = null;

	public ChooseBPDModuleWizardPanel (WorkflowTreeNode workflowTreeNode) {
		fWorkflowTreeNode = workflowTreeNode;
	}

	/**
	 * creates the GUI for selecting the module
	 * @return panel with GUI
	 */
	private Component createBPDModulePanel(){

		JPanel panel = new JPanel(new BorderLayout(5, 5));

		//adding the selected module name label
		JLabel lblSelectedModuleDescription = new JLabel(getLangString("ExportBPDWizard.Dialog.SelectedModule") + ":");

		fLblSelectedModule = new JLabel(getLangString("ExportBPDWizard.Dialog.NoModuleSelected"));

		JPanel selectedModulePanel = new JPanel(new BorderLayout(5, 5));
		selectedModulePanel.add(lblSelectedModuleDescription, BorderLayout.WEST);
		selectedModulePanel.add(fLblSelectedModule, BorderLayout.CENTER);
		
		panel.add(selectedModulePanel, BorderLayout.NORTH);

		//add the choose bpd module panel
		panel.add (createChooseBPDModule(), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * creates the GUI for the selection of the module.
	 * @return panel with Drawsurface
	 */
	private JPanel createChooseBPDModule () {
		ChooseElementFromBPDDiagramPanel chooseModulePanel = new ChooseElementFromBPDDiagramPanel(fWorkflowTreeNode.getWorkflow());
		// Each selection on the diagram is forwarded to moduleSelected.
		chooseModulePanel.getDrawSurfaceSelectionTool().addSelectionListener(new I_ModuleSelectionListener() {
			
			@Override
			public void moduleSelectionChanged(ModuleSelectionEvent e) {
				moduleSelected(e);
			}
		});
		return chooseModulePanel;
	}

	/**
	 * called if a module was selected
	 * @param e Event content the draw element
	 */
	private void moduleSelected (ModuleSelectionEvent e) {
		// Other element types are ignored, and the previous choice stays. The ID and the label are
		// always updated together.
		if (isTask((e.getSelectedDrawElement()))) {
			fSelectedModuleID = e.getModuleID();
			
			// Example: name "Order" and ID "42" show as "Order(42)", with no space.
			StringBuilder description = new StringBuilder(e.getModuleName());
			description.append("(");
			description.append(fSelectedModuleID);
			description.append(")");
			fLblSelectedModule.setText(description.toString());
		}
	}
	
	/**
	 * Returns true if the given element is a valid selection element
	 * @param selectedElement The selected element 
	 * @return true if the selected element is a valid selection element
	 */
	private boolean isTask(DrawElement selectedElement) {
		// Start events count as valid selections as well as tasks, whatever the method name says.
		if (selectedElement instanceof StartEvent) {
			return true;
		}
		else if (selectedElement instanceof Task) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void initializePanel() {
		
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add (createBPDModulePanel(), BorderLayout.CENTER);
		addCentered(panel);
	}

	@Override
	public String getDescription() {
		return getLangString("ExportBPDWizard.ChooseBPDModuleWizardPanel.Description");
	}

	@Override
	public String getTitle() {
		return getLangString("ExportBPDWizard.ChooseBPDModuleWizardPanel.Title");
	}

	@Override
	protected void prepareComponents() {
		//do nothing!

	}

	@Override
	public void savePanel() {
		// Saves whatever ID is current. It is the initial empty string if nothing valid was ever
		// clicked.
		getModel().setProperty(PROPERTY_KEY_START_MODULE_ID, fSelectedModuleID);
	}

	/**
	 * Validates the Panel.
	 * The panel is validate if an module was selected
	 * @return The WizardErrors
	 */
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors ();
		// fSelectedModuleID starts as "" and only moduleSelected sets it. The error is added while
		// no ID is set.
		if (StringUtil.isNotSet(fSelectedModuleID)) {
			errors.addError(getLangString("ExportBPDWizard.Dialog.ErrorSelectModule"));
		}
		return errors;
	}


}
