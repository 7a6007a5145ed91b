package com.velnonex.ibis.server.cronJob;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Calendar;

/**
 * DayTask will be scheduled for every day at specified START_TIME since START_DATE.
 * If END_DATE is specified, no tasks will be scheduled after END_DATE, inclusive.
 * If sub job is specified DayTask will be scheduled for every time period starting on START_TIME every day inclusive.
 */
public class DayTask extends CronJobTask {
	final static IBISTracer Tracer = IBISTracer.getTracer(DayTask.class);
	
	public DayTask(WorkflowModuleData module, WorkflowData workflow, IBISPropertyHandler ph) {
		super(module, workflow, ph);
		Tracer.debug( "DayTask: constructor");
	}
	
	@Override
	void setNextStartDate() {
		Tracer.debug( "setNextStartDate:");
		startDate.add(Calendar.DAY_OF_YEAR, 1);
	}

	@Override
	boolean isStartDayBefore() {
		Tracer.debug( "isStartDayBefore:");
		return true;
	}
	
	@Override
	public String toString() {
		return super.toString() + ", DayTask";
	}
	
}
