/*
 * Shows a titled row of combo boxes for a start date (day, month, year) and a start time (hour,
 * minute), and converts between those selections and epoch millisecond timestamps. Shared static
 * string arrays supply the choices, and the constructor preselects today's date at 00:00.
 * setValuesFromTimestamp and getValueAsTimestamp map in each direction through a default-zone
 * GregorianCalendar. isValidDate checks separately whether the chosen day exists in the chosen
 * month and year.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StartTimePanel extends DialogGroupPanel
{

	protected IBISJComboBox startTimeHour, startTimeMin;
	protected IBISJComboBox startDateDay, startDateMon, startDateYear;
	
	protected static String _hourStrings[] = { "00","01","02","03","04","05","06","07","08","09","10","11","12","13","14","15","16","17","18","19","20","21","22","23" };

	protected static String _minStrings[] = new String[60];
		
	protected static String _dayStrings[] = { "01","02","03","04","05","06","07","08","09","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30",
											  "31" };
	protected static String _monStrings[] = {"01","02","03","04","05","06","07","08","09","10","11","12" };
												  
	/**
	 * Filled by the static block with 50 consecutive years, so the year range is fixed when the
	 * class loads.
	 */
	protected static String _yearStrings[] = new String[50];

	static {
		// system date
		Calendar cal = Calendar.getInstance();
		// If the year is Y at class load, the array holds "Y" through "Y+49", with Y at index 0.
		int i = cal.get(Calendar.YEAR);
		int x = 0;
		while (x < _yearStrings.length) {
			_yearStrings[x++] = "" + i++;
		}
		// Pads minutes to two digits so they match the hour, day and month strings: 5 gives "05"
		// and 42 gives "42".
		for(int j=0;j<60;j++) {
			if(j<10) {
				_minStrings[j] = "0"+j;
			} else {
				_minStrings[j] = ""+j;
			} 
		}
		
	}
	
	
	public StartTimePanel() {
		super(BasePanel.getLangString("UpdateTime"));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		// system date
		Calendar cal = Calendar.getInstance();
		
		JPanel startdatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel startdateLabel = new JLabel(getLangString("SchedulerEditorPanelStartDate"));
		startdatePanel.add(startdateLabel);
		
		startDateDay = (IBISJComboBox) IBISComponentFactory.createComboBox(_dayStrings).withName("StartDateDay");
		// DAY_OF_MONTH counts from 1 while the list index counts from 0, so the 15th selects index
		// 14, which holds "15".
		startDateDay.setSelectedIndex(cal.get(Calendar.DAY_OF_MONTH)-1);
        startDateDay.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		startdatePanel.add(startDateDay);
		
		startDateMon = (IBISJComboBox) IBISComponentFactory.createComboBox(_monStrings).withName("StartDateMonth");
		// Calendar.MONTH counts from zero, so the index matches directly: the value 0 selects
		// "01".
		startDateMon.setSelectedIndex(cal.get(Calendar.MONTH));
        startDateMon.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		startdatePanel.add(startDateMon);
		
		startDateYear = (IBISJComboBox) IBISComponentFactory.createComboBox(_yearStrings).withName("StartDateYear");
		// Index 0 is the year the class was loaded, so the preselected date is today only while
		// that year lasts.
		startDateYear.setSelectedIndex(0);
        startDateYear.setPreferredSize(DimensionUtil.YEAR_COMBOBOX_DIMENSION);
		startdatePanel.add(startDateYear);
		
		JPanel startTimePanel = new JPanel(
				new FlowLayout(FlowLayout.LEFT));
		startTimePanel.add(new JLabel(getLangString("SchedulerEditorPanelStartTime")));
		
		startTimeHour = (IBISJComboBox) IBISComponentFactory.createComboBox(_hourStrings).withName("StartTimeHour");
		startTimeHour.setSelectedIndex(0);
        startTimeHour.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		startTimePanel.add(startTimeHour);
		
		startTimePanel.add(new JLabel(":"));
		
		startTimeMin = (IBISJComboBox) IBISComponentFactory.createComboBox(_minStrings).withName("StartTimeMinute");
		startTimeMin.setSelectedIndex(0);
        startTimeMin.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		startTimePanel.add(startTimeMin);
		
		add(startdatePanel);
		add(Box.createHorizontalStrut(10));
		add(startTimePanel);
	}
	
	public void setValuesFromTimestamp(long pValue) {
		Calendar c = new GregorianCalendar();
		c.setTime(new Date(pValue));
		
		// The year is matched by its string, not by index, because the list starts at the load
		// year rather than at a fixed origin.
		startDateYear.setSelectedItem(String.valueOf(c.get(Calendar.YEAR)));
		startDateMon.setSelectedIndex(c.get(Calendar.MONTH));
		startDateDay.setSelectedIndex(c.get(Calendar.DAY_OF_MONTH)-1);
		startTimeHour.setSelectedIndex(c.get(Calendar.HOUR_OF_DAY));
		startTimeMin.setSelectedIndex(c.get(Calendar.MINUTE));
	}

	public long getValueAsTimestamp() {
		Calendar c = new GregorianCalendar();
		// Starts from the current time and overwrites each field; MILLISECOND keeps its current
		// value because it is never set. The calendar is lenient, so an impossible day rolls over:
		// 31/02 becomes a day in March.
		c.set(Calendar.YEAR, Integer.parseInt(startDateYear.getSelectedItem().toString()));
		// Subtracts one because "01" stands for January, which Calendar.MONTH stores as 0.
		c.set(Calendar.MONTH, Integer.parseInt(startDateMon.getSelectedItem().toString())-1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(startDateDay.getSelectedItem().toString()));	
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeHour.getSelectedItem().toString()));
		c.set(Calendar.MINUTE, Integer.parseInt(startTimeMin.getSelectedItem().toString()));
		c.set(Calendar.SECOND, 0);
		
		return c.getTimeInMillis();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		startDateYear.setEnabled(enabled);
		startDateMon.setEnabled(enabled);
		startDateDay.setEnabled(enabled);
		startTimeHour.setEnabled(enabled);
		startTimeMin.setEnabled(enabled);	
	}
	
	
	/**
	 * Checks if the selected date is valid.
	 * 
	 * Valid dates are taken from dates that exist in the combo boxes
	 * 
	 * @return <code>true</code> if a startdate is set and valid.
	 */
	public boolean isValidDate(){
		Calendar start = new GregorianCalendar();
		// Non-lenient, so a day that does not exist in the month raises an exception instead of
		// rolling into the next month.
		start.setLenient(false);
		
		try {
			// Example: day "31" with month "04" fails because April has 30 days, and "29" with
			// "02" passes only in a leap year.
			start.set(
					Integer.valueOf((String)startDateYear.getSelectedItem()),
					Integer.valueOf((String)startDateMon.getSelectedItem())-1,
					Integer.valueOf((String)startDateDay.getSelectedItem())
					);
			// a non-lenient calendar only rejects invalid fields when the time is computed
			start.getTime();
		} catch (IllegalArgumentException e) {
			// Invalid day, month and year combinations end here.
			return false;
		}
		
		return true;
	}

}
