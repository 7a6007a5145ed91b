package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.model.SimulationLaneSettings;

import java.awt.BorderLayout;
import java.util.ArrayList;

/**
 * This panel contains an arrangement of
 * components to define working times of users and resources.
 */
public class WorkingTimeComponent extends DialogGroupPanel {

	
	private static final long serialVersionUID = 1L;

	private WorkTimePanel workTimePanel;
	
	/**
	 * standard constructor
	 * @param theTitle the title
	 */
	public WorkingTimeComponent(String theTitle) {
		super(theTitle);
		this.setLayout(new BorderLayout());
		this.workTimePanel = new WorkTimePanel();
		// initPanel must run after the panel exists. It replaces the panel's built-in labels with
		// localized short day names, seven of them to match the profile's seven days.
		this.initPanel();
		this.add(workTimePanel, BorderLayout.CENTER);
	}
	
	/**
	 * @return the workTimePanel
	 */
	public final WorkTimePanel getWorkTimePanel() {
		return workTimePanel;
	}

	/**
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only disabling is passed on. Enabling this component leaves the clock panel as it was,
		// so it must be re-enabled through getWorkTimePanel. While disabled, updateMouse ignores
		// edits.
		if( enabled == false ) {
			workTimePanel.setEnabled(false);
		}
	}
	
	/**
	 * sets the fields from the given settings
	 * @param settings SimulationLaneSettings to read the work profile from
	 */
	public final void setUIFieldsFrom(SimulationLaneSettings settings) {
		// The panel edits the settings' own profile object, so changes reach the settings before
		// setUIFieldsTo is called.
		this.workTimePanel.setWorkProfile(settings.getWorkProfile());
	}
	
	/**
	 * sets the settings from the user values 
	 * @param settings SimulationLaneSettings to save the settings on
	 */
	public final void setUIFieldsTo(SimulationLaneSettings settings) {
		// Hands back the same object the panel edits, not a copy.
		settings.setWorkProfile(this.workTimePanel.getWorkProfile());
	}
	
	private void initPanel() {
		final ArrayList<String> dayList = new ArrayList<String>();
		dayList.add(BasePanel.getLangString("MondayShort"));
		dayList.add(BasePanel.getLangString("TuesdayShort"));
		dayList.add(BasePanel.getLangString("WednesdayShort"));
		dayList.add(BasePanel.getLangString("ThursdayShort"));
		dayList.add(BasePanel.getLangString("FridayShort"));
		dayList.add(BasePanel.getLangString("SaturdayShort"));
		dayList.add(BasePanel.getLangString("SundayShort"));
		this.workTimePanel.setDaysOfWeek(dayList);
	}

}
