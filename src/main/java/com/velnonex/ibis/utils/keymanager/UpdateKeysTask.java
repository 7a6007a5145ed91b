/*
 * Timer task that applies one scheduled key update from its UpdateTaskData when it fires. The
 * update runs only on the cluster coordinator and only while it holds the shared
 * CoordinatedClusterLock.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.workflow.CoordinatedClusterLock;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Date;
import java.util.TimerTask;

public class UpdateKeysTask extends TimerTask  {
	private final static IBISTracer Tracer = IBISTracer.getTracer(UpdateKeysTask.class);
	private final UpdateTaskData updateTaskData;

	public UpdateKeysTask(UpdateTaskData updateTaskData) {
		Tracer.debug("UpdateKeysTask: constructor: " + updateTaskData);
		this.updateTaskData = updateTaskData;
	}

	@Override
	public void run() {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("run: moduleName = " + updateTaskData.getModuleName() + ", propertyName = " + updateTaskData.getPropertyName());
		}

		// On every node other than the coordinator the task does nothing, so the update is applied
		// once per cluster.
		if(isCoordinator()) {
			// The lock is taken before the try block, so finally unlocks only a lock that was
			// actually acquired.
			CoordinatedClusterLock.lock.lock();
			try {
				IBISController.getInstance().getKeyManager().updateScheduledKey(updateTaskData);
			} catch (Exception ex) {
				Tracer.error("run: ignore", ex);
			} finally {
				CoordinatedClusterLock.lock.unlock();
			}
		}
	}

	public Date getTime() {
		return new Date(updateTaskData.getTime());
	}

	@Override
	public String toString() {
		return updateTaskData.getKey();
	}

	/**
	 * This is negative once the scheduled time has passed.
	 */
	public long getDelay() {
		return updateTaskData.getTime() - System.currentTimeMillis();
	}

	private boolean isCoordinator() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().isCoordinator();
	}
}
