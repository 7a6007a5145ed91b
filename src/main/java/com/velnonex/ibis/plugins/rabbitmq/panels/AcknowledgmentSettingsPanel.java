/*
 * A settings group for when the RabbitMQ acknowledgment is sent: before or after workflow
 * execution, plus optional nack and requeue flags. The two radio buttons are mutually exclusive,
 * and a yellow hint shows only while "after" is selected. The checkboxes form a chain. Nack is
 * enabled only when "after" is selected and sync mode is on, and requeue is enabled only while
 * nack is checked. Losing a condition unchecks everything that depends on it. savePanel and
 * setFields map the four controls to boolean properties named like the components.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Color;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;

class AcknowledgmentSettingsPanel extends DialogGroupPanel {
	
	private final IBISJRadioButton beforeWorkflowRadioButton;
	private final IBISJRadioButton afterWorkflowRadioButton;
	private HintLabel warningMultilineLabel;
	private final IBISJCheckBox isNackCheckBox;
	private final IBISJCheckBox requeueCheckBox;
	/**
	 * Starts false, so nack stays disabled until a caller passes true to setSyncModeEnabled.
	 */
	private boolean syncModeEnabled;

	public void setSyncModeEnabled(boolean isEnabled) {
	  syncModeEnabled = isEnabled;
	  // Re-evaluates against the current radio choice so the change applies at once; passing false
	  // unchecks and disables both checkboxes.
	  updateCheckboxState(afterWorkflowRadioButton.isSelected());
	}
	
	private AcknowledgmentSettingsPanel() {
		super(BasePanel.getLangString("RabbitMQSendAcknowledgment"));
		beforeWorkflowRadioButton = IBISComponentFactory
				.createRadioButton(getLangString("RabbitMQBeforeWorkflowExecutionRadioButton"))
				.withName("ackBeforeWorkflowExecution");
		afterWorkflowRadioButton = IBISComponentFactory
				.createRadioButton(getLangString("RabbitMQAfterWorkflowExecutionRadioButton"))
				.withName("ackAfterWorkflowExecution");
		
		ButtonGroup group = new ButtonGroup();

		group.add(beforeWorkflowRadioButton);
		group.add(afterWorkflowRadioButton);

		// createWarningLabel also assigns the field itself; the returned object is the same one.
		warningMultilineLabel = createWarningLabel();
	
		addAsRow(beforeWorkflowRadioButton);
		addAsRow(afterWorkflowRadioButton);

		ComponentUtils.addComponentRelative(this, warningMultilineLabel);
		
		isNackCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQIsNackCheckBox"))
				.withName("Nack");
		
		requeueCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQRequeueCheckBox"))
				.withName("Requeue");
		
		// Both start disabled and are enabled only through the listeners below.
		isNackCheckBox.setEnabled(false);
		requeueCheckBox.setEnabled(false);

	    // Item events fire on both selection and deselection of "after". Deselection passes false,
	    // which clears nack and requeue.
	    afterWorkflowRadioButton.addItemListener(e -> updateCheckboxState(e.getStateChange() == ItemEvent.SELECTED));
		// A ChangeListener also fires on rollover and press, not only on selection.
		// updateRequeueCheckboxState recomputes from the current selection, so repeated calls give
		// the same result.
		isNackCheckBox.addChangeListener(e -> updateRequeueCheckboxState());

		ComponentUtils.addComponentRelative(this, isNackCheckBox);
		ComponentUtils.addComponentRelative(this, requeueCheckBox, 30);
			
		// The item listener is already attached, so this runs updateCheckboxState(true). With sync
		// mode still false, both checkboxes stay disabled. The label is toggled explicitly because
		// the action listeners are not attached yet.
		afterWorkflowRadioButton.setSelected(true);
		toggleWarningLabel();
		
		// Action listeners fire on user clicks, not on programmatic setSelected, which is why
		// setFields calls toggleWarningLabel itself.
		afterWorkflowRadioButton.addActionListener(e -> toggleWarningLabel());
		beforeWorkflowRadioButton.addActionListener(e -> toggleWarningLabel());
	}
	
	private HintLabel createWarningLabel() {
		warningMultilineLabel = new HintLabel(getLangString("RabbitMQ.AfterExecutionWorkFlow.Info"));
		warningMultilineLabel.setFromGradientColor(Color.YELLOW);
		warningMultilineLabel.setToGradientColor(Color.YELLOW);
		warningMultilineLabel.setVisible(false);
		return warningMultilineLabel;
	}
	
	/**
	 * Showing or hiding the label changes the layout, hence revalidate before repaint.
	 */
	private void toggleWarningLabel() {
		warningMultilineLabel.setVisible(afterWorkflowRadioButton.isSelected());
		revalidate();
		repaint();
	}
	
	
	static AcknowledgmentSettingsPanel createAcknowledgmentSettingsPanel() {
		return new AcknowledgmentSettingsPanel();
	}
	

	public void savePanel(ModulePropertyHandler model) {
		model.setProperty("ackBeforeWorkflowExecution", beforeWorkflowRadioButton.isSelected());
		model.setProperty("ackAfterWorkflowExecution", afterWorkflowRadioButton.isSelected());
		model.setProperty("Nack", isNackCheckBox.isSelected());
		model.setProperty("Requeue", requeueCheckBox.isSelected());
	
	}

	public void setFields(ModulePropertyHandler model) {
		// Only the "before" flag is read back, and "after" is always its inverse; the saved
		// ackAfterWorkflowExecution value is not consulted.
		boolean beforeExecutionSelected = model.getBoolProperty("ackBeforeWorkflowExecution");
	    beforeWorkflowRadioButton.setSelected(beforeExecutionSelected);
	    afterWorkflowRadioButton.setSelected(!beforeExecutionSelected);
	    
		// These are set after the radio buttons, so clearing triggered by the item listener cannot
		// overwrite the loaded values. Checking nack here fires its change listener, which enables
		// requeue.
		isNackCheckBox.setSelected(model.getBoolProperty("Nack"));
		requeueCheckBox.setSelected(model.getBoolProperty("Requeue"));
      toggleWarningLabel();
	}
	/**
	 * For example, after=true with sync=true enables only nack, and requeue follows through the
	 * nack listener. Any other combination unchecks and disables both.
	 */
	private void updateCheckboxState(boolean isAfterSelected) {
		if (isAfterSelected && syncModeEnabled) {
			isNackCheckBox.setEnabled(true);
		} else {
			isNackCheckBox.setSelected(false);
			isNackCheckBox.setEnabled(false);
			requeueCheckBox.setSelected(false);
			requeueCheckBox.setEnabled(false);
		}
	}
	private void updateRequeueCheckboxState() {
		if (isNackCheckBox.isSelected()) {
			requeueCheckBox.setEnabled(true);
		} else {
			requeueCheckBox.setEnabled(false);
			requeueCheckBox.setSelected(false);
		}
	}
	/**
	 * Lets callers apply an explicit flag instead of the radio button's current state; sync mode
	 * is still required.
	 */
	public  void updateCheckboxes(boolean isEnabled) {
		updateCheckboxState(isEnabled);
	}
}
