/*
 * Shows the settings of the Switch element that owns a given SwitchChild in a
 * DeMultiplexerViewDialog. A constructor fixes the child and, optionally, the transition line to
 * open on. perform gathers the transitions leaving the child and, when no line was supplied,
 * selects the first of them on the draw surface. It then wraps the Switch's properties in a
 * handler, builds variable definitions scoped to the Switch, and opens the dialog with the
 * conditions section shown and the splitting section hidden. Without outgoing transitions only an
 * information message appears.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerViewDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Action to view {@link Switch} configuration
 */
public class ShowSwitchConfigurationAction extends AbstractToolsetAction {
	
	/**
	 * Used only to trace the early return when the draw surface is null.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(ShowSwitchConfigurationAction.class);
	
	/**
	 * Gives access to transitions, the selection model and the current workflow; when null,
	 * perform returns without effect.
	 */
	private DrawPanelTechnicalWorkflowBase drawSurface;
	
	/**
	 * Maybe null
	 */
	private ConnectionLine selectedConnectionLine;

	/**
	 * Branch child of the Switch; its outgoing transitions fill the dialog and its parent provides
	 * the properties.
	 */
	private SwitchChild switchChildModule;
	
	/**
	 * connectionLine must not be null and its source must be a SwitchChild; otherwise this
	 * constructor throws NullPointerException or ClassCastException.
	 */
	public ShowSwitchConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
		this.drawSurface = drawSurface;
		
		selectedConnectionLine = connectionLine;
		switchChildModule = (SwitchChild) selectedConnectionLine.getSource();
		
		setName(getLangString("ViewSwitch"));
	}
	
	/**
	 * With no line given, perform chooses the first outgoing transition itself.
	 */
	public ShowSwitchConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, SwitchChild switchChildModule) {
		this.drawSurface = drawSurface;
		
		selectedConnectionLine = null;
		this.switchChildModule = switchChildModule;
		
		setName(getLangString("ViewSwitch"));
	}

	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		
		// null check
		if (drawSurface == null) {
			Tracer.info("One of the following values is null. drawSurface=" + drawSurface);
			return;
		}
		
		// All transitions starting at the child; null or empty means there is nothing to view.
		ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithSource(switchChildModule);
		
		if(allConfigurableConnectionLines != null && !allConfigurableConnectionLines.isEmpty()) {
			
			// Storing the fallback in the field makes every later perform on this action open on
			// the same transition.
			if (selectedConnectionLine == null) {
				selectedConnectionLine = allConfigurableConnectionLines.get(0);
				
				// Select the first transition when none was given
				drawSurface.getSelectionModel().add(selectedConnectionLine);
			}
			
			
			// Get properties
			Switch switchModule = switchChildModule.getParent();
			// Cast assumes the Switch holds a TechnicalWorkflowDrawElementValue; any other type
			// throws ClassCastException.
			TechnicalWorkflowDrawElementValue switchModuleValue = (TechnicalWorkflowDrawElementValue) switchModule.getDrawElementValue();
			// Get current variable definitions.
			I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			// Variables are resolved for the Switch module's scope.
			CombinedScopeVariableDefinitions currentVariableDefinitions =
				new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, switchModule);
			
			// The handler is built on the value returned by copy(), not on the element's stored
			// property map.
			IBISPropertyHandler switchPropertyHandler = new IBISPropertyHandler(switchModuleValue.getProperties().copy());
			
			/*
			 * Open dialog for view
			 */
			DeMultiplexerViewDialog dialog =
				new DeMultiplexerViewDialog(drawSurface, switchModule, switchPropertyHandler, selectedConnectionLine, allConfigurableConnectionLines, currentVariableDefinitions);
			dialog.setDialogTitle(getLangString("SwitchEditorPanel.title"));
			dialog.setDialogDescription(getLangString("SwitchEditorPanel.view.description"));
			dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.SwitchViewBounds);
			// Conditions stay visible and splitting is hidden; these settings must be applied
			// before saveAndShowFrame opens the dialog.
			dialog.hideConditionsConfiguration(false);
			dialog.hideSplittingConfiguration(true);
			dialog.saveAndShowFrame();
			
		}
		else {
			// Reached for a null or empty transition list, such as a branch child that has not
			// been connected yet.
			IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.view.noConfiguration"));
		}
	
	}	

}
