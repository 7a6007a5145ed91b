/*
 * A settings panel with a "Timeout" checkbox that switches a read-only timeout interval field on
 * or off. The interval's value changes only through a DayToSecondTimePeriodDialog opened from its
 * "..." button. The two fields map to the properties "TimeoutInterval" (an integer, default 600)
 * and "Timeout" (a boolean, default false when loaded). setUIFieldsFrom fills the fields and
 * setUIFieldsTo writes them back, each with a MapProperty or an IBISPropertyHandler overload.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class TransactionScopeSettingsPane extends ModuleSpecificPane<MapProperty> {

	/**
	 * Used both as the field's starting text and as the value loaded when "TimeoutInterval" is
	 * missing.
	 */
	private static final int DEFAULT_TIMEOUT = 600;
	private static final String PROPERTY_TIMEOUT_INTERVAL = "TimeoutInterval";
	private static final String PROPERTY_TIMEOUT = "Timeout";
	private final BrowsableTextComponent timeoutIntervalComp;
	private final IBISJCheckBox timeout;

	public TransactionScopeSettingsPane() {
		setLayout(new BorderLayout());
		timeout = IBISComponentFactory.createCheckBox(getLangString("TransactionScope.Settings.TimeoutInterval"), true)
				.withName(PROPERTY_TIMEOUT);
		timeout.setEnabled(true);
		timeout.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// The interval's enabled state follows the checkbox. Swing sends an item event
				// only when the state actually changes, so loading a value equal to the current
				// state leaves the interval's enabled state as it was.
				timeoutIntervalComp.setEnabled(timeout.isSelected());
			}
		});
		final IBISJTextField timeoutInterval = IBISComponentFactory.createTextField(String.valueOf(DEFAULT_TIMEOUT))
				.withName(PROPERTY_TIMEOUT_INTERVAL);
		// Not editable, so the text changes only through the period dialog or setTimeout and stays
		// a plain number for the parsing below.
		timeoutInterval.setEditable(false);
		timeoutIntervalComp = new BrowsableTextComponent(timeoutInterval, "...", new AbstractToolsetAction() {

			@Override
			public void perform(ActionEvent event) throws VelnonexException {
				DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(TransactionScopeSettingsPane.this);
				// The current text is parsed as a Long to start the dialog, and the chosen value
				// is written back as its decimal string.
				dialog.setValue(Long.valueOf(timeoutInterval.getText()));
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);
				// Canceling keeps the previous interval text.
				if(dialog.isCanceled()) {
					return;
				}
				timeoutInterval.setText(String.valueOf(dialog.getValue()));
			}			
		});
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(timeout, timeoutIntervalComp);
		JPanel contentPanel = new JPanel(new RowLayout());
		contentPanel.add(panel);
		add(contentPanel, BorderLayout.CENTER);
	}


	@Override
	public boolean shouldBeAddedWithScrollPane() {
		return true;
	}

	@Override
	public String getTabNameKey() {
		return "TransactionScope.Settings.TabTitle";
	}

	@Override
	public void setUIFieldsFrom(MapProperty moduleSpecificDataObject) {
		// The interval is loaded before the checkbox. With both keys missing, the result is 600
		// with the box cleared.
		setTimeout(moduleSpecificDataObject.getIntegerPropertyValue(PROPERTY_TIMEOUT_INTERVAL, DEFAULT_TIMEOUT));
		timeout.setSelected(moduleSpecificDataObject.getBooleanPropertyValue(PROPERTY_TIMEOUT, false));
	}

	public void setUIFieldsFrom(IBISPropertyHandler moduleSpecificDataObject) {
		setUIFieldsFrom(moduleSpecificDataObject.toMapProperty());
	}

	@Override
	public void setUIFieldsTo(MapProperty moduleSpecificDataObject) {
		moduleSpecificDataObject.setProperty(getTimeoutIntervalProperty());
		moduleSpecificDataObject.setProperty(getTimeoutProperty());
	}

	public void setUIFieldsTo(IBISPropertyHandler moduleSpecificDataObject) {
		moduleSpecificDataObject.setProperty(getTimeoutIntervalProperty());
		moduleSpecificDataObject.setProperty(getTimeoutProperty());
	}


	private IntegerProperty getTimeoutIntervalProperty(){
		return new IntegerProperty(PROPERTY_TIMEOUT_INTERVAL, getTimeout());
	}

	private BooleanProperty getTimeoutProperty(){
		// A checkbox that is disabled writes false even when it is checked.
		return new BooleanProperty(PROPERTY_TIMEOUT, Boolean.valueOf(timeout.isSelected() && timeout.isEnabled()));
	}

	private Integer getTimeout(){
		// Parses the field text with Integer.valueOf, so for example the text "600" becomes the
		// integer 600.
		return Integer.valueOf(timeoutIntervalComp.getTextComponent().getText());
	}

	private void setTimeout(Integer timeout){
		timeoutIntervalComp.getTextComponent().setText(String.valueOf(timeout));
	}

	@Override
	public String getComponentName() {
		return "TransactionScopeSettings";
	}
}
