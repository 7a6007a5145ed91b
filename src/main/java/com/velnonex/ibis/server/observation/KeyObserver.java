/*
 * Schedules a daily check on the shared observation timer, first run ten seconds after setUp, that
 * asks the logs DAO for keys expiring before now plus two weeks. When any rows come back it raises
 * a KeyObservationAlarm carrying them. The alarm goes through Observer.fireAlarmEvent, which
 * passes it on only on the coordinator node. Configuration changes are ignored.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.observation.events.KeyObservationAlarm;
import com.velnonex.ibis.utils.IBISTracer;

import java.beans.PropertyChangeEvent;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Observes expiring keys in IBIS Keymanager runtime data
 *
 */
public class KeyObserver extends Observer {

   	private static final IBISTracer Tracer = IBISTracer.getTracer(LicenseObserver.class);
   	private TimerTask timerTask;

	public void setUp(){
		// Cancelling any earlier task first means a repeated setUp leaves one scheduled check, not
		// two.
		tearDown();
		if(getObserverEngine().getObservationTimer() == null){
			return;
		}
		timerTask = new TimerTask() {
			public void run() {
				try{

					if(!IBISController.isControllerCreated() ||
							IBISController.shutdownInProgress()){
						Tracer.log("Controller does not exist or shutting down in progress, skip expiring keys check.");
						return;
					}
						
					if ( Tracer.isDebugEnabled() ){
						Tracer.debug("Check for expired KeyManager keys :");
					}

					//get IBIS keys from KeyManager which expire within two weeks
					Vector<Object[]> keyManagerDbRows = IBISController.getInstance().getLoggerInstance()
															.logsDAO.getExpiringKeys(System.currentTimeMillis() + 2 * WEEK);
					
					
					// An empty result fires nothing; a non-empty Vector is handed whole to the
					// alarm.
					if(!keyManagerDbRows.isEmpty()){
						
						fireAlarmEvent(new KeyObservationAlarm(this, keyManagerDbRows));
						
					} else {
						if ( Tracer.isDebugEnabled() ){
							Tracer.debug("Check for expired KeyManager keys - No expiring keys found.");
						}
					}

					if ( Tracer.isDebugEnabled() ){
						Tracer.debug("Check for expired KeyManager keys - Done. expiring keys:" + keyManagerDbRows.size());
					}
				} catch(Throwable t){
					// Catching Throwable keeps a failed run, such as a DAO error, from escaping
					// run; an exception thrown out of a java.util.Timer task ends the timer thread
					// and with it every other observer's task.
					Tracer.log(t);
				}
			}
		};
		//first execution shortly after startup, other task executions every day
		getObserverEngine().getObservationTimer().schedule(timerTask, 10 * SECOND, DAY);

	}

	public void tearDown(){
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
	}
	
}
