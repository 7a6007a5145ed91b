/*
 * Shows a duration as three number spinners for hours, minutes and seconds separated by colons,
 * and converts it to and from a total number of seconds for the task property panels.
 * setTimeInSeconds splits a total across the spinners, and getTimeInSeconds sums them back; both
 * use float arithmetic and truncate to int.
 */
package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;

import java.awt.FlowLayout;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

/**
 * This {@link javax.swing.JPanel panel} is used to edit and display a time in seconds within the task
 * generator properties. Displays for that three {@link javax.swing.JSpinner} components for hours,
 * minutes and seconds.
 */
class TaskGeneratorTimePanel extends DialogPanel {

	/**
	 * The float constants make the divisions in setTimeInSeconds fractional before truncation; the
	 * highest spinner values, 999 hours, stay far below the range where floats stop holding whole
	 * numbers exactly.
	 */
	private static final float HOUR_IN_SECONDS = 3600;
	private static final float MINUTE_IN_SECONDS = 60;

	private final IBISJSpinner hours;
	private final IBISJSpinner minutes;
	private final IBISJSpinner seconds;
	private final String componentName;

	public TaskGeneratorTimePanel(String componentName) {
		this.componentName = componentName;
		// Hours start at 1, so a panel never given a value reads as 3600 seconds; each spinner
		// allows 0 to 999 in steps of 10.
		hours = IBISComponentFactory.createSpinner(
				new SpinnerNumberModel(1, 0, 999, 10)
			).withName(componentName + ".Hours");
		hours.setToolTipText(getLangString("TaskTimeout.Hours.Tooltip"));

		minutes = IBISComponentFactory.createSpinner(
				new SpinnerNumberModel(0, 0, 999, 10)
			).withName(componentName + ".Minutes");
		minutes.setToolTipText(getLangString("TaskTimeout.Minutes.Tooltip"));

		seconds = IBISComponentFactory.createSpinner(
				new SpinnerNumberModel(0, 0, 999, 10)
			).withName(componentName + ".Seconds");
		seconds.setToolTipText(getLangString("TaskTimeout.Seconds.Tooltip"));

		buildPanel();
	}

	private void buildPanel() {
		setLayout(new FlowLayout());
		add(hours);
		add(new JLabel(":"));
		add(minutes);
		add(new JLabel(":"));
		add(seconds);
	}

	public int getTimeInSeconds() {
		// The spinners are not normalized, so minutes or seconds above 59 simply add up: 0 hours,
		// 90 minutes and 30 seconds give 5430.
		float hoursInSeconds = getHoursAsFloat() * HOUR_IN_SECONDS;
		float minutesInSeconds = getMinutesAsFloat() * MINUTE_IN_SECONDS;
		float time = hoursInSeconds + minutesInSeconds + getSecondsAsFloat();
		return (int) time;
	}

	public void setTimeInSeconds(int timeInSeconds) {
		// Example: for 5025, the hours are 5025 / 3600 truncated to 1, the remainder 1425 gives 23
		// minutes, and 1425 % 60 gives 45 seconds.
		float secondsAsFloat = Float.parseFloat(Integer.toString(timeInSeconds));
		int hoursValue = (int) (secondsAsFloat / HOUR_IN_SECONDS);
		int minutesValue = (int) ((secondsAsFloat % HOUR_IN_SECONDS) / MINUTE_IN_SECONDS);
		int secondsValue = (int) ((secondsAsFloat % HOUR_IN_SECONDS) % MINUTE_IN_SECONDS);
		hours.setValue(hoursValue);
		minutes.setValue(minutesValue);
		seconds.setValue(secondsValue);
	}

	private Float getHoursAsFloat() {
		// A null spinner value counts as 0; otherwise the value's text is parsed, so it must be
		// numeric text.
		return Optional.ofNullable(hours.getValue())
			.map(item -> Float.parseFloat(item.toString()))
			.orElse(0f);
	}

	private Float getMinutesAsFloat() {
		return Optional.ofNullable(minutes.getValue())
			.map(item -> Float.parseFloat(item.toString()))
			.orElse(0f);
	}

	private Float getSecondsAsFloat() {
		return Optional.ofNullable(seconds.getValue())
			.map(item -> Float.parseFloat(item.toString()))
			.orElse(0f);
	}

	@Override
	protected String getLangString(String i18nKey) {
		return TaskGeneratorClient.getLangString(i18nKey);
	}

	@Override
	protected String getLangString(String keyString, Object[] params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}

	@Override
	public String getComponentName() {
		// Returns the name passed to the constructor, which also prefixes the three spinner names.
		return componentName;
	}
}
