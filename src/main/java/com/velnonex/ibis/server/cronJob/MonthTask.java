/*
 * Fires a task on chosen days of the month: the MONTH property's space-separated numbers become
 * the days array via monthDays. The constructor moves the inherited startDate to the first such
 * day, and setNextStartDate advances it after each run, both clamping a day past the month's end
 * to its last day.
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

public class MonthTask extends CronJobTask {

    static final IBISTracer Tracer = IBISTracer.getTracer(MonthTask.class);

    private static final String MONTH = "MONTH";

    /**
     * Maps the tokens "1" to "31" to their int values so fillDays can turn the MONTH property into
     * day numbers.
     */
    private static final HashMap<String, Integer> monthDays = new HashMap<String, Integer>(31);

    static {
        for (int i = 1; i < 32; i++) {
            monthDays.put(Integer.toString(i), i);
        }
    }

    private final int[] days;

    public MonthTask(final WorkflowModuleData module, final WorkflowData workflow, final IBISPropertyHandler ph) {
        super(module, workflow, ph);

        Tracer.debug("MonthTask: constructor");

        days = fillDays(monthDays, StringUtil.tokenizeWithTrim(ph.getProperty(MONTH), " "));

        // If no configured day is on or after today, findStartDay wraps to days[0], which lies
        // before today, so the start moves to next month: with days [5] on the 20th it starts on
        // the 5th of next month.
        final int today = startDate.get(Calendar.DAY_OF_MONTH);
        final int startDay = findStartDay(today);

        if (startDay < today) {
            startDate.add(Calendar.MONTH, 1);
        }

        int max = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        startDate.set(Calendar.DAY_OF_MONTH, startDay > max ? max : startDay);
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

    private int findNextStartDay(final int today, final int max) {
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
        final int today = startDate.get(Calendar.DAY_OF_MONTH);
        int max = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        // On the month's last day no later day fits, so jump to days[0] of next month; with days
        // [15, 31] on 30 April the next run is 15 May.
        if (today == max) {
            startDate.add(Calendar.MONTH, 1);
            max = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            startDate.set(Calendar.DAY_OF_MONTH, days[0] > max ? max : days[0]);
        } else {
            final int next = findNextStartDay(today, max);

            // findNextStartDay wrapped to days[0], which is not after today, so that day belongs
            // to next month.
            if (today >= next) {
                startDate.add(Calendar.MONTH, 1);
                max = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            }

            startDate.set(Calendar.DAY_OF_MONTH, next > max ? max : next);
        }
    }

    @Override
    boolean isStartDayBefore() {
        Tracer.debug("isStartDayBefore: days = " + Arrays.toString(days));
        // binarySearch needs days in ascending order; true when yesterday's day of month is a
        // configured day.
        return Arrays.binarySearch(days, yesterday().get(Calendar.DAY_OF_MONTH)) >= 0;
    }

    @Override
    public String toString() {
        return super.toString() + ", days=" + Arrays.toString(days) + ", MonthTask";
    }
}
