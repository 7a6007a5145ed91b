/*
 * Scheduler step of the workflow starter wizard. It reuses the base scheduler UI and sets the
 * message panel as the step that follows it.
 */
package com.velnonex.ibis.plugins.workflowstarter.panels;

import com.velnonex.ibis.configuration.module.wizard.SchedulerPanel;

public class IBISWorkflowStarterSchedulerPanel extends SchedulerPanel {

	@Override
	public void initializePanel() {
		super.initializePanel();
		canMoveForward = true;
		getSequenceManager().setNext(IBISWorkflowStarterSchedulerPanel.class.getName(), IBISWorkflowStarterMessagePanel.class.getName());
	}
	
}
