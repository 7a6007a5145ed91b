/*
 * Opens one of three settings dialogs for a scope-related child, depending on which kind of child
 * it is. One constructor takes a ScopeChild, and the others take a ScopeHandlerChild directly or
 * through a transition line whose source is one. perform runs three independent checks instead of
 * an if/else chain. An inbound ScopeChild opens ScopeConfigurationViewDialog for its Scope. A
 * fault handler child opens ErrorScopeConfigurationViewDialog on its outgoing scope transitions.
 * An on-alarm child of a Pick opens OnAlarmConfigurationViewDialog with the Pick's settings,
 * workflow, variables and schemas.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ScopeConfigurationViewDialog;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Action to view {@link Scope} configuration
 */
public class ShowScopeConfigurationAction extends AbstractToolsetAction {
	
	/**
	 * Logs only the early return in perform when the draw surface is missing.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(ShowScopeConfigurationAction.class);
	
	/**
	 * Provides the scope transitions, selection model and current workflow; a null surface makes
	 * perform return at once.
	 */
	private DrawPanelTechnicalWorkflowBase drawSurface;
	
	/**
	 * Maybe null
	 */
	private ConnectionLine selectedConnectionLine;

	/**
	 * Set by the first two constructors and left null by the ScopeChild constructor; read by the
	 * fault handler and on-alarm checks.
	 */
	private ScopeHandlerChild scopeHandlerChild;
	
	/**
	 * Set only by the ScopeChild constructor and left null otherwise; read only by the inbound
	 * check.
	 */
	private ELChild scopeChild;
	
	/**
	 * The line's source must be a ScopeHandlerChild or the cast throws ClassCastException; a null
	 * line throws NullPointerException.
	 */
	public ShowScopeConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
		this.drawSurface = drawSurface;
		
		selectedConnectionLine = connectionLine;
		scopeHandlerChild = (ScopeHandlerChild) selectedConnectionLine.getSource();
		
		setName(getLangString("ViewScopeConfiguration"));
	}
	
	public ShowScopeConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ScopeHandlerChild scopeHandlerChild) {
		this.drawSurface = drawSurface;
		
		selectedConnectionLine = null;
		this.scopeHandlerChild = scopeHandlerChild;
		
		setName(getLangString("ViewScopeConfiguration"));
	}
	
	/**
	 * Only this constructor sets scopeChild, so only actions built here can reach the
	 * inbound-scope dialog.
	 */
	public ShowScopeConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ScopeChild scopeChild) {
		this.drawSurface = drawSurface;
		
		selectedConnectionLine = null;
		this.scopeChild = scopeChild;
		
		setName(getLangString("ViewScopeConfiguration"));
	}

	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		
		// null check
		if (drawSurface == null) {
			Tracer.info("One of the following values is null. drawSurface=" + drawSurface);
			return;
		}
		
		// The checks that follow are not mutually exclusive in code, so every predicate is
		// evaluated and each one that holds opens its own dialog.
		if (Scope.isInboundChild(scopeChild)) {
			// Cast assumes the inbound child's parent is a Scope.
			Scope scope = (Scope) scopeChild.getParent();
			TechnicalWorkflowDrawElementValue scopeValue = (TechnicalWorkflowDrawElementValue) scope.getDrawElementValue();
			IBISPropertyHandler scopePropertyHandler = new IBISPropertyHandler(scopeValue.getProperties().copy());
			
			ScopeConfigurationViewDialog dialog = new ScopeConfigurationViewDialog(drawSurface, scope, scopePropertyHandler);
			// This dialog gets a fixed 600 by 395 size and is centred on its owner, while the
			// other two dialogs are sized with pack.
			dialog.setSize(600, 395);
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.saveAndShowFrame();
		}
		
		if (Scope.isFaultHandlerChild(scopeHandlerChild)) {
			
			// check if there is a configuration
			ArrayList<ScopeTransition> allConfigurableConnectionLines = drawSurface.getScopeTransitionConnectedWithScopeHandlerChildAsSource(scopeHandlerChild);
			
			if(allConfigurableConnectionLines != null && !allConfigurableConnectionLines.isEmpty()) {
				
				// The first transition is stored and added to the selection when no line was
				// passed in, and later performs reuse it.
				if (selectedConnectionLine == null) {
					selectedConnectionLine = allConfigurableConnectionLines.get(0);
					
					// Select the first transition when none was given
					drawSurface.getSelectionModel().add(selectedConnectionLine);
				}
				
				
				// Get properties
				Scope scopeModule = scopeHandlerChild.getParent();
				// Uses the base DrawElementValue type, so no cast is needed here, unlike the
				// inbound branch.
				DrawElementValue scopeModuleValue = scopeModule.getDrawElementValue();
				
				IBISPropertyHandler scopePropertyHandler = new IBISPropertyHandler(scopeModuleValue.getProperties().copy());
				
				/*
				 * Open dialog for view
				 */
				ErrorScopeConfigurationViewDialog viewDialog =
					new ErrorScopeConfigurationViewDialog(drawSurface, selectedConnectionLine, allConfigurableConnectionLines, scopeModule, scopePropertyHandler);
				viewDialog.pack();
				viewDialog.pack();
				viewDialog.setLocationRelativeTo(viewDialog.getOwner());
				viewDialog.setVisible(true);
			}
			else {
				// This return also skips the on-alarm check that follows.
				IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.view.noConfiguration"));
				return;
			}
		}
		
		if (Pick.isOnAlarmHandlerChild(scopeHandlerChild)) {
			// Cast assumes an on-alarm handler child sits inside a Pick.
			Pick pickElement = (Pick) scopeHandlerChild.getParent();
			DrawElementValue pickElementValue = pickElement.getDrawElementValue();
			// The dialog receives the copied MapProperty directly instead of a property handler.
			MapProperty pickSettings = pickElementValue.getProperties().copy();
			I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			
			// Values needed to create a dialog
			CombinedScopeVariableDefinitions currentVariableDefinitions =
				new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, pickElement);
			// Schemas come from the same workflow the variable definitions were built from, so
			// both describe one workflow.
			WorkflowSchemas currentWorkflowSchemas = currentWorkflow.getSchemas();
			
			OnAlarmConfigurationViewDialog dialog =
				new OnAlarmConfigurationViewDialog(drawSurface, pickSettings, currentWorkflow, currentVariableDefinitions, currentWorkflowSchemas);
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.setVisible(true);
		}
	
	}
	

}
