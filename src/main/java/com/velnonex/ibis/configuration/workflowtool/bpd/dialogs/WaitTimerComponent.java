/*
 * Dialog group with a single text field for a sequence flow's wait time. The value is set and read
 * as plain text, with no parsing or checking.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;

import javax.swing.border.TitledBorder;

/**
 * Shows the wait time of a sequence flow in one text field.
 */
public class WaitTimerComponent extends DialogGroupPanel {

	private IBISJTextField waitTimeTF;

	public WaitTimerComponent(String title) {
		super(title, true);
		// The titled border is set here in addition to the title passed to the superclass.
		setBorder(new TitledBorder(title));
		waitTimeTF = IBISComponentFactory.createTextField().withName("WaitTime");
		addAsRow("BPDSequenceFlowSettings.WaitTime", waitTimeTF);
	}

	public void setWaitTime(String waitTime) {
		waitTimeTF.setText(waitTime);
	}

	public String getWaitTime() {
		return waitTimeTF.getText();
	}

	@Override
	public String getComponentName() {
		// A fixed name, the same string as the text field's name.
		return "WaitTime";
	}
}
