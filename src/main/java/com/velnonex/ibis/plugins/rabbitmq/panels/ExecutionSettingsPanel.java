/*
 * A group with a single synchronous-mode checkbox, saved to and loaded from the boolean property
 * "SynchronousMode". The checkbox itself is exposed through getSynchronizeCheckBox so other code
 * can read it or attach listeners.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

class ExecutionSettingsPanel extends DialogGroupPanel {
	
	private IBISJCheckBox syncModeCheckBox;
	
	private ExecutionSettingsPanel() {
		super(BasePanel.getLangString("RabbitMQExecutionSettings"));
		syncModeCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQSynchModeCheckBox"))
				.withName("SynchronousMode");
		// Added directly with add rather than addAsRow, so it gets no label column.
		add(syncModeCheckBox);
	}
	
	
	static ExecutionSettingsPanel createExecutionSettingsPanel() {
		return new ExecutionSettingsPanel();
	}
	

	public void savePanel(ModulePropertyHandler model) {
		model.setProperty("SynchronousMode", syncModeCheckBox.isSelected());

	}

	public void setFields(ModulePropertyHandler model) {
		syncModeCheckBox.setSelected(model.getBoolProperty("SynchronousMode"));
	}
	

  /**
   * Returns the live component rather than its value, so listeners attached by the caller see
   * every later change.
   */
  public IBISJCheckBox getSynchronizeCheckBox() {
      return syncModeCheckBox;
  }
}
