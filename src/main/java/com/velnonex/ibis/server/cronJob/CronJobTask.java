/*
 * Computes and drives the repeating schedule of one workflow module's cron job. The constructor
 * reads the time zone, start date, start time, end date and an optional intra-day repeat window
 * from properties. startSchedule then picks the first run time and registers the task with the
 * shared CronJobService. Each run reschedules the task on that service's executor before deciding
 * whether to hand the workflow to the scheduler. Subclasses decide only how startDate moves to the
 * next occurrence and whether a window crossing midnight may have begun the day before.
 * setCronJobService must be called before any task is scheduled or run.
 */
package com.velnonex.ibis.server.cronJob;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class CronJobTask implements Runnable {
	private static final IBISTracer Tracer = IBISTracer.getTracer(CronJobTask.class);
	public static final String GUI_TIME_ZONE = "GUI_TIME_ZONE";

	private static final String SECOND = "SECOND";
	private static final String MINUTE = "MINUTE";
	private static final String HOUR = "HOUR";

	private static final String START_DATE = "START_DATE";
	private static final String END_DATE = "END_DATE";
	private static final String START_TIME = "START_TIME";

	private static final String END_TIME_POINT = "END_TIME_POINT";
	private static final String SUB_JOB = "SUB_JOB";
	private static final String ALL = "ALL";
	private static final int ROUND_DOWN_BY_VALUE = 1000;
	/**
	 * Shared by every task: it supplies the executor and the registry of tasks keyed by
	 * moduleName.
	 */
	private static CronJobService cronJobService;

	private final String moduleId;
	private String moduleName;
	private String workflowName;
	private String user;
	private final String pluginName;

	private TimeZone timeZone;

	/**
	 * Long.MAX_VALUE means no END_DATE, so every comparison against it lets the task run.
	 */
	private long endDate = Long.MAX_VALUE;
	protected Calendar startDate;

	/**
	 * Epoch millis of the next execution; startSchedule sets it to 0 when the end date has already
	 * passed.
	 */
	private long startTime;
	private long lastStartTime;
	/**
	 * 0 means there is no sub job window; otherwise this is the epoch time at which the current
	 * date's repeat window closes.
	 */
	private long endTime;
	/**
	 * Start hour taken from START_TIME, or 0 when none was given; setNextStart forces each new
	 * start date back to it.
	 */
	private int hour;

	/**
	 * Step between runs inside the window, in milliseconds.
	 */
	private long period;
	private int[] endHourMinute;

	private boolean suspended = false;
	private final QuantileRandomizer randomizer = new QuantileRandomizer(ROUND_DOWN_BY_VALUE);
	/**
	 * Null once the task stops rescheduling past END_DATE or has been cancelled; run checks it at
	 * the end to release the task.
	 */
	private volatile ScheduledFuture future;

	public static void setCronJobService(CronJobService cronJobService) {
		CronJobTask.cronJobService = cronJobService;
	}

	/**
	 * Order matters: the time zone comes first because every calendar uses it, start time must
	 * follow start date because it sets fields on startDate, and the sub job comes last because it
	 * reads and clones startDate.
	 */
	public CronJobTask(WorkflowModuleData workflowModuleData, WorkflowData workflowData, IBISPropertyHandler ph) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CronJobTask: module = " + workflowModuleData + ", workflow = " + workflowData + ", ph = " + ph);
		}

		moduleName = workflowModuleData.getModuleNameObject().getName();
		moduleId = workflowModuleData.getModuleId();
		workflowName = workflowData.getWorkflowName();
		user = workflowData.getUser();
		pluginName = workflowModuleData.getPluginName();
		String timeZonePropertyValue = ph.getProperty(GUI_TIME_ZONE, "");
		timeZone = timeZonePropertyValue.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZonePropertyValue);
		parseEndDate(ph.getProperty(END_DATE, ""));
		parseStartDate(ph.getProperty(START_DATE, ""));
		parseStartTime(ph.getProperty(START_TIME, ""));
		parseSubJob(ph.getProperty(ALL, ""), ph.getProperty(SUB_JOB, ""), ph.getProperty(END_TIME_POINT));
	}

	/**
	 * Expects day.month.year separated by dots. The end date is inclusive because the time is
	 * pushed to 23:59:59 of that day, while milliseconds keep their current value. Malformed input
	 * throws out of the constructor.
	 */
	private void parseEndDate(String date) {
		Tracer.debug("parseEndDate: date = " + date);
		if (!date.isEmpty()) {
			Calendar cal = Calendar.getInstance(timeZone);
			StringTokenizer token = new StringTokenizer(date, ".");
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(token.nextToken()));
			cal.set(Calendar.MONTH, Integer.parseInt(token.nextToken()) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(token.nextToken()));
			cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));

			endDate = cal.getTimeInMillis();
		}
	}

	public boolean isEndDateBeforeNow() {
		return endDate < System.currentTimeMillis();
	}

	/**
	 * startDate starts at now, and a parsed date only moves it later. A past START_DATE therefore
	 * has no effect, and a parse failure is logged and ignored.
	 */
	private void parseStartDate(String date) {
		Tracer.debug("parseStartDate: date = " + date);
		startDate = Calendar.getInstance(timeZone);
		startDate.setLenient(true);
		
		if (!date.isEmpty()) {
			try {
				long d = new SimpleDateFormat("dd.MM.yyyy").parse(date).getTime();

				if (d > startDate.getTimeInMillis()) {
					startDate.setTimeInMillis(d);
				}
			} catch (Exception ex) {
				Tracer.error("parseStartDate: ignore", ex);
			}
		}
		
		Tracer.debug("parseStartDate: startDate = " + startDate.getTime());
	}

	/**
	 * Parses hour:minute and zeroes the seconds. The milliseconds still carry those of the moment
	 * the calendar was created; getStartTimeWithZeroMillis strips them.
	 */
	private void parseStartTime(String time) {
		Tracer.debug("parseStartTime: time = " + time);
		if (!time.trim().isEmpty()) {
			String[] s = StringUtil.tokenize(time, ":");
			hour = Integer.parseInt(s[0]);
			startDate.set(Calendar.HOUR_OF_DAY, hour);
			startDate.set(Calendar.MINUTE, Integer.parseInt(s[1]));
			startDate.set(Calendar.SECOND, 0);
		}

		startTime = startDate.getTimeInMillis();
	}

	/**
	 * The first argument is the ALL property, a count, and the second is the SUB_JOB property, a
	 * unit name. For example, ALL=15 with SUB_JOB=MINUTE gives a period of 15 × 60000 = 900000 ms.
	 * If any value is blank, endTime stays 0 and the task runs once per start date.
	 */
	private void parseSubJob(String stringPeriod, String all, String stringEndTime) {
		Tracer.debug("parseSubJob: period = " + stringPeriod + ", all = " + all + ", endTime = " + stringEndTime);
		if (all.trim().isEmpty() || stringPeriod.trim().isEmpty() || stringEndTime.trim().isEmpty()) {
			endTime = 0;
		} else {
			period = Long.parseLong(stringPeriod) * getAll(all);
			String[] s = StringUtil.tokenize(stringEndTime, ":");
			endHourMinute = new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]) };
			// All four values are non-negative, so the sum is zero only when both start and end
			// are 00:00. The window then runs to 23:59 instead of being empty.
			if (endHourMinute[0] + endHourMinute[1] + startDate.get(Calendar.HOUR_OF_DAY) + startDate.get(Calendar.MINUTE) == 0) {
				endHourMinute = new int[] { 23, 59 };
			}
			setEndTime();
		}
	}

	/**
	 * Puts END_TIME_POINT's hour and minute on startDate's date. An end earlier than the start
	 * means the window crosses midnight: start 22:00 with end 02:00 gives 02:00 the following day.
	 * The returned calendar lets startSchedule compare days.
	 */
	protected Calendar setEndTime() {
		Tracer.debug("setEndTime:");
		Calendar cal = (Calendar) startDate.clone();
		cal.set(Calendar.HOUR_OF_DAY, endHourMinute[0]);
		cal.set(Calendar.MINUTE, endHourMinute[1]);

		if (cal.before(startDate)) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}

		endTime = cal.getTimeInMillis();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setEndTime: endTime = " + cal.getTime());
		}
		return cal;
	}

	/**
	 * Converts a unit name to milliseconds. An unknown name gives 0, which the period > 0 guards
	 * in startSchedule treat as no stepping.
	 */
	private long getAll(String all) {
		switch (all) {
		case SECOND:
			return 1000L;
		case MINUTE:
			return 60000L;
		case HOUR:
			return 3600000L;
		default:
			return 0l;
		}
	}

	/**
	 * Maps each day name through daysMap and returns the numbers in ascending order. A name
	 * missing from the map throws NullPointerException on unboxing.
	 */
	protected int[] fillDays(HashMap<String, Integer> daysMap, String[] daysArray) {
		Tracer.debug("fillDays: daysMap = " + daysMap + ", daysArray = " + Arrays.toString(daysArray));
		int[] days = new int[daysArray.length];
		for (int i = 0; i < daysArray.length; i++) {
			days[i] = daysMap.get(daysArray[i]);
		}
		Arrays.sort(days);
		return days;
	}

	/**
	 * Current time minus one day in the task's zone; lenient arithmetic lets this roll back across
	 * month and year boundaries.
	 */
	protected Calendar yesterday() {
		Tracer.debug("yesterday:");

		Calendar yesterday = Calendar.getInstance(timeZone);
		yesterday.setLenient(true);
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return yesterday;
	}

	@Override
	public void run() {
		boolean debug = Tracer.isDebugEnabled();
		Tracer.debugf("run: CronJobTask start %s", this);

		try {
			// Captured before startNext advances startTime, so the checks below refer to the slot
			// now due, not the next one.
			long currentStartTime = getStartTimeWithZeroMillis();
			if (debug) {
				Tracer.debug("run: currentStartTime = " + currentStartTime + ", date = " + new Date(currentStartTime));
			}

			// Rescheduling happens before any skip, so suspension or maintenance mode drops only
			// this slot and the chain continues.
			startNext();

			if (suspended) {
				Tracer.debugf("run: not started, suspended=true, %s", this);
			} else if (isMaintenanceMode()) {
				Tracer.debug("run: not started, maintenanceMode=true");
			} else if (!IBISCore.getAACJobDataFacade().hasCronAlreadyRun(moduleName, currentStartTime)) {
				ProcessingData data = new ProcessingData(workflowName.toLowerCase(), moduleName, moduleId, workflowName, currentStartTime);
				Tracer.debugf("run: CronJobTask processingData=" + data);

				// When the module caps parallel runs and that many are already processing under
				// this key, the slot is dropped rather than queued.
				if (data.isParallelCountLimited()
						&& IBISCore.getAACJobDataFacade().getProcessingCount(data.getKey(), data.getModuleName()) >= data.getParallelCount()) {
					if (debug) {
						Tracer.debug("run: cronjob not added to process because max parallelCount has been reached; module = " + moduleName
								+ ", currentStartTime = " + new Date(currentStartTime));
					}
				} else {
					IBISController.getInstance().getSchedulerInstance().addWorkflowToProcess(data);
					ServerComponentRegistry.getInstance().getEventManager()
							.publishEvent(new EventData("SchedulerEvent", "ObjectModification", "", "-1", "", null, ClientUID.undefinedClientUID()));
				}
			} else if (debug) {
				Tracer.debug("run: cronjob not added to process because cron has already run on another node, module = " + moduleName + ", currentStartTime = "
						+ new Date(currentStartTime));
			}
		} catch (OutOfMemoryError ex) {
			// Requests a collection before logging, since logging itself may allocate; a second
			// OutOfMemoryError is swallowed.
			Runtime.getRuntime().gc();
			try {
				IBISUtilsHandler.printMemoryStatistic("After free memory");
				Tracer.error("run: after free memory ", ex);
			} catch (OutOfMemoryError e) {
				// ignore
			}
		} catch (Throwable t) {
			Tracer.warn("run: ignore", t);
		}
		// A null future means startNext found the end date passed, so the task clears its own
		// fields.
		if (future == null) {
			cancel();
		}
	}

	/**
	 * @return startTime with set to zero milliseconds - only for consistent comparison of timestamps
	 */
	private long getStartTimeWithZeroMillis() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getStartTimeWithZeroMillis: " + new Date(startTime));
		}

		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(startTime);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis();
	}

	/**
	 * Node count passed to the randomizer: 1 unless the data facade is cache-based, in which case
	 * it is the cache manager's cluster size.
	 */
	protected int getNumberClusterNodes() {
		int numOfClusterNodes = 1;

		DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
		if (dataFacade instanceof CacheBasedDataFacade) {
			numOfClusterNodes = ((CacheBasedDataFacade) dataFacade).getCacheManager().getClusterSize();
		}
		return numOfClusterNodes;
	}

	/**
	 * Without a sub job, each run jumps to the next start date. With one, startTime steps by
	 * period, and once it passes endTime it moves to the next date's start and the window is
	 * recomputed. For example, with window 08:00–09:00 and a 15-minute period, 09:00 still runs,
	 * and 09:15 becomes the next day's 08:00.
	 */
	private void startNext() {
		boolean debug = Tracer.isDebugEnabled() && !suspended && !isMaintenanceMode();
		if (debug) {
			Tracer.debug("startNext:");
		}

		if (endTime == 0) {
			setNextStart();
		} else {
			startTime += period;
			if (startTime > endTime) {
				setNextStart();
				setEndTime();
			}
		}

		if (startTime < endDate) {
			if (debug) {
				Tracer.debug("startNext: start next task, " + toString());
			}
			// The delay is measured from a randomized current time; a non-positive delay makes the
			// executor run the task at once.
			long startDelay = startTime - randomizer.randomize(System.currentTimeMillis(), getNumberClusterNodes());
			future = cronJobService.getSchedulerExecutor().schedule(this, startDelay, TimeUnit.MILLISECONDS);
		} else {
			if (debug) {
				Tracer.debug("startNext: startTime > endDate, run no more " + toString());
			}
			// Past END_DATE the task unregisters itself from the service and the executor and is
			// not rescheduled.
			future = null;
			cronJobService.getCronJobTasks().remove(moduleName);
			cronJobService.getSchedulerExecutor().remove(this);
		}
	}

	/**
	 * Chooses the first startTime from startDate, skipping slots already past, then registers the
	 * task unless the result lies at or beyond END_DATE.
	 */
	public void startSchedule(boolean isWorkFlowActive) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("startSchedule: cron job task =  " + toString());
		}
		long now = System.currentTimeMillis();
		if (now > endDate) {
			Tracer.debug("startSchedule: after end date, not started");
			startTime = 0;
			return;
		}

		startTime = startDate.getTimeInMillis();
		if (endTime == 0) {
			if (now > startTime) {
				setNextStart();
			}
		} else {
			Tracer.debug("startSchedule: there is sub job");
			Calendar endTimeCalendar = setEndTime();
			// Now lies inside today's window, so step to the first slot after now. With window
			// 08:00–12:00, a 30-minute period and now at 09:10, the result is 09:30. Overshooting
			// the end moves to the next date.
			if (now > startTime && now < endTime) {
				Tracer.debug("startSchedule: now > startTime && now < endTime, start while");
				while (period > 0 && now > startTime) {
					startTime += period;
				}
				if (startTime > endTime) {
					Tracer.debug("startSchedule: after while: startTime > endTime");
					setNextStart();
					setEndTime();
				}
			} else if (startDate.get(Calendar.DAY_OF_MONTH) != endTimeCalendar.get(Calendar.DAY_OF_MONTH)) {
				Tracer.debug("startSchedule: startDate.day != endTimeCalendar.day");
				if (isStartDayBefore()) {
					endTimeCalendar.add(Calendar.DAY_OF_YEAR, -1);
					Tracer.debug("startSchedule: endTimeCalendar.getTime = " + endTimeCalendar.getTime());
					if (endTimeCalendar.getTimeInMillis() > now) {
						Tracer.debug("startSchedule: endTimeCalendar.getTimeInMillis() > now");
						startDate.add(Calendar.DAY_OF_YEAR, -1);
						startTime = startDate.getTimeInMillis();
						setEndTime();
						while (period > 0 && now > startTime) {
							startTime += period;
						}
					}
				}
			} else if (now > endTime) {
				Tracer.debug("startSchedule: now > endTime");
				setNextStart();
				setEndTime();
			}
		}

		Tracer.debug("startSchedule: startTime = " + new Date(startTime) + ", startDate = " + startDate.getTime());

		if (startTime < endDate) {
			addCronJobAndSchedule(isWorkFlowActive);
		}
	}

	/**
	 * remove oldCronJobTask, add this cronJobTask to cronJobTasks, start cronJobTask if workflow is active
	 */
	private void addCronJobAndSchedule(boolean isWorkFlowActive) {
		CronJobTask cronJobTask = cronJobService.getCronJobTasks().remove(moduleName);
		if (null != cronJobTask) {
			Tracer.warn("startSchedule: cronJobTask != null");
			ScheduledFuture oldFuture = cronJobTask.future;
			if (oldFuture != null) {
				// The replaced task's pending run is cancelled without interrupting one that is
				// already executing.
				oldFuture.cancel(false);
			}
		}
		cronJobService.getCronJobTasks().put(moduleName, this);

		// An inactive workflow is still registered, but no run is scheduled.
		if (isWorkFlowActive) {
			long startDelay = startTime - randomizer.randomize(System.currentTimeMillis(), getNumberClusterNodes());
			future = cronJobService.getSchedulerExecutor().schedule(this, startDelay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Cancels the pending run, interrupting it if it is executing, and nulls the names and
	 * calendars. Afterwards toString and getTag throw NullPointerException and the task cannot be
	 * scheduled again.
	 */
	public void cancel() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("cancel: module = " + moduleName + ", workflow = " + workflowName + ", startTime = " + new Date(startTime));
		}

		if (future != null) {
			future.cancel(true);
			future = null;
		}
		moduleName = null;
		workflowName = null;
		timeZone = null;
		startDate = null;
	}

	/**
	 * Keeps the previous startTime as lastStartTime and lets the subclass move startDate. It then
	 * forces the hour back to the configured start hour, leaving minutes and seconds as startDate
	 * had them.
	 */
	private void setNextStart() {
		Tracer.debug("setNextStart:");
		lastStartTime = startTime;
		setNextStartDate();

		if (startDate.get(Calendar.HOUR_OF_DAY) != hour) {
			startDate.set(Calendar.HOUR_OF_DAY, hour);
		}
		startTime = startDate.getTimeInMillis();
	}

	/**
	 * Must advance startDate in place to the next date the job may run.
	 */
	abstract void setNextStartDate();

	/**
	 * Only when this returns true does startSchedule try yesterday's still-open overnight window.
	 */
	abstract boolean isStartDayBefore();

	public long getLastStartTime() {
		return lastStartTime;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getTag() {
		return IBISController.getInstance().getWorkflowEngine().getActiveModuleTag(moduleName.toLowerCase());
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setSuspended(boolean suspended) {
		Tracer.debug("setSuspended: set suspended = " + suspended + " for module = " + moduleName);
		this.suspended = suspended;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public long getStartTime() {
		// Reports 0 while suspended even though the real next time is kept.
		return suspended ? 0 : startTime;
	}

	public static boolean isMaintenanceMode() {
		boolean b = IBISController.getInstance().isMaintenanceMode();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("isMaintenanceMode: maintenanceMode = " + b);
		}
		return b;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public String getPluginName() {
		return pluginName;
	}

	public long getPeriod() {
		return period;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("module=");
		builder.append(moduleName).append(", workflow=").append(workflowName).append(", startDate=");
		builder.append(startDate.getTime()).append(", suspended=").append(this.suspended);
		builder.append(", startTime=").append(new Date(startTime));

		// endTime and period are shown only for tasks with a sub job window.
		if (endTime != 0) {
			builder.append(", endTime=").append(new Date(endTime)).append(", period=").append(period);
		}
		return builder.toString();
	}

}
