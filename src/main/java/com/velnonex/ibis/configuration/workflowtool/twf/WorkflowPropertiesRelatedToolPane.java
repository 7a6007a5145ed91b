package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * This class is used as a base class for those tool panes that display properties of the workflow. A presentation ({@link WorkflowPropertiesRelatedPanel}) gets assigned and will 
 * be the main window content of this pane. The panel only gets data while the pane is visible.
 * 
 * @see WorkflowSchemasToolPane
 */
public abstract class WorkflowPropertiesRelatedToolPane extends AbstractToolPane {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowPropertiesRelatedToolPane.class);
	
	/**
	 * a panel to display inside the pane
	 */
	protected WorkflowPropertiesRelatedPanel panel = new NullWorkflowPropertiesRelatedPanel();
	
	/**
	 * the currently assigned workflow 
	 */
	protected I_Workflow workflow = null;
	
	/**
	 * <code>true</code> when this tool pane is visible, <code>false</code> otherwise
	 */
	protected boolean visible = false;
	
	/**
	 * creates the tool pane for the given draw surface and mode
	 */
	public WorkflowPropertiesRelatedToolPane(DrawSurface drawSurface, WizardMode mode) {
		super(drawSurface, mode);
	}
	
	/**
	 * calls the template method {@link #lazyConstructorInternal()} of sub classes and
	 * registers this pane for save and workflow property update events
	 */
	@Override
	protected final void lazyConstructor() {
		lazyConstructorInternal();
		ObservationManager.register("SAVE_CURRENT_DIAGRAM", this);
		ObservationManager.register("WORKFLOW_PROPERTIES_UPDATED_EVENT", this);
		
		if (visible) {
			panel.setData(workflow);
		}
	}
	
	/**
	 * this template method gets invoked within {@link #lazyConstructor()}. the actual 
	 * initialization tasks must be implemented by sub classes.
	 */
	protected abstract void lazyConstructorInternal();
	
	/**
	 * a call to this method assigns the panel that will be shown inside the pane
	 * @param panel
	 */
	public void setActivePanel(WorkflowPropertiesRelatedPanel panel) {
		// A null argument keeps the current panel, so panel is never null.
		if (panel != null)
			this.panel = panel;
	}
	
	@Override
	public void newWorkflowArrived(I_Workflow workflow) {
		this.workflow = workflow;
		
		// The pane is offered when there is no workflow or when the workflow uses the new data
		// assignments.
		if (workflow == null || workflow.isNewDataAssignmentsInUse()) {
			getToolWindow().setAvailable(true);
		} else {
			getToolWindow().setAvailable(false);
		}
		
		if (visible) {
			panel.setData(workflow);
		}
	}
	
	@Override
	public void toolWindowSetVisible(boolean visible) {
		Tracer.debug("toolWindowSetVisible " + visible);
		this.visible = visible;
		if (visible) {
			panel.setData(workflow);
		} else {
			// Save comes before setData(null), because after that the panel no longer holds the
			// data to write back.
			panel.save();
			panel.setData(null);
		}
	}
	
	@Override
	public void eventOccurred(String subject, Object object) {
		super.eventOccurred(subject, object);
		Tracer.debug(this.getClass().getSimpleName() + ": eventOccurred: " + subject);
		// Hidden panels hold no workflow data, so save and refresh apply only while visible.
		if (subject.equals("SAVE_CURRENT_DIAGRAM") && visible) {
			Tracer.debug(this.getClass().getSimpleName() + ": save");
			panel.save();
		}
		
		if (subject.equals("WORKFLOW_PROPERTIES_UPDATED_EVENT") && visible) {
			// refresh the panel only when the current workflow was updated
			if (object == drawSurface.getCurrentWorkflowTreeNode()) {
				Tracer.debug(this.getClass().getSimpleName() + ": setData");
				panel.setData(workflow);
			}
		}
	}
	
	/**
	 * dummy implementation of an {@link WorkflowPropertiesRelatedPanel} that
	 * does nothing. It is used as a placeholder in those cases where no
	 * panel has been set
	 */
	public static class NullWorkflowPropertiesRelatedPanel implements WorkflowPropertiesRelatedPanel {

		@Override
		public void clear() {
			//nothing to do
		}

		@Override
		public void save() {
			//nothing to do
		}

		@Override
		public void setData(I_Workflow workflow) {
			//nothing to do
		}
		
	}
}
