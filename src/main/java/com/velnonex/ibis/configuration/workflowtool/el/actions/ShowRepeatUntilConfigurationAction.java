/*
 * Shows the settings of the RepeatUntil element that owns a RepeatUntilChild, using an anonymous
 * DeMultiplexerViewDialog subclass. The action is created from either a transition line or the
 * child itself. perform collects the transitions leaving the child. If no line was given, it
 * selects the first one on the draw surface. It then builds a property handler and scoped variable
 * definitions from the parent RepeatUntil. The dialog is rearranged for a loop: module and details
 * swap places, the module chooser, otherwise condition and splitting are hidden, and the
 * conditions stay visible. A child with no outgoing transitions gets an information message.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerViewDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilChild;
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

import javax.swing.JComponent;

/**
 * Action to view {@link RepeatUntil} configuration
 */
public class ShowRepeatUntilConfigurationAction extends AbstractToolsetAction {
	
	/**
	 * Logs only the case where perform aborts because the draw surface is null.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(ShowRepeatUntilConfigurationAction.class);
	
	/**
	 * Source of transitions, selection model and current workflow; perform is a no-op when it is
	 * null.
	 */
	private DrawPanelTechnicalWorkflowBase drawSurface;
	
	/**
	 * Maybe null
	 */
	private ConnectionLine selectedConnectionLine;

	/**
	 * Child of the RepeatUntil whose outgoing transitions populate the dialog.
	 */
	private RepeatUntilChild repeatUntilChild;
	
	/**
	 * The source of connectionLine must be a RepeatUntilChild, or the cast throws
	 * ClassCastException; a null line throws NullPointerException.
	 */
	public ShowRepeatUntilConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
		this.drawSurface = drawSurface;
		
		selectedConnectionLine = connectionLine;
		repeatUntilChild = (RepeatUntilChild) selectedConnectionLine.getSource();
		
		setName(getLangString("ViewRepeatUntilConfiguration"));
	}
	
	/**
	 * No line is known here, so perform later picks and selects the first outgoing transition.
	 */
	public ShowRepeatUntilConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, RepeatUntilChild repeatUntilChild) {
		this.drawSurface = drawSurface;
		
		selectedConnectionLine = null;
		this.repeatUntilChild = repeatUntilChild;
		
		setName(getLangString("ViewRepeatUntilConfiguration"));
	}

	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		
		// null check
		if (drawSurface == null) {
			Tracer.info("One of the following values is null. drawSurface=" + drawSurface);
			return;
		}
		
		// Transitions whose source is the child; an empty result leads to the information message
		// below.
		ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithSource(repeatUntilChild);
		
		if(allConfigurableConnectionLines != null && !allConfigurableConnectionLines.isEmpty()) {
			
			// The chosen transition is stored in the field, so repeated performs reuse it instead
			// of choosing again.
			if (selectedConnectionLine == null) {
				selectedConnectionLine = allConfigurableConnectionLines.get(0);
				
				// Select the first transition when none was given
				drawSurface.getSelectionModel().add(selectedConnectionLine);
			}
			
			
			// Get properties
			RepeatUntil repeatUntil = repeatUntilChild.getParent();
			// Cast assumes a TechnicalWorkflowDrawElementValue on the RepeatUntil; any other type
			// fails with ClassCastException.
			TechnicalWorkflowDrawElementValue repeatUntilValue = (TechnicalWorkflowDrawElementValue) repeatUntil.getDrawElementValue();
			// Get current variable definitions.
			I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			// Variable definitions are combined for the RepeatUntil element, not for the child.
			CombinedScopeVariableDefinitions currentVariableDefinitions =
				new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, repeatUntil);
			
			// The handler is built on the result of copy() instead of the element's stored
			// properties.
			IBISPropertyHandler repeatUntilPropertyHandler = new IBISPropertyHandler(repeatUntilValue.getProperties().copy());
			
			/*
			 * Open dialog for view
			 */
			DeMultiplexerViewDialog dialog = 
				new DeMultiplexerViewDialog(drawSurface, repeatUntil, repeatUntilPropertyHandler, selectedConnectionLine, allConfigurableConnectionLines, currentVariableDefinitions) {
					// Names conditionDescriptionField, which the dialog exposes to subclasses, as
					// the first component to focus.
					@Override
					protected JComponent getFirstFocusComponent() {
						return conditionDescriptionField;
					}
			};
			dialog.setDialogTitle(getLangString("RepeatUntilEditorPanel.title"));
			dialog.setDialogDescription(getLangString("RepeatUntilEditorPanel.view.description"));
			dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.RepeatUntilViewBounds);
			// The swap and hide calls only change layout and must run before saveAndShowFrame;
			// hideOtherwiseCondition(true) drops the otherwise branch, which this view does not
			// offer.
			dialog.switchModuleAndDetailsPosition();
			dialog.hideChooseModule(true);
			dialog.hideConditionsConfiguration(false);
			dialog.hideOtherwiseCondition(true);
			dialog.hideSplittingConfiguration(true);
			dialog.saveAndShowFrame();
			
		}
		else {
			// Shown when the transition lookup gives null or an empty list.
			IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.view.noConfiguration"));
		}
	
	}
	

}
