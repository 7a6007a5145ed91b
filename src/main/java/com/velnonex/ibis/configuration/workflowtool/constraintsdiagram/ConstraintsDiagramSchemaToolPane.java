package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.WorkflowPropertiesRelatedToolPane;

import java.awt.BorderLayout;

/**
 * This class defines the tool pane for the resource diagram window which is
 * used to configure the interface of the resource diagram model (similar to
 * the properties tool pane which configures the workflow properties).
 */
public class ConstraintsDiagramSchemaToolPane extends WorkflowPropertiesRelatedToolPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param drawSurface Reference to the resource diagram draw surface.
	 * @param mode Current wizard mode.
	 */
	public ConstraintsDiagramSchemaToolPane(DrawSurface drawSurface, WizardMode mode) {
		super(drawSurface, mode);
	}

	@Override
	protected void lazyConstructorInternal() {
		// The schema panel is read-only exactly when the wizard runs in VIEW mode; every other
		// wizard mode makes it editable.
		ConstraintsDiagramSchemaPanel schemaDefinitionPanel = new ConstraintsDiagramSchemaPanel(drawSurface, mode == WizardMode.VIEW);
		setActivePanel(schemaDefinitionPanel);

		add(schemaDefinitionPanel, BorderLayout.CENTER);
	}

}
