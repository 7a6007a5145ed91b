/*
 * Logs a portal user out through the task generator. When the configured portal server type is
 * "Business Process Center", there is an extra gate: the logout happens only if a BPC session row
 * exists for the session ID, and that row is deleted first. For any other portal type the logout
 * goes ahead unconditionally.
 */
package com.velnonex.ibis.server.rest.webapp.service;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.sql.Connection;

public class WebAppLogoutService {

	private final static IBISTracer Tracer = IBISTracer.getTracer(WebAppLogoutService.class);

	/**
	 * sessionId is read only in the BPC branch, while inputString and portalUserName pass
	 * unchanged to the task generator.
	 */
	public void  logoutPortalUser(String sessionId, String inputString, String portalUserName) throws VelnonexException {

		Tracer.debug("WebAppLogoutService::logoutPortalUser");

		if ("Business Process Center".equals(ServerConfiguration.getPortalServerType())) {
			Connection connection = IBISController.getInstance().getLoggerInstance().logsDAO.getConnection();
			boolean isBPCSessionPresent = IBISController.getInstance().getPortalLoggerInstance().isBPCSessionPresent(sessionId, connection);
			// With no matching session row nothing is deleted and the user is not logged out, and
			// no error is raised.
			if (isBPCSessionPresent) {
				Tracer.debug("WebAppLogoutService::BPCSession is Present:" + portalUserName);
				// A separate connection is obtained from the logs DAO for the delete instead of
				// reusing the one given to the lookup.
				connection = IBISController.getInstance().getLoggerInstance().logsDAO.getConnection();
				IBISController.getInstance().getPortalLoggerInstance().deleteBPCSessionQueueLog(sessionId, connection);
				// BPC session removed from the logs, now log out the portal user
				ServerComponentRegistry.getInstance().getTaskGenerator().logoutPortalUser(inputString, portalUserName);
			}
		} else {
			ServerComponentRegistry.getInstance().getTaskGenerator().logoutPortalUser(inputString, portalUserName);
		}
	}
}
