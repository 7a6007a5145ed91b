/*
 * Builds the settings tab for a BPMN data store, covering an unlimited flag, a non-negative
 * integer capacity and a data state. The outer pane lays out one inner group panel and forwards
 * loading and saving to it. Inside that panel a change listener keeps the capacity spinner enabled
 * only while the unlimited box is clear. setUIFieldsFrom sets the box through setSelected, and a
 * change in its state fires the listener, so loading an unlimited store also disables the spinner.
 * Saving writes all three values back, capacity included.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataStore;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DataStoreSettingsPane extends ModuleSpecificPane<BPMNDataStore> {

	/**
	 * Created in the constructor and used by both transfer methods.
	 */
	private CommonDataStoreSettingsComponent commonSettingsComponent;

	public DataStoreSettingsPane() {
		setBorder(AbstractDialog.INPUT_PANE_BORDER);
		setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel(new RowLayout());
		contentPanel.add(commonSettingsComponent = new CommonDataStoreSettingsComponent());
		add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public String getTabNameKey() {
		return "BPDDataStoreSettings.TabName";
	}

	@Override
	public void setUIFieldsFrom(BPMNDataStore moduleSpecificDataObject) {
		commonSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	}

	@Override
	public void setUIFieldsTo(BPMNDataStore moduleSpecificDataObject) {
		commonSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	}

	private class CommonDataStoreSettingsComponent extends DialogGroupPanel {

		private IBISJCheckBox isUnlimitedCB;

		/**
		 * An integer model starting at 0, bounded from 0 to Integer.MAX_VALUE and stepping by 1.
		 * The spinner is built when the field is declared, so it already exists when the
		 * constructor body reaches its editor.
		 */
		private IBISJSpinner capacitySpinner = IBISComponentFactory
				.createSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1)).withName("Capacity");

		private IBISJTextField dataStateField;

		public CommonDataStoreSettingsComponent() {
			super(BasePanel.getLangString("BPDDataStoreSettings.Title"));

			// The editor is cast to JSpinner.DefaultEditor to get at its text field, so that the
			// number is drawn left-aligned.
			JFormattedTextField loopMaximumTextField = ((JSpinner.DefaultEditor) capacitySpinner.getEditor()).getTextField();
			loopMaximumTextField.setHorizontalAlignment(SwingConstants.LEFT);

			isUnlimitedCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("BPDDataStoreSettings.IsUnlimited"))
					.withName("IsUnlimited");

			// capacity is only editable while the store is not unlimited
			isUnlimitedCB.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// The listener reads the current selection instead of the event, so extra
					// change events from the button apply the same state again and do no harm.
					if (isUnlimitedCB.isSelected()) {
						capacitySpinner.setEnabled(false);
					} else {
						capacitySpinner.setEnabled(true);
					}
				}
			});

			dataStateField = IBISComponentFactory.createTextField().withName("DataState");

			addAsRow(isUnlimitedCB);
			addAsRow("BPDDataStoreSettings.Capacity", capacitySpinner);
			addAsRow("BPDDataStoreSettings.DataState", dataStateField);
		}

		public void setUIFieldsFrom(BPMNDataStore moduleSpecificDataObject) {
			isUnlimitedCB.setSelected(moduleSpecificDataObject.isUnlimited());
			// The stored capacity is placed in the spinner model whether or not the store is
			// unlimited.
			capacitySpinner.setValue(moduleSpecificDataObject.getCapacity());
			dataStateField.setText(moduleSpecificDataObject.getDataState());
		}

		public void setUIFieldsTo(BPMNDataStore moduleSpecificDataObject) {
			moduleSpecificDataObject.setUnlimited(isUnlimitedCB.isSelected());
			// The spinner returns its value as an Object. Casting it to Number and calling
			// intValue gives the int capacity, for example 25. Capacity is saved even while
			// unlimited is checked, so the last number is kept if the box is cleared later.
			moduleSpecificDataObject.setCapacity(((Number) capacitySpinner.getValue()).intValue());
			// The data state is trimmed before it is stored, in the same way as on the other data
			// panes.
			moduleSpecificDataObject.setDataState(dataStateField.getText().trim());
		}

	}
}
