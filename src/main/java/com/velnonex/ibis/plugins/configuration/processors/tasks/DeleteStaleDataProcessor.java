/*
 * Deletes queued data older than a number of days, and only for users whose role is System
 * Administrator. The day count comes from the request's OlderThanInDays element, raised to at
 * least 30, or else from the server's DeleteStaleData configuration. That count becomes a cutoff
 * timestamp, which is passed to QueueManager.deleteStaleData. Afterwards the effective day count
 * is written back into the operation content. Other users get an insufficient-rights error on the
 * response, and nothing is deleted.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

public class DeleteStaleDataProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_DELETE_STALE_DATA = "deleteStaleData";
	private static final String OLDER_THAN_IN_DAYS = "OlderThanInDays";
	private static final int ONE_DAY = 86400000;
	private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractISConfigurationProcessor.class);

	@Override
	protected void doProcess() throws Exception {

		IBISUserEntity userName = IBISUserEngine.getInstance().getUser(getLoginUserName());
		// The role check ignores case, and an unknown user gets the same rights error as any other
		// non-administrator.
		if (userName != null && "System Administrator".equalsIgnoreCase(userName.getRole())) {
			int staleDays = 0;
			String numberOfDays = getNumberOfDays();
	
			if (StringUtil.isSet(numberOfDays)) {
				// A non-numeric value makes parseInt throw NumberFormatException out of doProcess.
				// Values below 30, for example 5, become 30.
				staleDays = Integer.parseInt(numberOfDays);
				if (staleDays < 30) {
					staleDays = 30;
				}
			}
			else {
				MapProperty staleData = (MapProperty) ServerConfiguration.getProperty("DeleteStaleData").copy();
				staleDays = Integer.parseInt(staleData.get(ServerConfiguration.StaleDataDeletionTimePeriod).getStringValue());
			}
	
			// The long cast keeps the multiplication from overflowing int: 30 days is
			// 2,592,000,000 ms, which is above Integer.MAX_VALUE.
			long milliSeconds = staleDays * (long) ONE_DAY;
			long timeIntervalInMilliseconds = System.currentTimeMillis() - milliSeconds;
	
			try {
				QueueManager.deleteStaleData(timeIntervalInMilliseconds);
			} catch (VelnonexException e) {
				TRACER.info("Delete stale data: ignore " + e.getMessage());
			}
	
			if (getOperationContent().element(OLDER_THAN_IN_DAYS) != null) {
				getOperationContent().element(OLDER_THAN_IN_DAYS).setText(String.valueOf(staleDays));
			} else {
				getOperationContent().addElement(OLDER_THAN_IN_DAYS).setText(String.valueOf(staleDays));
			}
		} else {
			getResponse().setError(new VelnonexException("Insufficient rights, a user with role" +
					"System Administration" +
					"is required to perform this operation."));
		}
	}

	private String getNumberOfDays() {
		return getTextFromChildElement(OLDER_THAN_IN_DAYS);
	}	

	@Override
	protected String getOperationName() {
		return OPERATION_DELETE_STALE_DATA;
	}

}
