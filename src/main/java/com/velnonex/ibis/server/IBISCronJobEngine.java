/*
 * Coordinates the server's timed work: a java.util.Timer runs the daily task at the configured
 * trigger time, a weekly clock check and any task handed to schedule(), and a one-thread executor
 * runs key update tasks. Cron jobs, retries and timeouts are delegated to three service objects
 * that the constructor creates and init starts. Module scheduler properties are parsed into a job
 * table, and that table gives the first run time of a timeout. init must follow construction, and
 * stopCronJob releases the timer, the services and the executor.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.cronJob.CronJobService;
import com.velnonex.ibis.server.cronJob.MidnightTask;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.retry.RetryService;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.timeout.TimeoutService;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISProcessEntity;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.keymanager.UpdateKeysTask;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class IBISCronJobEngine {
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCronJobEngine.class);
	/**
	 * 10*60*1000 = 600000 ms, the clock drift that reinitialize tolerates before it rebuilds the
	 * timer schedule.
	 */
	private static final int TEN_MINUTES = 10*60*1000;

	/**
	 * One background thread for the daily task, the weekly clock check and tasks given to
	 * schedule(). reinitializeCronJob replaces it, and stopCronJob cancels it and sets it to null.
	 */
	private Timer timer;

	/**
	 * Single thread named "KeyManager" for UpdateKeysTask runs. The field is final, so it cannot
	 * be replaced once shutdownNow has run in stopCronJob.
	 */
	private final ScheduledThreadPoolExecutor schedulerKeyManager;

	/**
	 * Filled lazily by initializeHashtables. Maps a SUB_JOB unit name to its length in
	 * milliseconds, held as a string.
	 */
	private Hashtable<String, String> all;
	/**
	 * Filled lazily together with all. Maps upper-case weekday names to Calendar.DAY_OF_WEEK
	 * numbers, where Sunday is 1.
	 */
	private Hashtable<String, Integer> weekDays;
	private CronJobService cronJobService;
	private RetryService retryService;
	private TimeoutService timeoutService;
	/**
	 * Pending key update tasks by key. scheduleLocal adds entries and cancelLocal removes them. A
	 * second scheduleLocal with the same key replaces the entry, so cancelLocal then reaches only
	 * the newer task.
	 */
	public Map<String, UpdateKeysTask> updateTasks;

	/**
	 * These names are read from module properties and also serve as keys of the job table that
	 * parseProperties builds.
	 */
	private static final String SUB_JOB = "SUB_JOB";
	private static final String START_DATE = "START_DATE";
	private static final String START_TIME = "START_TIME";
	private static final String END_TIME_POINT = "END_TIME_POINT";
	private static final String DAY = "DAY";
	private static final String WEEK = "WEEK";
	private static final String MONTH = "MONTH";
	private static final String SECOND = "SECOND";
	private static final String MINUTE = "MINUTE";
	private static final String HOUR = "HOUR";
	private static final String MONDAY = "MONDAY";
	private static final String TUESDAY = "TUESDAY";
	private static final String WEDNESDAY = "WEDNESDAY";
	private static final String THURSDAY = "THURSDAY";
	private static final String FRIDAY = "FRIDAY";
	private static final String SATURDAY = "SATURDAY";
	private static final String SUNDAY = "SUNDAY";
	private static final String SCHEDULER = "SCHEDULER";
	private static final String END_DATE = "END_DATE";
	private static final String ALL = "ALL";
	private static final String MODULE_NAME = "MODULE_NAME";
	private static final String MODULE = "MODULE";
	public static final String ERROR = "error";

	/**
	 * Only creates the parts and does not schedule anything; init must be called afterwards. The
	 * Timer thread starts here, while the executor creates its thread on the first schedule call.
	 */
	public IBISCronJobEngine() {
		if (Tracer.isDebugEnabled()) Tracer.debug("Start constructor");

		timer = new Timer("IBISCronJobTimer");
		cronJobService = new CronJobService();
		retryService = new RetryService();
		timeoutService = new TimeoutService();
		updateTasks = new ConcurrentHashMap<String, UpdateKeysTask>();
		schedulerKeyManager = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "KeyManager");
			}
		});
	}

	/**
	 * The daily task is scheduled first and the weekly clock check last. Because any Throwable
	 * from the retry start is caught and only logged, timeouts and the clock check still start
	 * when retries fail.
	 */
	public void init() {
		Tracer.debug("init: begin");

		//first  time execution
		startMidnightTask();

		//initialize jobs
		cronJobService.init();

		//initialize retries
		try {
			retryService.init();
		} catch (Throwable t) {
			Tracer.error("init: constructor", t);
		}


		//initialize timeouts
		timeoutService.initTimeouts();

		// Each run of the weekly check schedules the next one through reinitialize, so this single
		// call starts the chain.
		startTimeSynchronizer();
		if (Tracer.isDebugEnabled()) Tracer.debug("init: end");
	}

	/**
	 * Computes the first run of MidnightTask. The year, month and time of day come from the
	 * configured value. When that value has passed, its day of month is replaced by today's day,
	 * and by tomorrow's if that is still past. For example, with a trigger time of 01:00 and a
	 * current time of 10:00 on the 15th, the 15th at 01:00 has passed, so the 16th at 01:00 is
	 * used. Calendar is lenient by default, so day 32 rolls into the next month.
	 */
	private void startMidnightTask() {
		Date dateValue = ServerConfiguration.getProperty(ServerConfiguration.MidnightTaskTriggerTime).getDateValue();
		if (Tracer.isDebugEnabled()) Tracer.debug("startMidnightTask: configured start time = " + dateValue);

		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTime(dateValue);

		// if the configured start time is in the past, we do next month or day
		if (dateValue.getTime() < System.currentTimeMillis()) {

			// try to set this month
			calendar.set(Calendar.DAY_OF_MONTH, today);

			// if date was in the past, try next day in month
			if (calendar.getTime().getTime() < System.currentTimeMillis()) {
				// this will always be valid for next month
				calendar.set(Calendar.DAY_OF_MONTH, (today + 1));
			}
		}
		if (Tracer.isDebugEnabled()) Tracer.debug("startMidnightTask: startTime = " + calendar.getTime());
		// The task is given the same calendar and timer that its first run time came from.
		timer.schedule(new MidnightTask(calendar, timer, ((IBISGenericLogsDAO)ServerComponentRegistry.getInstance().getLogging().logsDAO)), calendar.getTime());
	}

	public CronJobService getCronJobService() {
		return cronJobService;
	}

	/**
	 * Cancelling the timer drops every task queued on it. shutdownNow interrupts a running key
	 * update and discards queued ones. Each service is stopped before its field is cleared.
	 */
	public void stopCronJob() {
		Tracer.warn("stopCronJob: ");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (cronJobService != null) {
			cronJobService.stop();
			cronJobService = null;
		}
		if (retryService != null) {
			retryService.stop();
			retryService = null;
		}
		if (timeoutService != null) {
			timeoutService.stop();
			timeoutService = null;
		}

		schedulerKeyManager.shutdownNow();
	}

	/**
	 * Cancelling the old timer discards all of its tasks, including the weekly check and anything
	 * added through schedule(). Only the daily task is put back here, and the caller reinitialize
	 * schedules the weekly check again. The cron, retry and timeout services are not touched.
	 */
	public void reinitializeCronJob() {
		Tracer.warn("reinitializeCronJob: ");
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("IBISCronJobTimer");
		startMidnightTask();
		ServerComponentRegistry.getInstance().getFileManager().startDownloadScheduler();
	}


	/**
	 * d is the planned run time. A gap of more than ten minutes between d and the actual clock
	 * means the clock has jumped, so the timer schedule is rebuilt; for example, planned 03:33 and
	 * run at 03:50 gives 17 minutes, which triggers a rebuild. startTimeSynchronizer must come
	 * after reinitializeCronJob so that it uses the new timer field.
	 */
	private void reinitialize(Date d) {
		try {
			if (Tracer.isDebugEnabled()) Tracer.debug("reinitialize:");

			long curr = System.currentTimeMillis();
			if (Tracer.isDebugEnabled()) Tracer.debug("reinitialize: d = " + d + ", curr = " + new Date(curr));
			if (Math.abs(d.getTime() - curr) > TEN_MINUTES) {
				reinitializeCronJob();
			}
			startTimeSynchronizer();
		}
		catch(OutOfMemoryError ex) {
			// Memory is requested back before any logging is tried. A second OutOfMemoryError
			// during logging is swallowed.
			Runtime.getRuntime().gc();
			try {
				IBISUtilsHandler.printMemoryStatistic("After free memory");
				Tracer.error("reinitialize: after free memory ", ex);
			} catch(OutOfMemoryError e) {
				// nothing
			}
		} catch (Throwable t) {
			// The exception is not rethrown, because a TimerTask that throws ends the
			// java.util.Timer thread and every task queued on it.
			Tracer.warn("reinitialize: ignore", t);
		}
	}

	/**
	 * Schedules the next weekly check. The day is set to Sunday at 03:32 within the current week,
	 * one week is added if that moment has passed, and the minute is then moved to 33. Seconds and
	 * milliseconds keep their current values. For example, on Wednesday at 10:00 this week's
	 * Sunday has passed, so next Sunday at 03:33 is chosen.
	 */
	private void startTimeSynchronizer() {
		if (Tracer.isDebugEnabled()) Tracer.debug("startTimeSynchronizer:");

		Calendar cal = Calendar.getInstance();
		cal.setLenient(true);

		cal.set(Calendar.HOUR_OF_DAY, 3);
		cal.set(Calendar.MINUTE, 32);

		//every Sunday
		cal.set(Calendar.DAY_OF_WEEK, 1); //1 is Sunday

		if (cal.before(Calendar.getInstance())) {
			cal.add(Calendar.WEEK_OF_YEAR, 1);
		}

		cal.set(Calendar.MINUTE, 33);

		// Final so the anonymous task can hand the planned time to reinitialize for the drift
		// check.
		final Date d = cal.getTime();
		if (Tracer.isDebugEnabled()) Tracer.debug("startTimeSynchronizer: next start = " + d);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				reinitialize(d);
			}
		}, d);
	}

	public boolean isSchedulerActive(String workflowName) {
		if (Tracer.isDebugEnabled()) Tracer.debug("isSchedulerActive: workflowName = " + workflowName);

		// Pure delegation to cronJobService.
		return cronJobService.isSchedulerActive(workflowName);
	}

	public void suspendJob(String moduleName, String suParentUserName, String user) {
		if (Tracer.isDebugEnabled()) Tracer.debug("suspendJob: moduleName = " + moduleName);

		cronJobService.suspendJob(moduleName, suParentUserName, user);
	}

	public void unsuspendJob(String moduleName, String suParentUserName, String user) {
		if (Tracer.isDebugEnabled()) Tracer.debug("unsuspendJob: moduleName = " + moduleName);

		cronJobService.unsuspendJob(moduleName, suParentUserName, user);
	}

	public void setSuspend(String moduleName, boolean suspend) {
		if (Tracer.isDebugEnabled()) Tracer.debug("setSuspend: moduleName = " + moduleName + ", suspend = " + suspend);

		cronJobService.setSuspendLocal(moduleName, suspend);
	}

	/**
	 * The key joins moduleName, moduleId, processId and the SHA-1 of the trimmed timeoutKey, with
	 * null treated as an empty string. This is the same form stopTimeOut builds, so both address
	 * the same timeout; for example, ("M", "7", "P", null) gives "M7P" followed by sha1(""). A
	 * result of -1 from the timeout service means no timeout is held under that key.
	 */
	public long getNextStart(String moduleName, String processId, String moduleId, String timeoutKeyParam) {
		if (Tracer.isDebugEnabled()) Tracer.debug("getNextStart: moduleName = " + moduleName + ", processId  = " + processId + ", moduleId = " + moduleId);
		String timeoutKey = timeoutKeyParam == null ? "" : timeoutKeyParam.trim();
		String key = moduleName + moduleId + processId + TimeoutTask.sha1(timeoutKey);
		long time = timeoutService.getNextStart(key);
		if (time == -1) {
			// no timeout registered for this key, fall back to the scheduler
			time = cronJobService.getNextStart(moduleName);
		}
		if (Tracer.isDebugEnabled()) Tracer.debug("getNextStart: time = " + new Date(time));
		return time;
	}

	public Vector<IBISProcessEntity> getProcessEntityList(Set<String> users) {
		if (Tracer.isDebugEnabled()) Tracer.debug("getProcessEntityList:");
		// Pure delegation to cronJobService.
		return cronJobService.getProcessEntityList(users);
	}

	//find the first month day, which is not equal today except when
	//today's finish time is still not reached
	private void setNextMonthDay(Calendar start, int today, int[] days) {
		// Expects days sorted ascending and holding only 1 to 31, as parseProperties supplies
		// them, and start holding the job's start date and time. When a change is needed, only the
		// day, and possibly the month, of start is changed in place.
		boolean isDebug = Tracer.isDebugEnabled();
		if (isDebug) Tracer.debug("setNextMonthDay: start = " + start.getTime() + ", today = " + today + ", days = " + arrayToString(days));
		Calendar now = Calendar.getInstance();
		int index = -1;

		//get next day number starting from today
		int tmp = today;
		start.setLenient(true);
		while (index < 0) {
			// Searches for today, then today+1 and so on. The value 32 maps to 0, which is never
			// in the list, and 33 maps to 1, so the search wraps to the smallest day and ends as
			// long as days is not empty. For example, days {5,20} with today 25 tries 25 to 31 and
			// 0, then finds 5 at index 0.
			index = Arrays.binarySearch(days, (tmp++) % 32);
			//jobs starts in another day
		}//while

		//start day in this month
		int day = days[index];
		//calendar must be lenient
		if (day == today) {
			//the time is not yet reached
			if (now.before(start)) {
				// Today is a listed day and its start time is still ahead, so start is left
				// unchanged.
				return;
			}
			index++;
			// The modulo wraps past the last listed day back to days[0].
			day = days[index % days.length];
		}//if

		//there is no such day as 31 in the present month
		if (day > start.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			// A listed day beyond the month's length becomes the month's last day; for example, 31
			// becomes 30 in a 30-day month.
			day = start.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		// Continuing the example, start is set to the 5th of the current month, which has passed,
		// so the block below moves it to the 5th of the next month.
		start.set(Calendar.DAY_OF_MONTH, day);
		//when start day has passed move it to next month
		if (start.before(now)) {
			// next month day
			if (days[index % days.length] != start.get(Calendar.DAY_OF_MONTH)) {
				day = days[index % days.length];
			}
			//set the smallest day of next month
			if (days[0] < day) {
				// Next month starts over at the smallest listed day.
				day = days[0];
			}
			//checking number of days in the next month
			now.add(Calendar.MONTH, 1);
			if (now.getActualMaximum(Calendar.DAY_OF_MONTH) < day) {
				//there is no such day as 31 in the next month
				day = now.getActualMaximum(Calendar.DAY_OF_MONTH);
			}

			//setting the day
			start.add(Calendar.MONTH, 1);
			// Adding the month before setting the day makes the day apply to the next month, whose
			// length was checked just above.
			start.set(Calendar.DAY_OF_MONTH, day);
		}//if (start.before(now))
		if (isDebug) Tracer.debug("setNextMonthDay: next month start day = " + start.getTime());
	}

	//find the first day of week, which is not equal today except when
	//today's finish time is still not reached 1 is Sunday
	private void setNextWeekDay(Calendar start, int today, int[] days) {
		// Same approach as setNextMonthDay, using Calendar.DAY_OF_WEEK values 1 to 7, sorted
		// ascending. today is the current day of week.
		boolean isDebug = Tracer.isDebugEnabled();
		if (isDebug) Tracer.debug("setNextWeekDay: start = " + start.getTime() + "today = " + today + "days = " + arrayToString(days));
		Calendar now = Calendar.getInstance();
		int index = -1;

		//get next day number starting from today
		int tmp = today;
		while (index < 0) {
			// 8 maps to 0, which is never listed, and 9 maps to 1, so the search wraps from
			// Saturday (7) to Sunday (1).
			index = Arrays.binarySearch(days, (tmp++) % 8);
			//jobs starts in another day
		}//while

		//start day in this week
		int day = days[index];
		//today's start time is not yet reached
		if (day == today && now.before(start)) {
			return;
		}
		//today's start time has passed, take the next day in the list
		if ((day == today) && !now.before(start)) {
			index++;
			// With one listed day this selects the same day again, and the one-week shift below
			// then moves it to next week. With days {2,6} on Friday after the start time, index 2
			// wraps to Monday (2).
			day = days[index % days.length];
		}

		//now set next week starting from day
		start.set(Calendar.DAY_OF_WEEK, day);
		//calendar must be lenient
		start.setLenient(true);
		// when start day has passed move it to next week
		if (now.after(start)) {
			// Setting DAY_OF_WEEK stays within start's week, so a day that has already passed in
			// that week is moved seven days ahead.
			start.add(Calendar.DAY_OF_MONTH, 7);
		}
		if (isDebug) Tracer.debug("setNextWeekDay: next week start day = " + start.getTime());
	}

	private static String arrayToString(int[] days) {
		return Arrays.toString(days);
	}

	/**
	 * Reads "dd.MM.yyyy" separated by dots, with the month token reduced by one for Calendar; for
	 * example, "03" becomes month index 2. The time zone is set before the fields so they apply in
	 * that zone. min=true gives 00:00:00 and false gives 23:59:59, and milliseconds keep their
	 * current value. An empty string returns the current instant, and a malformed string throws
	 * from parseInt or nextToken.
	 */
	private Calendar parseDate(String in, boolean min, String timeZoneId) {
		if (Tracer.isDebugEnabled()) Tracer.debug("parseDate: in(String) = " + in + ", timeZoneId = " + timeZoneId);
		Calendar cal = Calendar.getInstance();
		if (!timeZoneId.isEmpty()) {
			cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		}
		if (!in.isEmpty()) {
			StringTokenizer token = new StringTokenizer(in, ".");
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(token.nextToken()));
			cal.set(Calendar.MONTH, Integer.parseInt(token.nextToken()) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(token.nextToken()));

			if (min) {
				cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
				cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
			} else {
				cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
				cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
			}//if

		}
		if (Tracer.isDebugEnabled()) Tracer.debug("parseDate: out(Calendar) =  " + cal.getTime());
		return cal;
	}//parseDate



	/**
	 * parseProperties returns null when the scheduler is off, the end date has passed or a
	 * property is invalid, and no timeout is started then. Only one rule is applied, in the order
	 * DAY, WEEK, MONTH. With none of them, start is passed on unchanged, even when today's start
	 * time has passed.
	 */
	public void startTimeOut(WorkflowData workflow, WorkflowModuleData module, String processId, IBISPropertyHandler modulePropertyHandler, String globalProcessId, String timeoutKey, boolean createTransientTask, String tagName) {
		if (Tracer.isDebugEnabled()) Tracer.debug("startTimeOut: modulePropertyHandler = " + modulePropertyHandler);
		Hashtable<String, Object> job = parseProperties(modulePropertyHandler, module);
		if (job != null && job.containsKey(START_DATE)) {

			Calendar start = (Calendar) job.get(START_DATE);
			Calendar now = Calendar.getInstance();

			if (job.containsKey(DAY)) {
				// shift start date to tomorrow , if the time has passed already
				if (start.before(now)) {
					// Daily jobs move one day ahead; for example, a start time of 08:00 checked at
					// 09:00 becomes 08:00 tomorrow.
					start.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else {
				if (job.containsKey(WEEK)) {
					setNextWeekDay(start, now.get(Calendar.DAY_OF_WEEK), (int[]) job.get(WEEK));
				} else {
					if (job.containsKey(MONTH)) {
						setNextMonthDay(start, now.get(Calendar.DAY_OF_MONTH), (int[]) job.get(MONTH));
					}
				}
			}

			startTimeOut(workflow, module, processId, start.getTime(), globalProcessId, timeoutKey, createTransientTask, tagName);
		} else {
			if (Tracer.isDebugEnabled()) Tracer.debug("startTimeOut: job == null || START_DATE == null");
		}
	}

	/**
	 * The delay is in seconds and is converted to milliseconds; for example, 90 gives now plus
	 * 90000 ms.
	 */
	public void startTimeOut(WorkflowData workflow, WorkflowModuleData module, String processId, long delay, String globalProcessId, String timeoutKey, boolean createTransientTask, String tagName) { //delay in seconds
		if (Tracer.isDebugEnabled()) Tracer.debug("startTimeOut: delay = " + delay);

		Date startTime = new Date(System.currentTimeMillis() + delay*1000);
		startTimeOut(workflow, module, processId, startTime, globalProcessId, timeoutKey, createTransientTask, tagName);
	}

	/**
	 * Both public timing overloads end here, so the timeout service always receives an absolute
	 * start time.
	 */
	private void startTimeOut(WorkflowData workflow, WorkflowModuleData module, String processId, Date startTime, String globalProcessId, String timeoutKey, boolean createTransientTask, String tagName) {
		if (Tracer.isDebugEnabled()) Tracer.debug("startTimeOut: workflowName = " + workflow.getWorkflowName() + ", moduleName = " + module.getModuleNameObject().getName() + ", timeoutKey = " + timeoutKey + 
				", timeout will start at: " + TimestampValidatorUtil.getDateFormatted(startTime));

		timeoutService.startTimeOut(workflow, module, processId, startTime, globalProcessId, timeoutKey, createTransientTask, tagName);
	}

	/**
	 * The task already exists, so it skips all time computation.
	 */
	public void startTimeOut(TimeoutTask timeoutTask, boolean createTransientTask) {
		timeoutService.startTimeout(timeoutTask, createTransientTask);
	}

	public void stopTimeOut(String moduleName, String moduleId, String processId, String timeoutKey) {
		if (Tracer.isDebugEnabled()) Tracer.debug("stopTimeOut: moduleName = " + moduleName + ", moduleId = " + moduleId + ", processId = " + processId + ", timeoutKey = " + timeoutKey);

		// A null key is treated as empty and the rest is trimmed and hashed as in getNextStart.
		String key = moduleName + moduleId + processId + TimeoutTask.sha1(timeoutKey == null ? "" : timeoutKey.trim());
		stopTimeOutWithKey(key);
	}
	
	/**
	 * Addresses timeouts by process id alone rather than by the composite key that the other
	 * stopTimeOut builds.
	 */
	public void stopTimeOut(String processId) {
		Tracer.debug("stopTimeOut:");
		timeoutService.stopTimeoutProcessId(processId);
	}

	private void stopTimeOutWithKey(String key) {
		if (Tracer.isDebugEnabled()) Tracer.debug("stopTimeout: key = " + key);
		timeoutService.stopTimeout(key);
	}

	public void startRetry(RetryTask retryTask) {
		Tracer.debug("startRetry:");

		retryService.startRetry(retryTask);
	}

	public boolean startNextRetry(String key) {
		if (Tracer.isDebugEnabled()) Tracer.debug("startNextRetry: key = " + key);
		return retryService.startNextRetry(key);
	}

	public void startRetryNow(String key) {
		if (Tracer.isDebugEnabled()) Tracer.debug("startRetryNow: key = " + key);
		retryService.startRetryNow(key);
	}

	public void removeRetry(String key) {
		if (Tracer.isDebugEnabled()) Tracer.debug("removeRetry: key =" + key);
		// The one-argument form also deletes the retry from the logs.
		retryService.removeRetry(key, true);
	}

	public void removeRetry(String key, boolean deleteFromLogs) {
		Tracer.debug("removeRetry:");
		retryService.removeRetry(key, deleteFromLogs);
	}

	public RetryTask getRetryTask(String fileName) {
		return retryService.getRetryTask(fileName);
	}

	public void scheduleLocal(RetryTaskCache retryTask) {
		Tracer.debug("scheduleRetry:");
		retryService.scheduleLocal(retryTask);
	}

	public boolean removeLocal(String key) {
		return retryService.removeLocal(key);
	}

	public void removeRetriesForProcess(String processId) {
		if (Tracer.isDebugEnabled()) Tracer.debug("removeRetriesForProcess: processId =" + processId);
		retryService.removeProcess(processId);
	}

	public void addJob(WorkflowData workflow) {
		if (Tracer.isDebugEnabled()) Tracer.debug("addJob: workflow = " + workflow);

		// Before the cron service is initialized, the workflow is queued through addToUpdate, with
		// the same object passed as both old and new data.
		if (cronJobService.isInitialized()) {
			cronJobService.addWorkflow(workflow);
		} else {
			cronJobService.addToUpdate(workflow, workflow);
		}
		for (WorkflowModuleData wfModule : workflow.getScheduledModules()) {
			// Only suspends here. Modules of an active workflow are left as the service set them,
			// unlike updateWorkflow, which also unsuspends.
			if (!workflow.getIsActive() || !wfModule.getIsActive()) { // if the workflow is not active or the specific module is not active, we suspend the job
				cronJobService.suspendJob(wfModule.getModuleNameObject().getName(), null, workflow.getUser());
			}
		}
	}

	public HashSet<String> removeJobAndGetSuspendedModules(WorkflowData workflow) {
		if (Tracer.isDebugEnabled()) Tracer.debug("removeJob: workflow = " + workflow);
		return cronJobService.removeWorkflowAndGetSuspendedModules(workflow);
	}

	public void updateWorkflow(WorkflowData oldWorkflowData, WorkflowData newWorkflow) {
		Tracer.debugf("updateWorkflow: workflow = %s", newWorkflow);

		if (cronJobService.isInitialized()) {
			cronJobService.updateWorkflow(oldWorkflowData, newWorkflow);
		} else {
			cronJobService.addToUpdate(oldWorkflowData, newWorkflow);
		}
		for (WorkflowModuleData wfModule : newWorkflow.getScheduledModules()) {
			// A module whose IsSchedulerSuspended property is true stays suspended even when both
			// the workflow and the module are active.
			IBISPropertyHandler propertyHandler = IBISCore.getAACModelDataFacade().getModuleProperties(new ModuleName(wfModule.getModuleNameObject().getName()));
			if (newWorkflow.getIsActive() && wfModule.getIsActive() && !propertyHandler.getBoolProperty("IsSchedulerSuspended")) { // if the workflow is active, the specific module is active and the module is not suspended, we will unsuspend the job
				cronJobService.unsuspendJob(wfModule.getModuleNameObject().getName(), null, newWorkflow.getUser());
			} else { // else if the workflow or the specific module is not active or the module's scheduler is suspended, we will suspend the job
				cronJobService.suspendJob(wfModule.getModuleNameObject().getName(), null, newWorkflow.getUser());
			}
		}

		// The retry service is updated after every module's suspension state has been set.
		retryService.updateWorkflow(newWorkflow);
	}

	public void updateWorkflowName(String oldWorkflowName, String newWorkflowName) {
		if (Tracer.isDebugEnabled()) Tracer.debug("updateWorkflowName: oldWorkflowName = " + oldWorkflowName + ", newWorkflowName = " + newWorkflowName);

		// Only retries and timeouts are renamed here; the cron service is not told.
		retryService.updateWorkflowName(oldWorkflowName, newWorkflowName);
		timeoutService.updateWorkflowName(oldWorkflowName, newWorkflowName);
	}

	public void updateModule(WorkflowModuleData module, WorkflowData wData) {
		Tracer.debugf("updateModule: module = %s", module);

		boolean isScheduled = module.getIsScheduled();
		IBISPropertyHandler propertyHandler = IBISCore.getAACModelDataFacade().getModuleProperties(new ModuleName(module.getModuleNameObject().getName()));
		// When the module's scheduler is suspended, its cron entry is neither updated nor queued,
		// only suspended. The retry service is updated in both branches.
		if (!propertyHandler.getBoolProperty("IsSchedulerSuspended")) {
			if (cronJobService.isInitialized()) {
				cronJobService.updateModule(module, wData);
			} else {
				cronJobService.addToUpdate(wData, module);
			}
			if (wData.getIsActive() && module.getIsActive()) { // if the workflow and the module are active, we unsuspend the job
				// The isScheduled flag read from the module at the start is passed to the
				// four-argument overloads.
				cronJobService.unsuspendJob(module.getModuleNameObject().getName(), null, wData.getUser(), isScheduled);
			} else { // else if the workflow or the module is not active, we suspend the job
				cronJobService.suspendJob(module.getModuleNameObject().getName(), null, wData.getUser(), isScheduled);
			}
		} else { // else if the module's scheduler is suspended, we suspend the job
			cronJobService.suspendJob(module.getModuleNameObject().getName(), null, wData.getUser(), isScheduled);
		}

		retryService.updateModule(module, wData);
	}

	/**
	 * Both tables are built together, so the null check on either one in parseProperties covers
	 * both. The unit lengths are 1000, 60000 and 3600000 ms.
	 */
	private void initializeHashtables() {
		all = new Hashtable<String, String>(3);
		all.put(SECOND, "1000");
		all.put(MINUTE, "60000");
		all.put(HOUR, "3600000");
		weekDays = new Hashtable<String, Integer>(7);
		weekDays.put(MONDAY, 2);
		weekDays.put(TUESDAY, 3);
		weekDays.put(WEDNESDAY, 4);
		weekDays.put(THURSDAY, 5);
		weekDays.put(FRIDAY, 6);
		weekDays.put(SATURDAY, 7);
		weekDays.put(SUNDAY, 1);
	}

	/**
	 * Builds the job table that startTimeOut reads. START_DATE is always present in a returned
	 * table, and the other keys appear only when their property is set. Returns null when
	 * SCHEDULER is false, when END_DATE has passed, when START_TIME is missing, or when a WEEK,
	 * MONTH, SUB_JOB, ALL or END_TIME_POINT value is invalid. A malformed time such as "08" with
	 * no minute part throws instead of returning null.
	 */
	private Hashtable<String, Object> parseProperties(IBISPropertyHandler modulePropertyHandler, WorkflowModuleData oneModule) {
		boolean isDebug = Tracer.isDebugEnabled();
		if (isDebug) Tracer.debug("parseProperties:");

		Hashtable<String, Object> job = new Hashtable<String, Object> ();
		if (!modulePropertyHandler.getBoolProperty(SCHEDULER)) {
			if (isDebug) Tracer.debug("processModule: Module " + oneModule.getModuleNameObject().getName() + " don't need cron jobs.");
			return null;
		}
		job.put(MODULE_NAME, oneModule.getModuleNameObject().getName());
		job.put(MODULE, oneModule);
		// Parse the time zone first; it may be empty.
		String property;
		String timeZoneId = modulePropertyHandler.getProperty("GUI_TIME_ZONE", "");
		if (isDebug) Tracer.debug("parseProperties: GUI_TIME_ZONE = " + timeZoneId);
		Calendar date = null;
		StringTokenizer token = null;
		Calendar now = Calendar.getInstance();

		//END_DATE
		if ((property = modulePropertyHandler.getProperty(END_DATE)) != null) {
			// The end date is read as the last second of that day, so the job stays valid for all
			// of its final day.
			date = parseDate(property, false, timeZoneId);
			if (date.before(now)) {
				if (isDebug) Tracer.debug("processModule: Time of this job has expired, module: " + oneModule.getModuleNameObject().getName());
				return null; //Time of this job has expired
			}
			job.put(END_DATE, date);
			if (isDebug) Tracer.debug("processModule: END_DATE = " + date.getTime());
		}//if

		//START_DATE
		Calendar startDate = parseDate(modulePropertyHandler.getProperty(START_DATE, ""), true, timeZoneId);

		// if date is in past, then we start NOW
		if (!startDate.after(now)) {
			if (isDebug) Tracer.debug("parseProperties: !startDate.after(now)");
			// A missing or past start date becomes the current instant, in the default time zone.
			startDate = now;
		}
		job.put(START_DATE, startDate);


		if (isDebug) Tracer.debug("processModule: START_DATE is set: " + ((Calendar) job.get(START_DATE)).getTime());

		//START_TIME
		if ((property = modulePropertyHandler.getProperty(START_TIME)) != null) {
			token = new StringTokenizer(property, ":");
			Calendar cal = (Calendar) job.get(START_DATE);
			if (!timeZoneId.isEmpty()) {
				// Set again because START_DATE may be the current instant in the default zone, and
				// the hour and minute below must apply in the GUI time zone.
				cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			}
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(token.nextToken()));
			cal.set(Calendar.MINUTE, Integer.parseInt(token.nextToken()));
			// Milliseconds are not cleared, so they keep the value from the time of parsing.
			cal.set(Calendar.SECOND, 0);
			if (isDebug) Tracer.debug("parseProperties: START_DATE = " +  cal.getTime().toString());
			job.put(START_DATE, cal);

			int[] time = new int[2];
			// Read back from the calendar, so the values stay within normal ranges even when the
			// input was out of range.
			time[0] = cal.get(Calendar.HOUR_OF_DAY);
			time[1] = cal.get(Calendar.MINUTE);
			job.put(START_TIME, time);

			//DAY
			if (modulePropertyHandler.getProperty(DAY) != null) {
				// Only the presence of the key matters; startTimeOut checks containsKey(DAY).
				job.put(DAY, "");
				if (isDebug) Tracer.debug("processModule: Job will start everyday since : " + ((Calendar) job.get(START_DATE)).getTime());
			}//if


			//WEEK
			if ((property = modulePropertyHandler.getProperty(WEEK)) != null) {
				if (weekDays == null) initializeHashtables();
				// Names are separated by whitespace and must match the upper-case keys exactly,
				// because Hashtable lookup is case-sensitive. Duplicate names are kept.
				token = new StringTokenizer(property);
				int[] days = new int[token.countTokens()];
				int cnt = 0;
				String readDay;
				Integer tempDay;
				while (token.hasMoreElements()) {
					readDay = token.nextToken();
					if ((tempDay = weekDays.get(readDay)) == null) {
						Tracer.error("processModule: Incorrect week day: " + readDay);
						return null; //incorrect week day
					}//if
					days[cnt++] = tempDay;
				}//while
				if (cnt == 0) {
					Tracer.error("processModule: There are no days for week");
					return null;//no days for week
				}//if
				// Sorting is required for the binarySearch in setNextWeekDay.
				Arrays.sort(days);
				job.put(WEEK, days);
				if (isDebug) Tracer.debug("processModule: Job will start in days: " + Arrays.toString(days) + " since : " + ((Calendar) job.get(START_DATE)).getTime());
			}//if

			//MONTH
			if ((property = modulePropertyHandler.getProperty(MONTH)) != null) {
				token = new StringTokenizer(property);
				int[] days = new int[token.countTokens()];
				int cnt = 0;
				int tmpDay;
				String dayString;
				while (token.hasMoreElements()) {
					dayString = token.nextToken();
					try {
						tmpDay = Integer.parseInt(dayString);
						if (tmpDay < 32 && tmpDay > 0) {
							// Numbers outside 1 to 31 are skipped without error, while text that
							// is not a number rejects the whole job. For example, "31 0 5" gives
							// {5, 31}.
							days[cnt++] = tmpDay;
						}//if
					} catch(NumberFormatException nfex) {
						Tracer.error("processModule: Incorrect day number in month: " + dayString, nfex);
						return null; //incorrect day number in month
					}//try..catch
				}//while
				if (cnt == 0) {
					Tracer.error("processModule: There are no days for month");
					return null;//no days for month
				}//if
				// Trims the unused slots left by skipped numbers before sorting, so no 0 value
				// reaches setNextMonthDay.
				days = Arrays.copyOf(days, cnt);
				Arrays.sort(days);
				job.put(MONTH, days);
				if (isDebug) Tracer.debug("processModule: Job will start in days: " + Arrays.toString(days) + " since : " + ((Calendar) job.get(START_DATE)).getTime());
			}//if

			//SUB_JOB
			if ((property = modulePropertyHandler.getProperty(SUB_JOB)) != null) {
				if (all == null) initializeHashtables();
				long period;
				try {
					// An unknown unit makes all.get return null, and parseLong(null) throws
					// NumberFormatException, which is caught below.
					period = Long.parseLong(all.get(property));
				} catch(Exception nfe) {
					Tracer.error("processModule: Incorrect time interval (SUB_JOB value): " + property, nfe);
					return null; //incorrect time interval (SUB_JOB value)
				}
				if ((property = modulePropertyHandler.getProperty(ALL)) == null) {
					Tracer.error("processModule: No ALL property. Process interrupted");
					return null;//no ALL property. Process interrupted.
				}
				try {
					// Unit length times the count; for example, MINUTE with ALL=15 gives 60000*15
					// = 900000 ms.
					period *= Long.parseLong(property);
				} catch(NumberFormatException nfe) {
					Tracer.error("processModule: Incorrect ALL value" + property, nfe);
					return null; //incorrect ALL value
				}//try..catch
				job.put(SUB_JOB, period);
				if (isDebug) Tracer.debug("processModule: SUB_JOB time interval (in milliseconds): " + period);

				if ((property = modulePropertyHandler.getProperty(END_TIME_POINT)) == null) {
					Tracer.error("processModule: No END_TIME_POINT property. Process interrupted");
					return null; //no END_TIME_POINT property. Process interrupted.
				}
				token = new StringTokenizer(property, ":");
				int[] time1 = new int[2];
				time1[0] = Integer.parseInt(token.nextToken());
				time1[1] = Integer.parseInt(token.nextToken());
				// Expects "HH:mm". prepareTime replaces an end of 00:00 that follows a start of
				// 00:00.
				job.put(END_TIME_POINT, prepareTime((int[]) job.get(START_TIME), time1));
				if (isDebug) Tracer.debug("processModule: END_TIME_POINT: " + time1[0] + ":" + time1[1]);
				if (isDebug) Tracer.debug("processModule: SubJob added correctly");
			}//if
		} else {
			Tracer.error("processModule: No START_TIME property. Process interrupted");
			return null;//no START_TIME property. Process interrupted.
		}//if
		return job;
	}// parseProperties


	//if there is no END_TIME_POINT, it will be set as 23:59
	private int[] prepareTime(int[] start, int[] end) {
		// The sum of the four values is zero only when both start and end are 00:00, assuming no
		// negative values. Start 00:00 and end 00:00 gives {23,59}, while start 08:00 and end
		// 00:00 keeps 00:00.
		int sum = start[0] + start[1] + end[0] + end[1];
		if (sum == 0)  {
			return new int[]{23, 59};
		} else {
			return end;
		}
	}


	public void schedule(TimerTask timerTask, int delay, int period) {
		if (Tracer.isDebugEnabled()) Tracer.debug("schedule:");

		// Uses the current timer, so a later reinitializeCronJob discards the task and does not
		// add it back. Delay and period are in milliseconds.
		timer.schedule(timerTask, delay, period);
	}

	public void scheduleTimeout(TimeoutTask timeoutTask) {
		if (Tracer.isDebugEnabled()) Tracer.debug("scheduleTimeout:");

		timeoutService.schedule(timeoutTask);
	}

	public TimeoutTask removeTimeout(String key) {
		if (Tracer.isDebugEnabled()) Tracer.debug("removeTimeout: key = " + key);

		return timeoutService.remove(key);
	}

	public void scheduleLocal(UpdateTaskData updateTaskData) {
		if (Tracer.isDebugEnabled()) Tracer.debug("scheduleLocal: updateTaskData = " + updateTaskData);

		// The task is registered under its key before it is scheduled, so cancelLocal can find it
		// as soon as it is queued. It runs once, after getDelay() ms.
		UpdateKeysTask updateTask = new UpdateKeysTask(updateTaskData);
		updateTasks.put(updateTaskData.getKey(), updateTask);
		schedulerKeyManager.schedule(updateTask, updateTask.getDelay(), TimeUnit.MILLISECONDS);
	}

	public void cancelLocal(String updateTaskKey) {
		if (Tracer.isDebugEnabled()) Tracer.debug("cancelLocal: updateTaskKey = " + updateTaskKey);

		// An unknown key does nothing. For a known key, the task is cancelled and the executor is
		// asked to purge its queue.
		UpdateKeysTask task = updateTasks.remove(updateTaskKey);
		if (task != null) {
			task.cancel();
			schedulerKeyManager.purge();
		}
	}

	public int updateTagInWaitingTasks(String processId, String tagName) {
		// Returns the timeout service's result unchanged.
		return timeoutService.updateTimeoutTagName(processId, tagName);
	}
}
