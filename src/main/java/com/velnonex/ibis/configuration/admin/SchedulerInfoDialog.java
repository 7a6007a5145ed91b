/*
 * A read-only dialog that turns the scheduler properties of a module into multi-line text.
 * createInputPane checks the SCHEDULER flag and then describes, as localized text separated by
 * blank lines, the recurrence (weekly, else monthly, else daily), the start time, an optional
 * repeat interval, and the start and end dates. Without a handler, or with the flag off, it shows
 * only a not-enabled message.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A dialog showing the scheduler settings of a module.
 * 
 */
public class SchedulerInfoDialog extends AbstractInfoDialog {
	
	/**
	 * May be null, in which case createInputPane shows the not-enabled text.
	 */
	private ModulePropertyHandler propertyHandler;

	/**
	 * Creates the scheduler info dialog and lets its layouting done by the 
	 * super class. 
	 * The scheduler settings are displayed based 
	 * on the data in the {@link ModulePropertyHandler} that comes as contructor argument.
	 * 
	 * @param theParentFrame the parent window for this dialog
	 * @param thePropertyHandler the module properties holding the scheduler settings
	 */
	public SchedulerInfoDialog(final Component theParentFrame, final ModulePropertyHandler thePropertyHandler) {
		super(theParentFrame);
		// Set before buildDialog() so that the handler is in place if building the dialog calls
		// createInputPane, which reads it.
		propertyHandler = thePropertyHandler;
		buildDialog();
	}		

	@Override
	protected String getDialogTitle() {
		return getLangString("ShowSchedulerProperties.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		
		JLabel infoLabel = new JLabel();
		infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
		// MultiLineLabelUI lets the newline characters appended below break the label into
		// separate lines.
		infoLabel.setUI(new MultiLineLabelUI());
		
		if (propertyHandler != null && propertyHandler.getBoolProperty("SCHEDULER")) {
			StringBuffer text = new StringBuffer();
			// case day of week
			if (propertyHandler.containsProperty("WEEK")) {
				text.append(getLangString("SchedulerEditorShortInfoWeek")).append("\n");
				// day of week names in separated lines
				if (propertyHandler.getProperty("WEEK").contains("MONDAY")) {
					text.append(getLangString("Monday")).append("\n");
				}
				if (propertyHandler.getProperty("WEEK").contains("TUESDAY")) {
					text.append(getLangString("Tuesday")).append("\n");
				}
				if (propertyHandler.getProperty("WEEK").contains("WEDNESDAY")) {
					text.append(getLangString("Wednesday")).append("\n");
				}
				if (propertyHandler.getProperty("WEEK").contains("THURSDAY")) {
					text.append(getLangString("Thursday")).append("\n");
				}
				if (propertyHandler.getProperty("WEEK").contains("FRIDAY")) {
					text.append(getLangString("Friday")).append("\n");
				}
				if (propertyHandler.getProperty("WEEK").contains("SATURDAY")) {
					text.append(getLangString("Saturday")).append("\n");
				}
				if (propertyHandler.getProperty("WEEK").contains("SUNDAY")) {
					text.append(getLangString("Sunday")).append("\n");
				}
				text.append("\n");
			}
			else if (propertyHandler.containsProperty("MONTH")) {
				text.append(getLangString("SchedulerEditorShortInfoMonth")).append("\n");
				// set of days list in the same line
				List<String> choosenDays = StringUtil.explode(" ",propertyHandler.getProperty("MONTH"));
				// Scanning 0 to 31 prints the chosen days in ascending order, so MONTH "15 3"
				// gives "3 15 ". Entries that are not plain numbers in that range, such as "03",
				// are not shown.
				for (int i = 0; i <= 31; i++) {
					if (choosenDays.contains(String.valueOf(i))) {
						text.append(String.valueOf(i)).append(" ");
					}
				}
				text.append("\n\n");
			}
			else { // daily
				text.append(getLangString("SchedulerEditorShortInfoDaily"));
				text.append("\n\n");
			}
			// start time
			text.append(getLangString("SchedulerEditorShortInfoStartTime", new String[]{propertyHandler.getProperty("START_TIME")}));
			text.append("\n\n");
			// repeated execution
			if (propertyHandler.containsProperty("SUB_JOB")) {
				LinkedList<String> arguments = new LinkedList<String>();
				// A missing end point or interval becomes an empty string, so the message still
				// receives all three arguments.
				arguments.add((propertyHandler.containsProperty("END_TIME_POINT"))?propertyHandler.getProperty("END_TIME_POINT"):"");
				arguments.add((propertyHandler.containsProperty("ALL"))?propertyHandler.getProperty("ALL"):"");
				// MINUTE is checked before SECOND, and any other SUB_JOB value falls back to
				// hours.
				if (propertyHandler.getProperty("SUB_JOB").contains("MINUTE")) {
					arguments.add(getLangString("Minutes"));
				}
				else if (propertyHandler.getProperty("SUB_JOB").contains("SECOND")) {
					arguments.add(getLangString("Seconds"));
				}
				else {
					arguments.add(getLangString("Hours"));
				}
				text.append(getLangString("SchedulerEditorShortInfoIntervall", arguments.toArray()));
				text.append("\n\n");
			}
			// timeframe
			LinkedList<String> arguments = new LinkedList<String>();
			// The timeframe line is always added; absent start or end dates show as empty
			// placeholders.
			arguments.add((propertyHandler.containsProperty("START_DATE"))?propertyHandler.getProperty("START_DATE"):"");
			arguments.add((propertyHandler.containsProperty("END_DATE"))?propertyHandler.getProperty("END_DATE"):"");
			text.append(getLangString("SchedulerEditorShortInfoTimeframe", arguments.toArray()));
			
			infoLabel.setText(text.toString());
		}
		else {
			infoLabel.setText(getLangString("SchedulerEditorShortInfoNotEnabled"));
		}
		
		panel.add(infoLabel, BorderLayout.CENTER);
		
		return panel;
	}
			
	/**
	 * Returns the component name.
	 * 
	 * @return component name
	 */
	@Override
	public String getComponentName() {
		return "SchedulerInfo";
	}
				
}
