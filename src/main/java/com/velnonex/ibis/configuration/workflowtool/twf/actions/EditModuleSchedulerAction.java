/*
 * Opens the module settings dialog on its scheduler panel for the module behind a technical
 * workflow diagram shape.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFEditModeContextMenuTool;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action that opens the scheduler settings of a module.
 *
 * {@link EditModuleSchedulerAction}
 */
public class EditModuleSchedulerAction extends AbstractToolsetAction {

	/**
	 * Class Logger
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(EditModuleSchedulerAction.class);
	/**
	 * The value is read from this shape at perform time, not at construction.
	 */
	private final TechnicalWorkflowModule technicalWorkflowModule;

	/**
	 * @param technicalWorkflowModule
	 */
	public EditModuleSchedulerAction(final TechnicalWorkflowModule technicalWorkflowModule) {
		super(BasePanel.getLangString("ShowSchedulerProperties"));
		this.technicalWorkflowModule = technicalWorkflowModule;
	}

	@Override
	public void perform(final ActionEvent e) throws VelnonexException {
		Tracer.debug("Performing Edit Module Scheduler Action for event : " + e);
		// The module data comes from the shape's current draw element value, so later edits to the
		// shape are picked up.
		final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) this.technicalWorkflowModule.getDrawElementValue();
		final ModuleData moduleData = drawElementValue.getModuleData();
		// "SchedulerPanel" selects which panel of the settings dialog opens.
		TWFEditModeContextMenuTool.openEditModuleSettingsDialog(moduleData, "SchedulerPanel");
	}

}
