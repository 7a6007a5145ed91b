/*
 * Builds the settings tab for an intermediate event as a scrollable column of two groups: one with
 * a cancel-activity check box, and one with timer settings made of a timeout in seconds and a
 * timer-definition component. setUIFieldsFrom fills both groups from the event and then shows the
 * timer group only when the event's trigger type is Timer. setUIFieldsTo writes both groups back
 * into the event, whether or not the timer group is visible. The timeout field's browse action
 * opens a period dialog seeded from the field's text, and writes the dialog's value back into the
 * field unless the dialog was cancelled.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class IntermediateEventSettingsPane extends ModuleSpecificPane<BPMNIntermediateEvent>
{
	/**
	 * Both groups are created once in the constructor, and every from/to call goes through these
	 * two fields.
	 */
	private CommonIntermediateEventSettingsComponent commonSettingsComponent;
	private TimerIntermediateEventSettingsComponent timerIntermediateEventSettingsComponent;

	public IntermediateEventSettingsPane()
	{
		setLayout( new BorderLayout() );

		JPanel mainPanel = new JPanel(new RowLayout(5));
		mainPanel.setBorder(AbstractDialog.INPUT_PANE_BORDER);

		mainPanel.add(commonSettingsComponent = new CommonIntermediateEventSettingsComponent());
		mainPanel.add(timerIntermediateEventSettingsComponent = new TimerIntermediateEventSettingsComponent());

		JScrollPane scrollPane = ScrollPaneFactory.createStrippedScrollPane(mainPanel);
		// The scroll pane keeps its own preferred width, but its height is fixed at 410 pixels, so
		// the tab does not grow with the content.
		scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, 410));
		add( scrollPane, BorderLayout.CENTER );
	}

	@Override
	public String getTabNameKey()
	{
		return "BPDIntermediateEventSettings.TabName";
	}

	@Override
	public void setUIFieldsFrom(BPMNIntermediateEvent moduleSpecificDataObject)
	{
		commonSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
		timerIntermediateEventSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
		
		// The timer group's visibility is set only after its fields are filled. A non-timer event
		// therefore still loads its timeout and timer data into the hidden group.
		timerIntermediateEventSettingsComponent.setVisible(moduleSpecificDataObject.isTriggerType(BPMNIntermediateEventType.Timer));;
	}

	@Override
	public void setUIFieldsTo(BPMNIntermediateEvent moduleSpecificDataObject)
	{
		commonSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
		timerIntermediateEventSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	}

	private class CommonIntermediateEventSettingsComponent extends DialogGroupPanel
	{
		/**
		 * The box starts with the model's cancel-activity flag, and setUIFieldsTo copies its state
		 * back even when it is disabled.
		 */
		private IBISJCheckBox cancelActivityCB;
		
		public CommonIntermediateEventSettingsComponent()
		{
			super( BasePanel.getLangString( "BPD.CommonIntermediateEventSettings.Title" ) );
			
			cancelActivityCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("BPD.CommonIntermediateEventSettings.CancelActivity"))
					.withName("CancelActivity");
			
			addAsRow(cancelActivityCB);
		}
		
		public void setUIFieldsFrom(BPMNIntermediateEvent moduleSpecificDataObject)
		{
			cancelActivityCB.setSelected(moduleSpecificDataObject.isCancelActivity());
			// The box is enabled only when the event reports that non-interrupting behaviour is
			// possible. Otherwise the model's value is shown but cannot be changed.
			cancelActivityCB.setEnabled(moduleSpecificDataObject.isNonInterruptingPossible());
		}
		
		public void setUIFieldsTo(BPMNIntermediateEvent moduleSpecificDataObject)
		{
			moduleSpecificDataObject.setCancelActivity(cancelActivityCB.isSelected());
		}
	}
	
	public class TimerIntermediateEventSettingsComponent extends DialogGroupPanel
	{
		private IBISJTextField timeoutField;
		private TimerEventComponent timerEventComponent;

		public TimerIntermediateEventSettingsComponent()
		{
			super( BasePanel.getLangString( "BPD.TimerIntermediateEventSettings.Title" ) );
		
			timeoutField = IBISComponentFactory.createTextField("").withName("Timeout");
			// The pattern matches any character that is not a digit. Together with the
			// no-whitespace setting, this keeps the text in the form that Long.valueOf and
			// Integer.parseInt read below.
			timeoutField.setFilter("/[^0-9]/", getLangString("LimitedIdentifierStringNumeric"));
			timeoutField.setAllowWhitespaces(false);
			
			// Wraps the timeout field with a browse action. The action runs the period dialog on
			// the field and, on confirm, overwrites the field.
			JComponent timeoutFieldComponent = new BrowsableTextComponent(timeoutField, null, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The anonymous subclass only supplies the dialog title. It returns no
					// description.
					DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(timeoutField) {
						@Override
						protected String getDialogTitle()
						{
							return getLangString("BPD.TimerIntermediateEventSettings.Timeout.Dialog.Title");
						}

						@Override
						protected String getDialogDescription()
						{
							return null;
						}
					};
					
					// Seeds the dialog with the field's current seconds value, parsed as a long,
					// when the field is not empty.
					String timeoutText = timeoutField.getText().trim();
					if(!timeoutText.isEmpty())
					{
						dialog.setValue(Long.valueOf(timeoutText));
					}
					dialog.pack();
					dialog.setLocationRelativeTo(timeoutField);
					dialog.setVisible(true);
					
					// A cancelled dialog leaves the field's text untouched. Otherwise the dialog's
					// value is written as plain decimal text, so a returned 3600 becomes "3600".
					if(!dialog.isCanceled())
					{
						timeoutField.setText(String.valueOf(dialog.getValue()));
					}
				}
			});
			
			timerEventComponent = new TimerEventComponent();
			
			addAsRow("BPD.TimerIntermediateEventSettings.Timeout", timeoutFieldComponent);			
			addAsRow("BPD.TimerEventSettings.TimerEventDefinition", timerEventComponent);
		}
		
		public void setUIFieldsFrom(BPMNIntermediateEvent moduleSpecificDataObject)
		{
			// The stored int is always shown as text, so a timeout of 0 appears as "0" and the
			// field is never empty after loading.
			timeoutField.setText(String.valueOf(moduleSpecificDataObject.getTimeoutInSeconds()));
			timerEventComponent.setUIFieldsFrom(moduleSpecificDataObject);
		}

		public void setUIFieldsTo(BPMNIntermediateEvent moduleSpecificDataObject)
		{
			// The timeout is stored as an int parsed from the trimmed digit text. An empty field
			// keeps the stored value.
			String timeoutText = timeoutField.getText().trim();
			if(!timeoutText.isEmpty())
			{
				// Integer.parseInt throws NumberFormatException for digit text above
				// Integer.MAX_VALUE, for example "3000000000".
				moduleSpecificDataObject.setTimeoutInSeconds(Integer.parseInt(timeoutText));
			}
			timerEventComponent.setUIFieldsTo(moduleSpecificDataObject);
		}

		/**
		 * Exposes the timer-definition component to callers outside the pane.
		 */
		public TimerEventComponent getTimerEventComponent()
		{
			return timerEventComponent;
		}
	}

	/**
	 * Gives callers access to the timer group, for example to reach its timer-definition
	 * component.
	 */
	public TimerIntermediateEventSettingsComponent getTimerIntermediateEventSettingsComponent()
	{
		return timerIntermediateEventSettingsComponent;
	}
}
