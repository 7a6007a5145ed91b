/*
 * Watches workflow engine load with three independent checks: queue size against a limit,
 * transactions counted in a sliding time window, and failures counted in a sliding time window.
 * setUp fills the limits, periods and enable flags from the workflow engine alarm map property,
 * and propertyChange refills them when that property changes. Each check keeps a last-alarm time
 * in epoch seconds, so a new alarm fires only after the check's period has passed since the
 * previous one, and alarms are delivered through fireAlarmEvent. Queue-size and transaction alarms
 * are also written to the system log, only when the stored day of year differs from today's.
 * Transaction and failure histories are lists of second timestamps that are pruned before each
 * append and cleared after an alarm.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.observation.events.WorkflowFailureAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowQueueSizeAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowTransactionAlarm;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

/**
 * scheduler observer for workflow engine
 */
public class SchedulerObserver extends Observer {

    private static final IBISTracer Tracer = IBISTracer.getTracer(SchedulerObserver.class);

    private final IBISLogging systemLog;

    boolean checkQueueSize;
    int limitQueueSize;
    int timePeriodCheckQueueSizeInSeconds;
    /**
     * Set to construction time, so the first queue-size alarm can fire only after
     * timePeriodCheckQueueSizeInSeconds have passed since the object was created; the timers on
     * the transaction and failure checks work the same way.
     */
    long checkQueueSizeTimer = getCurrentTimeInSeconds();
    /**
     * Day of year (1 to 366 in GregorianCalendar) on which the queue-size alarm was last written
     * to the system log; it starts at 0, so the first alarm that reaches the coordinator always
     * writes an entry.
     */
    long checkQueueSizeSystemlogTimer;

    boolean checkTransactions;
    int MaxNumberTransactions;
    long transactionsTimer = getCurrentTimeInSeconds();
    long transactionsSystemlogTimer;
    int timePeriodTransactionsInSeconds;
    /**
     * Transaction timestamps in seconds, oldest first because each one is appended with the
     * current time; pruning and appending synchronize on the list itself.
     */
    final LinkedList<Long> transactionHistory = new LinkedList<Long>();

    boolean checkFailures;
    int MaxNumberFailures;
    long failuresTimer = getCurrentTimeInSeconds();
    long failuresSystemlogTimer;
    int timePeriodFailuresInSeconds;
    final LinkedList<Long> failureHistory = new LinkedList<Long>();

    public SchedulerObserver(IBISLogging systemLog) {
        this.systemLog = systemLog;
    }

    /**
     * check workflow queue size by the configured alarm properties
     *
     * @param queueSize current size of the workflow queue
     */
    public void checkQueueSize(int queueSize) {
        boolean isDebugLevel = Tracer.isDebugEnabled();

        if (isDebugLevel) Tracer.debug("checkQueueSize: " + queueSize);

        // Any Throwable from the check, including the coordinator lookup or the system log call,
        // is caught and only traced at debug level, so a caller of checkQueueSize never sees an
        // exception.
        try {
            if (!checkQueueSize) {
                if (isDebugLevel)Tracer.debug("checkQueueSize: Check QueueSize DISABLED, checkQueueSize=false");
                return;
            }

            // Strictly greater: a queue exactly at the limit raises nothing.
            if (queueSize > limitQueueSize) {//limit queueSize exceeded

                //fire only the next alarm after a time period since the last alarm has passed
                if ((getCurrentTimeInSeconds() - timePeriodCheckQueueSizeInSeconds) > (checkQueueSizeTimer)) {

                    //write once a day this alarm into system-log
                    if (checkQueueSizeSystemlogTimer != new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR)) {
                        // Only the coordinator writes the system-log entry and records the day; on
                        // other instances the stored day stays unchanged and no entry is written,
                        // but the alarm event below is still fired.
                        boolean isCoordinatorInstance = getCacheManager().isCoordinator();
                        if (isCoordinatorInstance) {
                            checkQueueSizeSystemlogTimer = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR);//save actual day
                            systemLog.logSystemError(IBISUtilsHandler.getLangString("AlarmWorkflowQueueSizeAlarm_SystemLogKey"), IBISUtilsHandler.getLangString("AlarmWorkflowQueueSizeAlarm", String.valueOf(queueSize), String.valueOf(limitQueueSize)));
                        }
                    }
                    // Resets the throttle. With a period of 300 and an alarm at second 1000, the
                    // next alarm needs now - 300 > 1000, so it can fire from second 1301 on.
                    checkQueueSizeTimer = getCurrentTimeInSeconds();
                    //fireAlarmEvent
                    fireAlarmEvent(new WorkflowQueueSizeAlarm(this, limitQueueSize, queueSize));
                } else {//do not fire the new alarm
                    if (isDebugLevel) {
                        Tracer.debug("NO WorkflowQueueSizeAlarm NEEDED (checkQueueSizeTimer not reached) - last AlarmTimeStamp:" + new Date((checkQueueSizeTimer) * 1000).toString() + //
                                " QueueSize:" + queueSize + " MaxQueueSize:" + limitQueueSize + //
                                " next possible AlarmTimeStamp depended by WF-Queue increment:" + new Date((checkQueueSizeTimer + timePeriodCheckQueueSizeInSeconds) * 1000).toString());
                    }
                }
            } else {
                if (isDebugLevel) Tracer.debug("NO WorkflowQueueSizeAlarm NEEDED (limitQueueSize not exceeded) - QueueSize:" + queueSize + " limitQueueSize:" + limitQueueSize);
            }
        } catch (Throwable t) {
            if (isDebugLevel) Tracer.debug(t);
        }
    }

    /**
     * Casts the registered data facade to CacheBasedDataFacade; in checkQueueSize, a failing cast
     * is absorbed by that method's catch.
     */
    private static CacheManager getCacheManager() {
        return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
    }

    /**
     * Epoch seconds with the milliseconds truncated; every timer and history entry in this class
     * uses this unit.
     */
    private static long getCurrentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /*
    increment the transaction history counter
     */
    public void addTransactionCount() {
        boolean isDebugLevel = Tracer.isDebugEnabled();

        // Repeats the guard that setUp already applies, so nothing is recorded unless both the
        // limit and the period are positive.
        if (checkTransactions && (timePeriodTransactionsInSeconds > 0) && (MaxNumberTransactions > 0)) {
            synchronized (transactionHistory) {
                //remove all items before the timePeriod starts
                long firstTimeStamp = getCurrentTimeInSeconds() - timePeriodTransactionsInSeconds;
                // Because entries are in time order, pruning can stop at the first entry inside
                // the window. Example with a period of 60 at second 1000: the cutoff is 940, so
                // entries 930 and 939 are removed and 940 stays.
                while (!transactionHistory.isEmpty() && //
                        (transactionHistory.getFirst() < firstTimeStamp)) {
                    //remove toOld items
                    if (isDebugLevel) {
                        Tracer.debug("removing toOld/first element from TransactionHistory - timePeriodTransactionsInSeconds:" + timePeriodTransactionsInSeconds + //
                                " firstElementTimeStamp:" + new Date(transactionHistory.getFirst() * 1000).toString());
                    }
                    transactionHistory.removeFirst();
                }

                //add new item
                if (isDebugLevel)
                    Tracer.debug("add element to TransactionHistory - size before add:" + transactionHistory.size());
                transactionHistory.add(getCurrentTimeInSeconds());
            }

            // Evaluated after every recorded transaction, so the alarm test always sees a freshly
            // pruned window.
            sendAlarmOnTooManyTransactions();
        } else {
            if (isDebugLevel)
                Tracer.debug("Check transaktions DISABLED - checkTransactions:" + checkTransactions + //
                        " timePeriodTransactionsInSeconds" + timePeriodTransactionsInSeconds + //
                        " MaxNumberTransactions" + MaxNumberTransactions);
        }
    }

    /**
     * Fires only when the period has passed since the last alarm and the window holds more than
     * MaxNumberTransactions entries. With a maximum of 100, a 101st transaction in the window
     * triggers the alarm, and the cleared history then counts again from zero.
     */
    private void sendAlarmOnTooManyTransactions() {
        boolean isDebugLevel = Tracer.isDebugEnabled();

        //fire alarm on too many transactions in history
        if (//enough time is past after the last Alarm
                ((getCurrentTimeInSeconds() - timePeriodTransactionsInSeconds) > transactionsTimer) &&
                        //transaction limit reached
                        (transactionHistory.size() > MaxNumberTransactions)) {

            //set tmr to avoid repeating alarms in transactionTimes
            transactionsTimer = getCurrentTimeInSeconds();

            //write once a day this alarm into system-log
            if (transactionsSystemlogTimer != new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR)) {
                // The log text carries the current count and the period rendered by
                // getTimeBySeconds, for example 3600 becomes one hour.
                transactionsSystemlogTimer = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR);//save actual day
                systemLog.logSystemError(IBISUtilsHandler.getLangString("AlarmWorkflowTransactionAlarm_SystemLogKey"), //
                        IBISUtilsHandler.getLangString("AlarmWorkflowTransactionAlarm", String.valueOf(transactionHistory.size()), getTimeBySeconds(timePeriodTransactionsInSeconds)));
            }

            //fireAlarmEvent
            if (isDebugLevel) {
                Tracer.debug("fire WorkflowTransactionAlarm - transactionHistorySize:" + transactionHistory.size() + " maxNumberTransactions:" + MaxNumberTransactions);
            }
            // Fired before the history is cleared, because the event and the log entry both report
            // the current size.
            fireAlarmEvent(new WorkflowTransactionAlarm(this, transactionHistory.size(), timePeriodTransactionsInSeconds));

            //reset the list
            synchronized (transactionHistory) {
                transactionHistory.clear();
            }
        } else {//not enough time is past after the last Alarm or transactionLimit not reached - do not fire the new alarm
            // These branches only trace why no alarm fired. When the size equals the maximum and
            // the throttle has expired, neither message is traced.
            if (transactionHistory.size() < MaxNumberTransactions) {
                if (isDebugLevel)
                    Tracer.debug("NO WorkflowTransactionAlarm NEEDED (transactionLimit not reached) - transactions:" + transactionHistory.size() + " MaxTransactions:" + MaxNumberTransactions);
            } else {
                if ((getCurrentTimeInSeconds() - timePeriodTransactionsInSeconds) < transactionsTimer) {
                    if (isDebugLevel) {
                        Tracer.debug("NO WorkflowTransactionAlarm NEEDED - (not enough time past after the last Alarm) last AlarmTimeStamp:" + new Date((transactionsTimer) * 1000).toString() + //
                                " AlarmIntervall in seconds:" + timePeriodTransactionsInSeconds + //
                                " next possible AlarmTimeStamp depended by WF-Execution:" + new Date((transactionsTimer + timePeriodTransactionsInSeconds) * 1000).toString());
                    }
                }
            }
        }
    }

    /*
    increment the failure history counter
     */
    public void addFailure() {
        boolean isDebugLevel = Tracer.isDebugEnabled();

        // Same gate as for transactions: setUp clears checkFailures when the limit or the period
        // is below 1.
        if (checkFailures && (timePeriodFailuresInSeconds > 0) && (MaxNumberFailures > 0)) {
            synchronized (failureHistory) {
                //remove all items before the timePeriod starts

                long firstTimeStamp = getCurrentTimeInSeconds() - timePeriodFailuresInSeconds;
                // Drops failures older than now minus the period; the same ordered-pruning
                // argument as in addTransactionCount applies.
                while (!failureHistory.isEmpty() && //
                        (failureHistory.getFirst() < firstTimeStamp)) {
                    //remove toOld items
                    if (isDebugLevel) {
                        Tracer.debug("removing toOld/first element from FailureHistory - timePeriodFailuresInSeconds:" + timePeriodFailuresInSeconds + //
                                " firstElementTimeStamp:" + new Date(failureHistory.getFirst() * 1000).toString());
                    }
                    failureHistory.removeFirst();
                }

                //add new item
                if (isDebugLevel)
                    Tracer.debug("add element to FailureHistory - size before add:" + failureHistory.size());
                failureHistory.addLast(getCurrentTimeInSeconds());

            }
            //fire alarm
            if (//enough time has passed after the last Alarm
                    ((getCurrentTimeInSeconds() - timePeriodFailuresInSeconds) > failuresTimer) &&
                            //failure limit reached
                            (failureHistory.size() > MaxNumberFailures)) {
                // Reached only when more than MaxNumberFailures failures lie inside the window and
                // the failure throttle has expired.
                sendTooManyFailuresAlarm();
            } else {
                logNoFailureAlarm(isDebugLevel);
            }

        } else {
            if (isDebugLevel)
                Tracer.debug("Check failures DISABLED - checkFailures:" + checkFailures + //
                        " timePeriodFailuresInSeconds" + timePeriodFailuresInSeconds + //
                        " MaxNumberFailures" + MaxNumberFailures);
        }
    }

    /**
     * Traces only; it changes no state. A size equal to the maximum falls into the else branch,
     * which traces only while the throttle is still blocking.
     */
    private void logNoFailureAlarm(boolean isDebugLevel) {
        if (failureHistory.size() < MaxNumberFailures) {//failure limit not reached
            if (isDebugLevel)
                Tracer.debug("NO WorkflowFailureAlarm NEEDED (failureLimit not reached)- failures:" + failureHistory.size() + " MaxFailures:" + MaxNumberFailures);
        } else {
            if ((getCurrentTimeInSeconds() - timePeriodFailuresInSeconds) < failuresTimer) {
                if (isDebugLevel) {//enough time has not passed after the last Alarm - no alarm
                    Tracer.debug("NO WorkflowFailureAlarm NEEDED (not enough time past after the last Alarm) - last AlarmTimeStamp:" + new Date(failuresTimer * 1000).toString() + //
                            " AlarmIntervall in seconds:" + timePeriodFailuresInSeconds + " next possible AlarmTimeStamp at a WF-Execution:" + new Date((failuresTimer + timePeriodFailuresInSeconds) * 1000).toString());
                }
            }
        }
    }

    /**
     * Unlike the transaction alarm, this records the day of year but writes no system-log entry.
     */
    private void sendTooManyFailuresAlarm() {
        boolean isDebugLevel = Tracer.isDebugEnabled();

        //set tmr to avoid repeating alarms in failureTimes
        failuresTimer = getCurrentTimeInSeconds();

        //remember the day of the last failure alarm
        if (failuresSystemlogTimer != new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR)) {
            failuresSystemlogTimer = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR);//save actual day
        }

        //fireAlarmEvent
        if (isDebugLevel) {
            Tracer.debug("fire WorkflowFailureAlarm - failureHistorySize:" + failureHistory.size() + //
                    " maxNumberFailures:" + MaxNumberFailures);
        }
        // The event carries the limit, the window size before clearing, and the period, so it must
        // be built before the clear below.
        fireAlarmEvent(new WorkflowFailureAlarm(this, MaxNumberFailures, failureHistory.size(), timePeriodFailuresInSeconds));

        //reset the list
        synchronized (failureHistory) {
            failureHistory.clear();
        }
    }

    @Override
    public void setUp() {
        // Loads the settings from the workflow engine alarm map property in the server
        // configuration.
        setUp(ServerConfiguration.getProperty(ServerConfiguration.AlarmWFEngine));
    }

    /**
     * Reads nine values, three per check, and leaves the timers and histories untouched, so a
     * reconfiguration does not restart an ongoing throttle or window.
     */
    private void setUp(MapProperty prop) {
        checkQueueSize = prop.get(ServerConfiguration.AlarmWFQueueSize).booleanValue();
        limitQueueSize = prop.get(ServerConfiguration.AlarmWFQueueSizeLimit).integerValue();
        // This period is not validated below. With a period of 0, the queue throttle only requires
        // the current second to be later than the second of the last alarm.
        timePeriodCheckQueueSizeInSeconds = prop.get(ServerConfiguration.AlarmWFQueueSizePeriod).integerValue();

        checkTransactions = prop.get(ServerConfiguration.AlarmWFTransactions).booleanValue();
        MaxNumberTransactions = prop.get(ServerConfiguration.AlarmWFTransactionsLimit).integerValue();
        timePeriodTransactionsInSeconds = prop.get(ServerConfiguration.AlarmWFTransactionsPeriod).integerValue();

        checkFailures = prop.get(ServerConfiguration.AlarmWFFailures).booleanValue();
        MaxNumberFailures = prop.get(ServerConfiguration.AlarmWFFailuresLimit).integerValue();
        timePeriodFailuresInSeconds = prop.get(ServerConfiguration.AlarmWFFailuresPeriod).integerValue();

        //DISABLE checks if values are not usefull
        if (this.limitQueueSize < 1)
            checkQueueSize = false;
        // A check whose limit or period is below 1 is turned off. The queue-size check is turned
        // off only by a limit below 1.
        if (this.MaxNumberTransactions < 1 || this.timePeriodTransactionsInSeconds < 1)
            checkTransactions = false;
        if (this.MaxNumberFailures < 1 || this.timePeriodFailuresInSeconds < 1)
            checkFailures = false;

        Tracer.debug("Properties updated - TransActionCheck=" + checkTransactions + //
                "( Max " + MaxNumberTransactions + " + in a timeRange of " + timePeriodTransactionsInSeconds + " seconds); QueSizeCheck=" + //
                checkQueueSize + "(MaxQueSize=" + limitQueueSize + ")");
    }

    @Override
    public void tearDown() {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a change to the workflow engine alarm property reloads the settings, and its new
        // value must be a MapProperty.
        if (ServerConfiguration.AlarmWFEngine.getName().equals(evt.getPropertyName())) {
            setUp((MapProperty) evt.getNewValue());
        }
    }

    /**
     * Converts the time in seconds to a readable time (Years, Days, Hours, Minutes, Seconds)
     *
     * @param time the time in seconds
     * @return the formated time
     */
    public static String getTimeBySeconds(int time) {
        // Localized unit labels, each padded with a space on both sides, so consecutive parts are
        // separated by two spaces.
        String YEAR = " " + IBISUtilsHandler.getLangString("YEAR") + " ";
        String DAYS = " " + IBISUtilsHandler.getLangString("DAYS") + " ";
        String HOURS = " " + IBISUtilsHandler.getLangString("HOURS") + " ";
        String MINUTES = " " + IBISUtilsHandler.getLangString("MINUTES") + " ";
        String SECONDS = " " + IBISUtilsHandler.getLangString("SECONDS") + " ";

        int sek = 1;
        int min = 60 * sek;
        int std = 60 * min;
        int tag = 24 * std;
        int jah = 365 * tag;

        // A year is taken as 365 days without leap days. Example: 90061 gives 0 years, 1 day, 1
        // hour, 1 minute and 1 second.
        int jahe = time / tag / 365;
        int tage = (time % jah / tag);
        int stde = (time % tag / std);
        int mine = (time % std / min);
        int seke = (time % min * sek);

        // The largest nonzero unit leads, and any zero unit after it is omitted, so 3600 yields
        // only the hours part.
        if (jahe > 0) {
            return jahe + YEAR + ((tage > 0) ? tage + DAYS : "") + ((stde > 0) ? stde + HOURS : "") + ((mine > 0) ? mine + MINUTES : "") + ((seke > 0) ? seke + SECONDS : "");
        }

        if (tage > 0) {
            return ((tage > 0) ? tage + DAYS : "") + ((stde > 0) ? stde + HOURS : "") + ((mine > 0) ? mine + MINUTES : "") + ((seke > 0) ? seke + SECONDS : "");
        }

        if (stde > 0) {
            return ((stde > 0) ? stde + HOURS : "") + ((mine > 0) ? mine + MINUTES : "") + ((seke > 0) ? seke + SECONDS : "");
        }

        if (mine > 0) {
            return ((mine > 0) ? mine + MINUTES : "") + ((seke > 0) ? seke + SECONDS : "");
        }

        // Reached for anything under a minute, including 0, which yields "0" followed by the
        // seconds label.
        return seke + SECONDS;

    }
}
