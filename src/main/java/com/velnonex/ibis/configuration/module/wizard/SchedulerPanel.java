/*
 * Wizard page that edits a module's scheduler settings as string and boolean properties on the
 * wizard model. initializePanel builds the controls: an activation checkbox with a warning label,
 * a day plan, a start time with an optional repeat interval and end time, a date range and an
 * error-logging checkbox. It must run before any other method, since they all dereference the
 * fields it assigns. setFields copies model properties into the controls, validatePanel checks the
 * chosen dates and times, and savePanel writes them back. The panel listens to its own checkboxes
 * so that dependent controls are enabled or disabled as they change.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

/**
 * WizardPanel which enables the User to define the Schedulersettings
 * for the Module.
 */
public class SchedulerPanel extends ModuleEditorWizardBasePanel implements ItemListener {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(SchedulerPanel.class);
	
	/**
	 * Upper bound of the interval spinner; its model runs from 1 to this value in steps of 1.
	 */
	private static final int MAXIMUM_ACTIVATION_INTERVAL = 99999;

	/**
	 * Property keys shared by savePanel, setFields and removeSchedulerProperties; "DAY", "WEEK",
	 * "MONTH" and "ALL" are used as literals instead.
	 */
	public static final String SCHEDULER = "SCHEDULER";

	/**
	 * savePanel only sets this to false when it is absent, so an existing value survives a save.
	 */
	public static final String IS_SCHEDULER_SUSPENDED = "IsSchedulerSuspended";

	public static final String SUB_JOB = "SUB_JOB";
	
	public static final String START_TIME = "START_TIME";

	public static final String END_TIME_POINT = "END_TIME_POINT";

	public static final String START_DATE = "START_DATE";

	public static final String END_DATE = "END_DATE";

	public static final String IN_ERROR_CASE_WRITE_TO_LOG = "InErrorCaseWriteToLog";
	
	
	/**
	 * Two-digit entries so that the "HH" part of a stored "HH:mm" time matches one exactly in
	 * getIndexOfArray.
	 */
	public static String[] _hourStrings = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };
	public static String[] _minStrings = createMinutes();
	/**
	 * Offers 01 to 31 for every month; impossible dates such as 31.02 are rejected later by
	 * validatePanel's non-lenient calendar.
	 */
	protected static String[] _dayStrings = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
	protected static String[] _monStrings = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
	/**
	 * Per instance and empty until createDaysTimeframePanel fills it with the current year and the
	 * following 49 years.
	 */
	protected String[] _yearStrings = new String[50];

	/**
	 * Group panels kept so that handleSchedulerActivation can enable or disable each section as a
	 * whole.
	 */
	protected JPanel coarseGrainedEnablePanel;
	protected JPanel coarseGrainedTimePlanPanel;
	protected JPanel fineGrainedTimePlanPanel;
	protected JPanel durationTimePlanPanel;
	protected JPanel errorHandlingPanel;
	
	protected SchedulerDaysComponent schedulerDaysComponent;
	
	protected IBISJCheckBox activateScheduler;
	protected JLabel warningLabel;
	
	protected IBISJComboBox startTimeHour;
	protected IBISJComboBox startTimeMin;
	protected IBISJCheckBox interval;
	protected IBISJSpinner intervalValue;
	protected IBISJComboBox intervalUnit;
	protected IBISJComboBox endTimeHour;
	protected IBISJComboBox endTimeMin;

	protected IBISJComboBox startDateDay;
	protected IBISJComboBox startDateMon;
	protected IBISJComboBox startDateYear;
	protected IBISJComboBox endDateDay;
	protected IBISJComboBox endDateMon;
	protected IBISJComboBox endDateYear;

	protected IBISJCheckBox errorHandlingActivated;

	/**
	 * Connector plugin looked up most recently; reInitIfPluginChanged compares against it to
	 * detect a change of plugin.
	 */
	private I_ConnectorPlugin myPlugin;
	
	/**
	 * Builds "00" to "59" by left-padding single digits, so 7 becomes "07" while 42 stays "42".
	 */
	private static String[] createMinutes() {
		String[] result = new String[60];
		for (int x = 0, size = result.length; x < size; x++) {
			String minuteElement = String.valueOf(x);
			if (minuteElement.length() == 1) {
				minuteElement = "0" + minuteElement;
			}
			result[x] = minuteElement;
		}
		return result;
	}
	
	/**
	 * Sets only title and description; no component exists until initializePanel runs.
	 */
	public SchedulerPanel() {
		super();
		setTitle(getLangString("SchedulerEditorInfoTitle"));
		setDescription(getLangString("SchedulerEditorInfoText"));
		
	}

	@Override
	public void initializePanel() {
		//Create the layout for the scrollable Panel and create every Panel
		IBISJPanel wizardPanel = IBISComponentFactory.createPanel(new RowLayout()).withName("Main");
		
		// The warning label comes first. Each create method assigns the section panel to its field
		// inside the add call, so the fields are set by the time the panel is shown.
		wizardPanel.add(showWarningLabelForScheduler());
		wizardPanel.add(coarseGrainedEnablePanel = createSchedulerActivatePanel());
		wizardPanel.add(coarseGrainedTimePlanPanel = createDaysSelectionPanel());
		wizardPanel.add(fineGrainedTimePlanPanel = createTimeSelectionPanel());
		wizardPanel.add(durationTimePlanPanel = createDaysTimeframePanel());
		wizardPanel.add(errorHandlingPanel = createErrorHandlingPanel());
		
		addScrollable(wizardPanel);
	}
	
	protected JLabel showWarningLabelForScheduler() {
		
		// Yellow background needs setOpaque(true), because a JLabel paints no background
		// otherwise. Visibility is switched later by enableDisableSchedulerCheckbox and
		// reinitActivateSchedulerCheckBox.
		warningLabel = new JLabel(getLangString("SchedulerShowWarningForOutputConnector"));
		warningLabel.setOpaque(true);
		warningLabel.setBackground(Color.yellow);

		return warningLabel;
	}
	
	protected JPanel createSchedulerActivatePanel() {
		activateScheduler = IBISComponentFactory.createCheckBox(getLangString("SchedulerEditorPanelHeaderTimeplanButton")).withName("ActivateScheduler");
		// Starts selected; the mode-specific prepare methods then decide the real state.
		activateScheduler.setSelected(true);
		
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("SchedulerEditorPanelHeaderTimeplan"));
		panel.addAsRow(activateScheduler);
		
		return panel;
	}
	
	protected JPanel createDaysSelectionPanel() {

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("SchedulerEditorPanelHeaderDayplan"));
		panel.addAsRow(schedulerDaysComponent = new SchedulerDaysComponent());
		
		return panel;
	}
	
	protected JPanel createTimeSelectionPanel() {

		interval= IBISComponentFactory.createCheckBox(getLangString("SchedulerEditorPanelIntervall")).withName("ActivateInterval");
		// The interval checkbox gets its listener here, whereas activateScheduler gets one only at
		// the end of the edit and new preparations.
		interval.addItemListener(this);
		
		startTimeHour = (IBISJComboBox) IBISComponentFactory.createComboBox(_hourStrings).withName("StartTimeHour");
		startTimeHour.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		startTimeHour.setSelectedIndex(0);
		
		startTimeMin = (IBISJComboBox) IBISComponentFactory.createComboBox(_minStrings).withName("StartTimeMinute");
		startTimeMin.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		startTimeMin.setSelectedIndex(0);
		
		IBISJPanel startTimePanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)).withName("StartTime");
		startTimePanel.add(new JLabel(getLangString("SchedulerEditorPanelStartTime")));
		startTimePanel.add(startTimeHour);	
		startTimePanel.add(new JLabel(":"));
		startTimePanel.add(startTimeMin);

		// Defaults to 1, so an interval of zero cannot be entered.
		intervalValue = IBISComponentFactory.createSpinner(new SpinnerNumberModel(1, 1, MAXIMUM_ACTIVATION_INTERVAL, 1)).withName("IntervalValue");
		// The same 65-pixel width is used for minimum, preferred and maximum size, so the
		// horizontal BoxLayout cannot stretch or shrink the spinner.
		final int width = 65;
		intervalValue.setMinimumSize(new Dimension(width, intervalValue.getMinimumSize().height));
		intervalValue.setPreferredSize(new Dimension(width, intervalValue.getPreferredSize().height));
		intervalValue.setMaximumSize(new Dimension(width, intervalValue.getMaximumSize().height));

		// The item order is Hours = 0, Minutes = 1, Seconds = 2; savePanel's switch and setFields'
		// unit mapping rely on these indices.
		intervalUnit = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] {
				getLangString("Hours"),
				getLangString("Minutes"), 
				getLangString("Seconds")}).withName("IntervalUnit");
		
		intervalUnit.setSelectedIndex(0);
		// Stays disabled until handleFineTimeplan sees the interval checkbox selected.
		intervalUnit.setEnabled(false);
		
		IBISJPanel intervalSelectionPanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)).withName("IntervalSelection");
		intervalSelectionPanel.add(intervalValue);
		intervalSelectionPanel.add(intervalUnit);
		
		endTimeHour = (IBISJComboBox) IBISComponentFactory.createComboBox(_hourStrings).withName("EndTimeHour");
		endTimeHour.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		endTimeHour.setSelectedIndex(0);
		endTimeMin = (IBISJComboBox) IBISComponentFactory.createComboBox(_minStrings).withName("EndTimeMinute");
		endTimeMin.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		endTimeMin.setSelectedIndex(0);
		
		IBISJPanel endTimePanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)).withName("EndTime");
		endTimePanel.add(new JLabel(getLangString("SchedulerEditorPanelIntervallEndTime")));
		endTimePanel.add(endTimeHour);	
		endTimePanel.add(new JLabel(":"));
		endTimePanel.add(endTimeMin);
		
		//Join the start and endTimePanel into one to layout them in one row of the dialoggroupPanel
		IBISJPanel fromIntervalToPanel = IBISComponentFactory.createPanel().withName("FromToInterval");
		fromIntervalToPanel.setLayout(new BoxLayout(fromIntervalToPanel, BoxLayout.X_AXIS));
		fromIntervalToPanel.add(startTimePanel);
		fromIntervalToPanel.add(Box.createHorizontalStrut(10));
		fromIntervalToPanel.add(intervalSelectionPanel);
		fromIntervalToPanel.add(Box.createHorizontalStrut(10));
		fromIntervalToPanel.add(endTimePanel);
		
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("SchedulerEditorPanelHeaderTime"));
		panel.addAsRow(interval);
		panel.addAsRow(fromIntervalToPanel);

		return panel;
	}
	
	protected JPanel createDaysTimeframePanel() {
		// Current date in the default time zone; it seeds both the year list and the preselected
		// start date.
		Calendar cal = Calendar.getInstance();
		for (int yearCounter = 0; yearCounter < _yearStrings.length; yearCounter++) {
			_yearStrings[yearCounter] = String.valueOf(cal.get(Calendar.YEAR)+yearCounter);
		}

		startDateDay = (IBISJComboBox) IBISComponentFactory.createComboBox(_dayStrings).withName("StartDateDay");
		startDateDay.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		// DAY_OF_MONTH is 1-based, so it needs minus 1, but MONTH is already 0-based and maps
		// straight to an index. On the 5th of March this picks "05" (index 4) and "03" (index 2).
		startDateDay.setSelectedIndex(cal.get(Calendar.DAY_OF_MONTH) - 1);
		startDateMon = (IBISJComboBox) IBISComponentFactory.createComboBox(_monStrings).withName("StartDateMonth");
		startDateMon.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		startDateMon.setSelectedIndex(cal.get(Calendar.MONTH));
		startDateYear = (IBISJComboBox) IBISComponentFactory.createComboBox(_yearStrings).withName("StartDateYear");
		startDateYear.setPreferredSize(DimensionUtil.YEAR_COMBOBOX_DIMENSION);
		// Index 0 is the current year.
		startDateYear.setSelectedIndex(0);

		IBISJPanel startdatePanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)).withName("StartDate");
        startdatePanel.add(new JLabel(getLangString("SchedulerEditorPanelStartDate")));
		startdatePanel.add(startDateDay);
		startdatePanel.add(startDateMon);
		startdatePanel.add(startDateYear);

		endDateDay = (IBISJComboBox) IBISComponentFactory.createComboBox(_dayStrings).withName("EndDateDay");
		endDateDay.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		// The end date defaults to 31.12 of the last year in the list, the current year plus 49.
		endDateDay.setSelectedIndex(_dayStrings.length-1);
		endDateMon = (IBISJComboBox) IBISComponentFactory.createComboBox(_monStrings).withName("EndDateMonth");
		endDateMon.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
		endDateMon.setSelectedIndex(_monStrings.length-1);
		endDateYear = (IBISJComboBox) IBISComponentFactory.createComboBox(_yearStrings).withName("EndDateYear");
		endDateYear.setPreferredSize(DimensionUtil.YEAR_COMBOBOX_DIMENSION);
		endDateYear.setSelectedIndex(_yearStrings.length-1);

		IBISJPanel enddatePanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)).withName("EndDate");
		enddatePanel.add(new JLabel(getLangString("SchedulerEditorPanelEndDate")));
		enddatePanel.add(endDateDay);
		enddatePanel.add(endDateMon);
		enddatePanel.add(endDateYear);

		IBISJPanel panel = new DialogGroupPanel(getLangString("SchedulerEditorPanelHeaderDuration"));
		// Replaces the group panel's layout with a horizontal box so the start and end date rows
		// sit side by side.
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(startdatePanel);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(enddatePanel);

		return panel;
	}
	
	protected JPanel createErrorHandlingPanel() {
		// checkbox for writing errors to the log
		errorHandlingActivated = new IBISJCheckBox(getLangString("SchedulerEditorPanelErrorHandlingActivation")) {
			@Override
			public String getComponentName() {
				return "ActivateErrorHandling";
			}
		};

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("SchedulerEditorPanelHeaderErrorHandling"));
		panel.addAsRow(errorHandlingActivated);

		return panel;
	}
	
	@Override
	public void prepareComponents() {
		// In new mode this refreshes the activation checkbox when the selected connector plugin
		// has changed since the last lookup.
		reInitIfPluginChanged();
	}
	
	/**
	 * Reinitializes only in new mode, only when no plugin is cached or the looked-up plugin
	 * differs by equals, and never for the plugin named "Workflow Starter". With no plugin cached
	 * it also runs when the lookup returns null.
	 */
	private void reInitIfPluginChanged() {
		if (isModeNew() 
				&& (myPlugin == null || !myPlugin.equals(PluginManager.getInstance().getConnectorPlugin(getPluginName())))
				&& !"Workflow Starter".equals(getPluginName())){
			Tracer.debug("plugin changed");
			reinitActivateSchedulerCheckBox();
		}
	}
	
	/**
	 * The interval toggle fires this panel's listener and so leaves the interval controls
	 * disabled. activateScheduler has no listener from this panel yet, so its toggle and the later
	 * calls do not reach itemStateChanged. The output-connector check runs after the plugin-based
	 * setup, so its outcome takes precedence.
	 */
	@Override
	public void prepareElementsForModeNew() {
	    // toggle the checkboxes so that a state change is fired
	    activateScheduler.setSelected( true );
	    activateScheduler.setSelected( false );
	    interval.setSelected( true );
	    interval.setSelected( false );
	    reinitActivateSchedulerCheckBox();
		enableDisableSchedulerCheckbox();
        // The listener is added last, so user changes from now on trigger
        // handleSchedulerActivation.
        activateScheduler.addItemListener( this );
	}
	
	/**
	 * Caches the current plugin and reads its scheduler option, which stays 0 when there is no
	 * plugin or it reports no features. Option 1 forces the scheduler on, locks the checkbox and
	 * hides the warning. Any other value unlocks the checkbox; in new mode only option 3
	 * preselects it, so option 2 leaves it unchecked. Section enablement is then reapplied
	 * directly, because no listener may be attached yet.
	 */
	private void reinitActivateSchedulerCheckBox() {
	    
		myPlugin = PluginManager.getInstance().getConnectorPlugin(getPluginName());
		ConnectorFeatures features = null;
		if (myPlugin != null) {
			features = myPlugin.getFeatures(getModel());
		}
		
		// Set scheduler checkbox dependant on plugin features
		int schedulerFlag = 0;
		
		if (features != null) {
			schedulerFlag = features.getSchedulerOption();
		}
		
		if (schedulerFlag == 1) {
			// Scheduler is forced => select and disable checkbox
            activateScheduler.setSelected(true);
            activateScheduler.setEnabled(false);
            warningLabel.setVisible(false);
		} else {
			activateScheduler.setEnabled(true);
			if (isModeNew()) {
				activateScheduler.setSelected(schedulerFlag == 3);
			}
		}
		handleSchedulerActivation();
	}
	
	@Override
	public void prepareElementsForModeEdit() {
		// Loads values first so that handleSchedulerActivation enables sections according to the
		// stored SCHEDULER flag.
		setFields();
		handleSchedulerActivation();
		activateScheduler.addItemListener( this );
	}
	
	@Override
	public void prepareElementsForModeView() {
		setFields();		
		// Loads the stored values, then hands view-mode handling to the base class.
		super.prepareElementsForModeView();
	}
	
	@Override
	public WizardErrors validatePanel() {
		// The returned object collects messages; an empty one means the page is valid.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		
		//In case the scheduler is not activated: the values has not to be checked
		if(!activateScheduler.isSelected()){
			return errors;
		}
		
		// The day selection is checked first and can add its own errors without stopping the date
		// checks.
		schedulerDaysComponent.validatePanel(errors);
		
		//Check for correct year and month values
		Calendar start = new GregorianCalendar();
		// A non-lenient calendar throws IllegalArgumentException for an impossible date such as 31
		// with month index 1 (February), but only when the time is computed. The error is attached
		// to the day combo box and checking stops.
		start.setLenient(false);
		try {
			start.set(Integer.valueOf((String)startDateYear.getSelectedItem()), 
					   Integer.valueOf((String)startDateMon.getSelectedItem()) -1 , 
					   Integer.valueOf((String)startDateDay.getSelectedItem()));
			// non-lenient calendars only validate when the time is computed
			start.getTimeInMillis();
		} catch (IllegalArgumentException ex){
			errors.addError(getLangString("SchedulerEditorWarnWrongStartdate"), startDateDay);
			return errors;
		}
		
		Calendar end = new GregorianCalendar();
		end.setLenient(false);
		try {
			end.set(Integer.parseInt((String)endDateYear.getSelectedItem()), 
					 Integer.parseInt((String)endDateMon.getSelectedItem())-1, 
					 Integer.parseInt((String)endDateDay.getSelectedItem()));
			end.getTimeInMillis();
		} catch (IllegalArgumentException ex){
			errors.addError(getLangString("SchedulerEditorWarnWrongEnddate"), endDateDay);
			return errors;
		}
		
		// An end before the start is one error. Only when both dates fall on the same day and an
		// interval is used are the hours and minutes compared. For example, start 10:30 and end
		// 09:00 on the same date gives the wrong-interval error, while equal times pass.
		if(end.before(start) ){
			errors.addError(getLangString("SchedulerEditorWarnTimeframeValues"));
		} else if(start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
				&& start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR) && interval.isSelected()){
			//Check if the selected hour and minute are sensible
			start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeHour.getSelectedItem().toString()));
			start.set(Calendar.MINUTE, Integer.parseInt(startTimeMin.getSelectedItem().toString()));
			end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeHour.getSelectedItem().toString()));
			end.set(Calendar.MINUTE, Integer.parseInt(endTimeMin.getSelectedItem().toString()));
			
			if(end.before(start)){
				errors.addError(getLangString("SchedulerEditorWarnWrongInterval"));
			}
		}
		
		return errors;
	}
	
	/**
	 * Output connectors cannot be scheduled: the warning is shown and the checkbox is cleared and
	 * locked. In every other case the checkbox is enabled and the warning hidden, regardless of
	 * how it was set before.
	 */
	public void enableDisableSchedulerCheckbox(){
		if (getModel().isOutputConnector()) {
            warningLabel.setVisible(true);
			//Output connectors can not use the scheduler
			activateScheduler.setSelected(false);
			activateScheduler.setEnabled(false);
		}else{
			warningLabel.setVisible(false);
			activateScheduler.setEnabled(true);
		}
	}

	
	/**
	 * Copies model properties into the controls. START_TIME must be exactly five characters,
	 * "HH:mm", so "07:45" selects hour index 7 and minute index 45. Values that match no entry
	 * fall back to index 0 through getIndexOfArray.
	 */
	public void setFields() {
		activateScheduler.setSelected(getModel().getBoolProperty(SchedulerPanel.SCHEDULER));
		
		enableDisableSchedulerCheckbox();
		
		schedulerDaysComponent.setFields(getModel());
		
		if (getModel().getProperty(START_TIME) != null && getModel().getProperty(START_TIME).length() == 5) {
			startTimeHour.setSelectedIndex(SchedulerPanel.getIndexOfArray(_hourStrings, getModel().getProperty(START_TIME).substring(0, 2)));
			startTimeMin.setSelectedIndex(SchedulerPanel.getIndexOfArray(_minStrings,getModel().getProperty(START_TIME).substring(3, 5)));
		}

		// A stored SUB_JOB means an interval was configured. Selecting the checkbox fires
		// handleFineTimeplan and enables the interval controls, which is why they are disabled
		// again below when the scheduler is off.
		if (getModel().getProperty(SUB_JOB) != null) {
			interval.setSelected(true);
			// set interval value with bounds checking
            if ( getModel().getProperty("ALL") != null ) {
                try {
                    // A non-numeric "ALL" value throws NumberFormatException; it is logged and the
                    // spinner keeps its current value.
                    intervalValue.setValueWithBoundsChecking( Integer.valueOf(getModel().getProperty("ALL")), true );
                }
                catch (Exception ex) {
                    Tracer.warn( "SchedulerPanel: Failed to load property \"ALL\". Exception: " + ex.getMessage() );
                }
            }
			
			if (getModel().getProperty(END_TIME_POINT) != null && getModel().getProperty(END_TIME_POINT).length() == 5) {
				endTimeHour.setSelectedIndex(SchedulerPanel.getIndexOfArray(_hourStrings, getModel().getProperty(END_TIME_POINT).substring(0, 2)));
				endTimeMin.setSelectedIndex(SchedulerPanel.getIndexOfArray(_minStrings, getModel().getProperty(END_TIME_POINT).substring(3, 5)));
			}
			// The unit is found by substring: "MINUTE" gives index 1, "SECOND" gives 2, and
			// anything else, including "HOUR", gives hours.
			if (getModel().getProperty(SUB_JOB).contains("MINUTE")) {
				intervalUnit.setSelectedIndex(1);
			} else if (getModel().getProperty(SUB_JOB).contains("SECOND")) {
				intervalUnit.setSelectedIndex(2);
			} else {
				intervalUnit.setSelectedIndex(0);
			}
			if (!activateScheduler.isSelected()) {
				intervalValue.setEnabled(false);
				endTimeHour.setEnabled(false);
				endTimeMin.setEnabled(false);
				intervalUnit.setEnabled(false);
			}
		} else {
			intervalValue.setEnabled(false);
			endTimeHour.setEnabled(false);
			endTimeMin.setEnabled(false);
			intervalUnit.setEnabled(false);
		}

		// Dates are stored as ten-character "dd.MM.yyyy" strings, split at fixed positions 0-2,
		// 3-5 and 6-10.
		if (getModel().getProperty(START_DATE) != null && getModel().getProperty(START_DATE).length() == 10) {
			startDateDay.setSelectedIndex(SchedulerPanel.getIndexOfArray(_dayStrings,getModel().getProperty(START_DATE).substring(0, 2)));
			startDateMon.setSelectedIndex(SchedulerPanel.getIndexOfArray(_monStrings,getModel().getProperty(START_DATE).substring(3, 5)));
			String tmp = getModel().getProperty(START_DATE).substring(6, 10);
			startDateYear.setSelectedIndex(SchedulerPanel.getIndexOfArray(_yearStrings, tmp));
			// A stored year outside the list, such as one before the current year, leaves index 0
			// selected. It is then appended and selected so the saved value is not replaced by the
			// current year.
			if(!tmp.equals(startDateYear.getSelectedItem().toString())){
				startDateYear.addItem(tmp);
				startDateYear.setSelectedItem(tmp);
			}
		}
		if (getModel().getProperty(END_DATE) != null && getModel().getProperty(END_DATE).length() == 10) {
			endDateDay.setSelectedIndex(SchedulerPanel.getIndexOfArray(_dayStrings,getModel().getProperty(END_DATE).substring(0, 2)));
			endDateMon.setSelectedIndex(SchedulerPanel.getIndexOfArray(_monStrings,getModel().getProperty(END_DATE).substring(3, 5)));
			String tmp = getModel().getProperty(END_DATE).substring(6, 10);
			endDateYear.setSelectedIndex(SchedulerPanel.getIndexOfArray(_yearStrings,tmp));
			if(!tmp.equals(endDateYear.getSelectedItem().toString())){
				endDateYear.addItem(tmp);
				endDateYear.setSelectedItem(tmp);
			}
		}
		errorHandlingActivated.setSelected(getModel().getBoolProperty(SchedulerPanel.IN_ERROR_CASE_WRITE_TO_LOG));
	}
	
	/**
	 * Static so it can be used without a panel; a null handler is ignored.
	 */
	public static void removeSchedulerProperties(ModulePropertyHandler propertyHandler) {
		if (propertyHandler != null) {
			propertyHandler.removeProperty(SCHEDULER);
			propertyHandler.removeProperty("DAY");
			propertyHandler.removeProperty("WEEK");
			propertyHandler.removeProperty("MONTH");
			propertyHandler.removeProperty(SUB_JOB);
			propertyHandler.removeProperty(START_TIME);
			propertyHandler.removeProperty("ALL");
			propertyHandler.removeProperty(END_TIME_POINT);
			propertyHandler.removeProperty(START_DATE);
			propertyHandler.removeProperty(END_DATE);
			propertyHandler.removeProperty(IN_ERROR_CASE_WRITE_TO_LOG);
			propertyHandler.removeProperty(IS_SCHEDULER_SUSPENDED);
		}
	}
	
	@Override
	public void savePanel() {
		// Runs the output-connector check first, so such a module is always saved with SCHEDULER
		// false.
		enableDisableSchedulerCheckbox();
		
		if(activateScheduler.isSelected()){
			
			getModel().setProperty(SCHEDULER, true);
			
			schedulerDaysComponent.savePanel(getModel());

			// Both parts come from two-digit lists, so the result always has the five-character
			// form that setFields parses.
			getModel().setProperty(START_TIME, startTimeHour.getSelectedItem()+":"+startTimeMin.getSelectedItem());
			if (interval.isSelected()) {
				// Index 0 gives HOUR and 2 gives SECOND; index 1 and any other value fall to the
				// default and give MINUTE.
				switch (intervalUnit.getSelectedIndex()) {
				case 0:
					getModel().setProperty(SUB_JOB, "HOUR");
					break;
					
				case 2:
					getModel().setProperty(SUB_JOB, "SECOND");
					break;					
					
				default:
					getModel().setProperty(SUB_JOB, "MINUTE");	
					break;
				}
				// The spinner value is stored as text, for example "15".
				getModel().setProperty("ALL", intervalValue.getValue().toString());
				getModel().setProperty(END_TIME_POINT, endTimeHour.getSelectedItem() + ":" + endTimeMin.getSelectedItem());
			} else {
				// Clears the interval keys so that setFields later sees no SUB_JOB and keeps the
				// interval unchecked.
				getModel().setProperty("ALL", null);
				getModel().setProperty(END_TIME_POINT, null);
				getModel().setProperty(SUB_JOB, null);
			}
			
			// Stored as "dd.MM.yyyy", for example "05.03." followed by the year, matching the
			// fixed offsets setFields reads.
			if(startDateYear.getSelectedItem()!=null){
				getModel().setProperty(START_DATE, startDateDay.getSelectedItem() + "." + startDateMon.getSelectedItem() + "." + startDateYear.getSelectedItem());
			}
			if(endDateYear.getSelectedItem()!=null){
				getModel().setProperty(END_DATE, endDateDay.getSelectedItem() + "." + endDateMon.getSelectedItem() +"." + endDateYear.getSelectedItem());
			}
			getModel().setProperty(IN_ERROR_CASE_WRITE_TO_LOG, errorHandlingActivated.isSelected());
			// Records the default time zone ID of the JVM running the editor next to the saved
			// times.
			getModel().setProperty("GUI_TIME_ZONE", TimeZone.getDefault().getID());
			
			if(getModel().getProperty(IS_SCHEDULER_SUSPENDED) == null){
				getModel().setProperty(IS_SCHEDULER_SUSPENDED, false);
			}
			
		}else{
			// With the scheduler off only the flag is written, and the other scheduler properties
			// remain in the model.
			getModel().setProperty(SCHEDULER, false);
		}		
	}
	
	/**
	 * Linear search by exact equals, so "7" does not match "07". A value that is not found returns
	 * 0, which is the same as a match at index 0; a null search never matches.
	 */
	public static int getIndexOfArray(String[] strings, String search) {
		for (int x = 0; x < strings.length; x++) {
			if (strings[x].equals(search)) {
				return x;
			}
		}
		return 0;
	}
	
	@Override
	public void itemStateChanged( ItemEvent evt ) {
		// Both select and deselect events arrive here; the source decides which handler runs.
		Object source = evt.getSource();
	    if (source.equals(activateScheduler)) {
			handleSchedulerActivation();
	    }
	    if (source.equals(interval)) {
			handleFineTimeplan();
	    }
	}
	
	/**
	 * When the scheduler is on, every section is enabled as a whole and then the finer rules are
	 * reapplied. For example, with the interval unchecked, handleFineTimeplan disables the
	 * interval controls again after the blanket enable.
	 */
	private void handleSchedulerActivation() {
		if(activateScheduler.isSelected()) {
		    setEnableComponents(coarseGrainedTimePlanPanel, true);
		    setEnableComponents(fineGrainedTimePlanPanel, true);
		    setEnableComponents(durationTimePlanPanel, true);
		    setEnableComponents(errorHandlingPanel, true);
		    
			schedulerDaysComponent.handleCoarseTimeplan();
			handleFineTimeplan();
		} else {
		    setEnableComponents(coarseGrainedTimePlanPanel, false);
		    setEnableComponents(fineGrainedTimePlanPanel, false);
		    setEnableComponents(durationTimePlanPanel, false);
            setEnableComponents(errorHandlingPanel, false);
		}	
	}
	
	/**
	 * The start time stays usable either way; only the interval value, unit and end time follow
	 * the interval checkbox.
	 */
	private void handleFineTimeplan() {
		if(interval.isSelected()) {
			intervalValue.setEnabled( true );
			intervalUnit.setEnabled( true );
			endTimeMin.setEnabled( true );
			endTimeHour.setEnabled( true );
		} else {
			intervalValue.setEnabled( false );
			intervalUnit.setEnabled( false );
			endTimeMin.setEnabled( false );
			endTimeHour.setEnabled( false );
		}
	}
}
