/*
 * Polls JVM heap usage at an interval taken from the AlarmSystem configuration. When usage in
 * percent exceeds the configured limit it raises a MemoryUsageAlarm on every check, but writes a
 * system log entry at most once per calendar day. A change to the AlarmSystem property rebuilds
 * the task with the new values through setUp(MapProperty), which cancels the old task first.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.observation.events.MemoryUsageAlarm;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;

public class MemoryObserver extends Observer {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MemoryObserver.class);
	private final IBISLogging systemLogger;
	
	public static final int TASK_EXECUTION_DELAY = 10000; // 10 sec
	
	private TimerTask timerTask;
	
	private boolean observeMemory;
	
	/**
	 * Day of year of the last system log entry; it starts at 0, which DAY_OF_YEAR never returns,
	 * so the first breach always logs.
	 */
	private long observeMemory_SystemlogTimer;

	public MemoryObserver(IBISLogging systemLogger) {
		this.systemLogger = systemLogger;
	}
	
	public void setUp(){
		setUp(ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem));
	}

	public void tearDown(){
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
	}

	private void setUp(MapProperty prop){
		tearDown();

		if(getObserverEngine().getObservationTimer() == null){
			return;
		}

		observeMemory = prop.get(ServerConfiguration.AlarmSystemMemory).booleanValue();

		final int memorylimit = prop.get(ServerConfiguration.AlarmSystemMemoryLimit).integerValue();
		// A limit of zero or less turns observation off, whatever the enabled flag says.
		if(memorylimit <= 0){
			//disable module
			observeMemory = false;
		}
		if(observeMemory){
			int interval = prop.get(ServerConfiguration.AlarmSystemInterval).integerValue();
			// The interval is in seconds; zero or less leaves no task scheduled, though
			// observeMemory stays true.
			if(interval <= 0){
				//disable module
				return;
			}
			Tracer.debug("Memory observation enabled. Interval:" + interval + "s Limit:" + memorylimit);
			timerTask = new TimerTask() {
				public void run() {
					try{
						Tracer.debug("System Observer - Checking observeMemory:" + observeMemory);

						if(!IBISController.isControllerCreated() ||
								IBISController.shutdownInProgress()){
							Tracer.log("Controller does not exist or shutting down in progress, skip check.");
							return;
						}
						if(observeMemory){
							Runtime runtime = Runtime.getRuntime();
							// Used heap as a truncated percentage of the maximum heap: total 512
							// MB, free 128 MB and max 1024 MB give 100 * 384 / 1024 = 37.5, stored
							// as 37; the product is computed in long before the cast.
							int memoryUsage = (int) (100 * (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory());

							Tracer.debug("Memory observation -  memoryUsage:" + memoryUsage + "% memorylimit:" + memorylimit + "%");

							// Strictly greater, so usage exactly at the limit raises nothing.
							if(memoryUsage > memorylimit){
								if(observeMemory_SystemlogTimer != (new GregorianCalendar()).get(Calendar.DAY_OF_YEAR)){
									observeMemory_SystemlogTimer = (new GregorianCalendar()).get(Calendar.DAY_OF_YEAR);
									logSystemError(IBISUtilsHandler.getLangString("AlarmMemoryUsageAlarm_SystemLogKey"), IBISUtilsHandler.getLangString("AlarmMemoryUsageAlarm",
											String.valueOf(memoryUsage),String.valueOf(memorylimit)));
								}
								fireAlarmEvent(new MemoryUsageAlarm(this, memorylimit, memoryUsage));
							}
						}
					} catch(Throwable t){
						Tracer.log(t);
					}
				}
			};

			// interval * 1000L converts seconds to milliseconds in long arithmetic; 60 gives
			// 60,000 ms between runs.
			getObserverEngine().getObservationTimer().schedule(timerTask, TASK_EXECUTION_DELAY, interval * 1000L);
		}else{
			Tracer.debug("MemoryObserver DISABLED.");
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if(ServerConfiguration.AlarmSystem.getName().equals(evt.getPropertyName())){
			// Other property changes leave the running task untouched.
			setUp((MapProperty) evt.getNewValue());
		}
	}

	private void logSystemError(String error, String errorMessage){
		systemLogger.logSystemError(error, errorMessage);
	}
}
