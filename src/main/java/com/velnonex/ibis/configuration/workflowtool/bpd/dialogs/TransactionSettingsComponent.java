/*
 * Dialog group that edits the transaction protocol and transaction method of a BPMNSubProcess.
 * setUIFieldsFrom fills a text field and a combo box from the object, and setUIFieldsTo writes
 * both values back. The combo box lists BPMNTransactionMethod.availableValues and shows each entry
 * through a language string.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNTransactionMethod;

/**
 * The transaction settings of a BPMNSubProcess of type Transaction: its protocol and its method
 * (Compensate, Store or Image).
 */
public class TransactionSettingsComponent extends DialogGroupPanel {

	protected IBISJTextField transactionProtocol =
		IBISComponentFactory.createTextField().withName("TransactionProtocol");

	/**
	 * The combo items are the enum values themselves, so the selected item can be cast back to
	 * BPMNTransactionMethod when saving.
	 */
	protected IBISJComboBox transactionMethod =
		(IBISJComboBox) IBISComponentFactory.createComboBox(BPMNTransactionMethod.availableValues.toArray())
			.withName("TransactionMethod");

	public TransactionSettingsComponent() {
		super(BasePanel.getLangString("BPD.Setting.Transaction.selected"), true);
		// Each method is shown by a language string whose key starts with this prefix.
		transactionMethod.setRenderer(new LangStringComboBoxRenderer("BPD.Setting.Transaction.method."));
		this.addAsRow("BPD.Setting.Transaction.protocol", transactionProtocol);
		this.addAsRow("BPD.Setting.Transaction.method", transactionMethod);
	}

	public void setUIFieldsFrom(BPMNSubProcess moduleSpecificDataObject) {
		transactionProtocol.setText(moduleSpecificDataObject.getTransactionProtocol());
		transactionMethod.setSelectedItem(moduleSpecificDataObject.getTransactionMethod());
	}

	public void setUIFieldsTo(BPMNSubProcess moduleSpecificDataObject) {
		moduleSpecificDataObject.setTransactionProtocol(transactionProtocol.getText());
		// The cast relies on every combo item being a BPMNTransactionMethod; a null selection is
		// stored as null.
		moduleSpecificDataObject.setTransactionMethod((BPMNTransactionMethod) transactionMethod.getSelectedItem());
	}
}
