/*
 * Schedules a run on chosen weekdays, turning the WEEK property's names such as MONDAY into
 * Calendar day constants via weekDays. The constructor places the inherited startDate on the first
 * chosen day, and setNextStartDate moves it to the next one, adding a week when the chosen day
 * falls on or before the current one.
 */
package com.velnonex.ibis.server.cronJob;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class WeekTask extends CronJobTask{

	static final IBISTracer Tracer = IBISTracer.getTracer(WeekTask.class);

	private static final String WEEK = "WEEK";

	private static final HashMap<String, Integer> weekDays = new HashMap<String, Integer>();

	static {
		weekDays.put("MONDAY", Calendar.MONDAY);
		weekDays.put("TUESDAY", Calendar.TUESDAY);
		weekDays.put("WEDNESDAY", Calendar.WEDNESDAY);
		weekDays.put("THURSDAY", Calendar.THURSDAY);
		weekDays.put("FRIDAY", Calendar.FRIDAY);
		weekDays.put("SATURDAY", Calendar.SATURDAY);
		weekDays.put("SUNDAY", Calendar.SUNDAY);
	}

	private final int[] days;

	public WeekTask(final WorkflowModuleData module, final WorkflowData workflow, final IBISPropertyHandler ph)
	{
		super(module, workflow, ph);

		Tracer.debug("WeekTask: constructor");

		final long today = startDate.getTimeInMillis();

		days = fillDays(weekDays, StringUtil.tokenizeWithTrim(ph.getProperty(WEEK), " "));
		// Setting DAY_OF_WEEK keeps the time of day, so the same day gives equal millis and stays;
		// a wrapped day earlier in the week is less than today and is pushed a week ahead.
		startDate.set(Calendar.DAY_OF_WEEK, findStartDay(startDate.get(Calendar.DAY_OF_WEEK)));

		if (startDate.getTimeInMillis() < today) {
			startDate.add(Calendar.WEEK_OF_YEAR, 1);
		}
	}

	private int findStartDay(final int today) {
		Tracer.debug("findStartDay:");
		for (final int i : days) {
			if (i >= today) {
				return i;
			}
		}
		return days[0];
	}

	private int findNextStartDay(final int today) {
		Tracer.debug("findNextStartDay:");
		for (final int i : days) {
			if (i > today) {
				return i;
			}
		}
		return days[0];
	}

	@Override
	void setNextStartDate() {
		Tracer.debug("setNextStartDate:");
		final long now = startDate.getTimeInMillis();

		startDate.set(Calendar.DAY_OF_WEEK, findNextStartDay(startDate.get(Calendar.DAY_OF_WEEK)));

		// Uses <= because findNextStartDay returns days[0] when nothing is later; with only
		// WEDNESDAY configured, a Wednesday start is set to itself and must move a full week.
		if (startDate.getTimeInMillis() <= now) {
			startDate.add(Calendar.WEEK_OF_YEAR, 1);
		}
	}

	@Override
	boolean isStartDayBefore() {
		Tracer.debug("isStartDayBefore:");
		// True when yesterday's weekday is configured; binarySearch relies on days being
		// ascending.
		return Arrays.binarySearch(days, yesterday().get(Calendar.DAY_OF_WEEK)) >= 0;
	}

	@Override
	public String toString() {
		return super.toString() + ", days=" + Arrays.toString(days) + ", WeekTask";
	}
}
